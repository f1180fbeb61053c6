/*
 * Gives names to integer color resource identifiers, kept as constants on a class with no
 * instances; BarStyleBuilder passes one of them to ResUtils.getColor for its default accent color.
 * Each field is a compile-time constant, so javac copies its value into every class that uses it,
 * and those callers keep an old value until they are recompiled.
 */
package app.bar;

public final class ColorResources {
	/**
	 * Private and empty, so the class serves only as a holder of constants and cannot be created
	 * from outside.
	 */
	private ColorResources() {
	}
	
	/**
	 * Values rise strictly from each line to the next through the whole class, so no two names
	 * share an identifier; a repeated value would also fail as a duplicate case label if both
	 * names were used in one switch.
	 */
	public static final int abc_background_cache_hint_selector_material_dark=0x7f050007;
	/**
	 * Each light variant directly follows its dark partner and is exactly one greater, here
	 * 0x7f050007 and 0x7f050008; the same holds for every dark and light pair below.
	 */
	public static final int abc_background_cache_hint_selector_material_light=0x7f050008;
	public static final int abc_btn_colored_borderless_text_material=0x7f050009;
	public static final int abc_btn_colored_text_material=0x7f05000a;
	public static final int abc_color_highlight_material=0x7f05000b;
	public static final int abc_decor_view_status_guard=0x7f05000c;
	public static final int abc_decor_view_status_guard_light=0x7f05000d;
	public static final int abc_hint_foreground_material_dark=0x7f05000e;
	public static final int abc_hint_foreground_material_light=0x7f05000f;
	public static final int abc_primary_text_disable_only_material_dark=0x7f050010;
	public static final int abc_primary_text_disable_only_material_light=0x7f050011;
	public static final int abc_primary_text_material_dark=0x7f050012;
	public static final int abc_primary_text_material_light=0x7f050013;
	public static final int abc_search_url_text=0x7f050014;
	public static final int abc_search_url_text_normal=0x7f050015;
	public static final int abc_search_url_text_pressed=0x7f050016;
	public static final int abc_search_url_text_selected=0x7f050017;
	public static final int abc_secondary_text_material_dark=0x7f050018;
	public static final int abc_secondary_text_material_light=0x7f050019;
	public static final int abc_tint_btn_checkable=0x7f05001a;
	public static final int abc_tint_default=0x7f05001b;
	public static final int abc_tint_edittext=0x7f05001c;
	public static final int abc_tint_seek_thumb=0x7f05001d;
	public static final int abc_tint_spinner=0x7f05001e;
	public static final int abc_tint_switch_track=0x7f05001f;
	public static final int accent_material_dark=0x7f050020;
	public static final int accent_material_light=0x7f050021;
	public static final int androidx_core_ripple_material_light=0x7f050022;
	public static final int androidx_core_secondary_text_default_material_light=0x7f050023;
	public static final int background_floating_material_dark=0x7f050024;
	public static final int background_floating_material_light=0x7f050025;
	public static final int background_material_dark=0x7f050026;
	public static final int background_material_light=0x7f050027;
	/**
	 * The run jumps from 0x7f050027 to 0x7f05002a here, and this class names none of the skipped
	 * values.
	 */
	public static final int bright_foreground_disabled_material_dark=0x7f05002a;
	public static final int bright_foreground_disabled_material_light=0x7f05002b;
	public static final int bright_foreground_inverse_material_dark=0x7f05002c;
	public static final int bright_foreground_inverse_material_light=0x7f05002d;
	public static final int bright_foreground_material_dark=0x7f05002e;
	public static final int bright_foreground_material_light=0x7f05002f;
	public static final int button_material_dark=0x7f050030;
	public static final int button_material_light=0x7f050031;
	/**
	 * The only constant the shown code reads: BarStyleBuilder resolves it once per builder
	 * instance to fill its accent color.
	 */
	public static final int colorAccent=0x7f050038;
	
	public static final int colorPrimary=0x7f050039;
	public static final int colorPrimaryDark=0x7f05003a;
	/**
	 * Another jump, from 0x7f05003a to 0x7f050064, comes before the dim foreground pair.
	 */
	public static final int dim_foreground_disabled_material_dark=0x7f050064;
	public static final int dim_foreground_disabled_material_light=0x7f050065;
	public static final int dim_foreground_material_dark=0x7f050066;
	public static final int dim_foreground_material_light=0x7f050067;
	public static final int error_color_material_dark=0x7f050068;
	public static final int error_color_material_light=0x7f050069;
	public static final int foreground_material_dark=0x7f05006a;
	public static final int foreground_material_light=0x7f05006b;
	public static final int highlighted_text_material_dark=0x7f050078;
	public static final int highlighted_text_material_light=0x7f050079;
	public static final int material_blue_grey_800=0x7f0501b8;
	public static final int material_blue_grey_900=0x7f0501b9;
	public static final int material_blue_grey_950=0x7f0501ba;
	public static final int material_deep_teal_200=0x7f0501bc;
	public static final int material_deep_teal_500=0x7f0501bd;
	/**
	 * Palette entries are ordered by name as text, not by shade number, which is why grey_50 at
	 * 0x7f050202 comes after grey_300 at 0x7f050201.
	 */
	public static final int material_grey_100=0x7f050200;
	public static final int material_grey_300=0x7f050201;
	public static final int material_grey_50=0x7f050202;
	public static final int material_grey_600=0x7f050203;
	public static final int material_grey_800=0x7f050204;
	public static final int material_grey_850=0x7f050205;
	public static final int material_grey_900=0x7f050206;
	/**
	 * The two notification colors stand alone rather than forming a dark and light pair, at
	 * consecutive values.
	 */
	public static final int notification_action_color_filter=0x7f050254;
	public static final int notification_icon_bg_color=0x7f050255;
	public static final int primary_dark_material_dark=0x7f050268;
	public static final int primary_dark_material_light=0x7f050269;
	public static final int primary_material_dark=0x7f05026a;
	public static final int primary_material_light=0x7f05026b;
	public static final int primary_text_default_material_dark=0x7f05026c;
	public static final int primary_text_default_material_light=0x7f05026d;
	public static final int primary_text_disabled_material_dark=0x7f05026e;
	public static final int primary_text_disabled_material_light=0x7f05026f;
	/**
	 * The ripple pair crosses a digit change, 0x7f05029f then 0x7f0502a0, but still differs by
	 * exactly one.
	 */
	public static final int ripple_material_dark=0x7f05029f;
	public static final int ripple_material_light=0x7f0502a0;
	public static final int secondary_text_default_material_dark=0x7f0502a9;
	public static final int secondary_text_default_material_light=0x7f0502aa;
	public static final int secondary_text_disabled_material_dark=0x7f0502ab;
	public static final int secondary_text_disabled_material_light=0x7f0502ac;
	public static final int switch_thumb_disabled_material_dark=0x7f0502af;
	public static final int switch_thumb_disabled_material_light=0x7f0502b0;
	public static final int switch_thumb_material_dark=0x7f0502b1;
	public static final int switch_thumb_material_light=0x7f0502b2;
	public static final int switch_thumb_normal_material_dark=0x7f0502b3;
	public static final int switch_thumb_normal_material_light=0x7f0502b4;
	/**
	 * The last and highest values in the class; a name added after them needs a greater value to
	 * keep the rising order.
	 */
	public static final int tooltip_background_dark=0x7f0502cc;
	public static final int tooltip_background_light=0x7f0502cd;
}
