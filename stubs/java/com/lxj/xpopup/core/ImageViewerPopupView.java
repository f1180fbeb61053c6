/*
 * Stand-in for XPopup's ImageViewerPopupView (not served by a registry here): shows one picture of
 * a list over the whole window, loaded by the caller's XPopupImageLoader; a tap closes it.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener;
import com.lxj.xpopup.interfaces.XPopupImageLoader;
import com.lxj.xpopup.photoview.PhotoView;
import java.util.ArrayList;
import java.util.List;

public class ImageViewerPopupView extends BasePopupView {
    final PhotoView photoView;
    final List<Object> urls = new ArrayList<>();
    int position;
    ImageView srcView;
    XPopupImageLoader imageLoader;
    OnSrcViewUpdateListener srcViewUpdateListener;
    /**
     * Only stored: this stub draws no save button, unlike XPopup's viewer.
     */
    boolean showSaveButton = true;

    public ImageViewerPopupView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        photoView = new PhotoView(context);
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        photoView.setOnClickListener(v -> dismiss());
    }

    @Override
    protected int getPopupWidth() {
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    protected int getPopupHeight() {
        return LayoutParams.MATCH_PARENT;
    }

    public ImageViewerPopupView isShowSaveButton(boolean show) {
        showSaveButton = show;
        return this;
    }

    public void setSrcView(ImageView srcView, int position) {
        this.srcView = srcView;
        this.position = position;
    }

    public void setImageUrls(List<Object> urls) {
        this.urls.clear();
        this.urls.addAll(urls);
    }

    public void setSrcViewUpdateListener(OnSrcViewUpdateListener listener) {
        srcViewUpdateListener = listener;
    }

    public void setXPopupImageLoader(XPopupImageLoader loader) {
        imageLoader = loader;
    }

    public void updateSrcView(ImageView srcView) {
        this.srcView = srcView;
    }

    @Override
    protected void onShow() {
        if (srcViewUpdateListener != null) srcViewUpdateListener.onSrcViewUpdate(this, position);
        // Only the current picture's snapshot is loaded here; with no pager, loadImage is never
        // called, and swiping to other pictures, as XPopup's viewer allows, is not possible.
        if (imageLoader != null && position < urls.size()) imageLoader.loadSnapshot(urls.get(position), photoView, srcView);
    }
}
