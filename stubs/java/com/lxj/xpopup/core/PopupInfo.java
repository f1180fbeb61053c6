/*
 * Stand-in for XPopup (com.lxj.xpopup, not served by a registry here): the options a popup is
 * shown with, set by XPopup.Builder.
 */
package com.lxj.xpopup.core;

import android.view.View;

public class PopupInfo {
    public View atView;
    public boolean hasShadowBg = true;
    public boolean dismissOnBackPressed = true;
    public boolean dismissOnTouchOutside = true;
    public boolean enableDrag = true;
    public boolean isDarkTheme;
    public int maxWidth;
    public int maxHeight;
}
