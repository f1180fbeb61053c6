/*
 * Holds mutable style settings for a bar, each starting from a default. The three BarStyle setters
 * store a value and return this same object as BarSetting, and the getters read the fields back
 * unchanged.
 */
package app.bar;

import android.graphics.Color;

import res.ResUtils;

@SuppressWarnings("unchecked")
public class BarStyleBuilder<View, BarSetting> implements BarStyle<View, BarSetting> {

    public boolean enabled;
    public int backgroundColor = defaultColor;
    public int titleColor = Color.WHITE;
    public float textSize = 14;
    /**
     * Resolved through ResUtils once per instance, when the builder is created, so an existing
     * builder keeps that value.
     */
    public int accentColor = ResUtils.getColor(ColorResources.colorAccent);
    public LayoutBinder binder;
    public float buttonTextSize = 14;
    public String confirmText = "\u786e\u5b9a";

    @Override
    public BarSetting setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        // The cast is unchecked under erasure, so chaining works only when BarSetting is this
        // object's own type; otherwise a ClassCastException appears where the caller uses the
        // result.
        return (BarSetting) this;
    }

    @Override
    public BarSetting setTextSize(float textSize) {
        this.textSize = textSize;
        return (BarSetting) this;
    }

    @Override
    public BarSetting setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return (BarSetting) this;
    }

    public LayoutBinder getBinder() {
        return binder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public float getButtonTextSize() {
        return buttonTextSize;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public float getTextSize() {
        return textSize;
    }
}
