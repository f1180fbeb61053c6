/*
 * Stand-in for XPopup's PhotoView (not served by a registry here): the image view of the image
 * viewer (zooming is left to the device).
 */
package com.lxj.xpopup.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) {
        super(context);
    }
}
