/*
 * Declares three style setters that return the BarSetting type so calls can chain, plus a shared
 * default color parsed once from a hex string.
 */
package app.bar;

import android.graphics.Color;

public abstract interface BarStyle<View, BarSetting> {
    public static int defaultColor = Color.parseColor("#323232");

    public BarSetting setTitleColor(int titleColor);

    public BarSetting setTextSize(float textSize);

    public BarSetting setBackgroundColor(int backgroundColor);
}
