/*
 * Stand-in for XPopup's AttachPopupView (not served by a registry here): a popup placed just below
 * the view it was attached to (XPopup.Builder.atView).
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class AttachPopupView extends BasePopupView {
    public AttachPopupView(Context context) {
        super(context);
    }

    @Override
    protected int getGravity() {
        return Gravity.TOP | Gravity.START;
    }

    @Override
    protected void onShow() {
        if (popupInfo.atView != null && getLayoutParams() instanceof FrameLayout.LayoutParams) {
            int[] at = new int[2];
            popupInfo.atView.getLocationOnScreen(at);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.leftMargin = at[0];
            params.topMargin = at[1] + popupInfo.atView.getHeight();
            setLayoutParams(params);
        }
    }
}
