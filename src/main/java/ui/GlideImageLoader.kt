/*
 * Supplies Glide-based image loading to an XPopup image viewer, picking the error drawable from
 * the constructor's type. getImageFile blocks on a download and returns null on failure.
 * loadSnapshot loads into the viewer's photo view and bypasses both caches when isCache is false.
 */
package ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.lxj.xpopup.core.ImageViewerPopupView
import com.lxj.xpopup.interfaces.XPopupImageLoader
import com.lxj.xpopup.photoview.PhotoView
import com.bradavia.bbl.R
import java.io.File

class GlideImageLoader(
    var type: Int,
    var isCache: Boolean = true,
) : XPopupImageLoader {

    /**
     * Type 1 maps to the loading picture, 2 to the branch icon, and any other value to the generic
     * error image.
     */
    val error = when (type) {
        1 -> R.mipmap.loading_pic
        2 -> R.mipmap.mine_branch
        else -> R.mipmap.erro
    }


    override fun getImageFile(context: Context, uri: Any): File? {
        var file: File? = null
        try {
            // submit().get() blocks the calling thread until the download ends, so this must not
            // run on the main thread.
            file = Glide.with(context)
                .downloadOnly()
                .load(uri)
                .placeholder(R.mipmap.loading_pic)
                .error(error)
                .submit()
                .get()
        } catch (e: Exception) {
            // Failures are swallowed, and the method returns null.
            e.printStackTrace()
        }
        return file
    }

    override fun loadSnapshot(uri: Any, snapshot: PhotoView, view: ImageView?) {
        if (isCache) {
            // Loads into the snapshot view that the popup displays.
            Glide.with(snapshot)
                .load(uri)
                .placeholder(R.mipmap.loading_pic)
                .error(error)
                .into(snapshot)
        } else {
            // With both caches skipped, each load fetches the image anew.
            Glide.with(snapshot)
                .load(uri)
                .placeholder(R.mipmap.loading_pic)
                .error(error)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(snapshot)
        }

    }

    override fun loadImage(
        position: Int,
        uri: Any,
        popupView: ImageViewerPopupView,
        snapshot: PhotoView,
        progressBar: ProgressBar,
    ): View? {
        // Returns the popup view without loading anything into it.
        return popupView
    }
}
