/*
 * Stand-in for XPopup's OnSrcViewUpdateListener (not served by a registry here): told when the
 * image viewer moves to another picture.
 */
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.ImageViewerPopupView;

public interface OnSrcViewUpdateListener {
    void onSrcViewUpdate(ImageViewerPopupView popupView, int position);
}
