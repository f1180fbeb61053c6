package app.common

import android.content.Context
import android.widget.ImageView
import a9.ImageLoader
import com.bradavia.bbl.R
import com.bumptech.glide.Glide
import k4.CenterCropTransform
import k4.RoundedCornersTransform
import l9.ContextUtils

/**
 * Each method returns without loading when the context is not alive. Glide.with rejects a
 * destroyed Activity, so without this check a late callback could crash. A null ImageView still
 * throws at the `!!`.
 */
object GlideImageLoader : ImageLoader {
    override fun loadImage(context: Context?, url: String?, imageView: ImageView?) {
        if (!ContextUtils.isAlive(context)) {
            return
        }
        Glide.with(context!!).load(url).into(imageView!!)
    }

    override fun pauseRequests(context: Context?) {
        if (!ContextUtils.isAlive(context)) {
            return
        }
        Glide.with(context!!).pauseRequests()
    }

    override fun resumeRequests(context: Context?) {
        if (!ContextUtils.isAlive(context)) {
            return
        }
        Glide.with(context!!).resumeRequests()
    }

    override fun loadRounded(context: Context?, url: String?, imageView: ImageView?) {
        if (!ContextUtils.isAlive(context)) {
            return
        }
        // Always decodes as a bitmap, so an animated image shows a single frame.
        Glide.with(context!!)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .thumbnail(0.5f)
                .transform(
                        CenterCropTransform(),
                        RoundedCornersTransform(8)
                )
                .placeholder(R.drawable.ps_image_placeholder)
                .into(imageView!!)
    }

    override fun loadSized(context: Context?, imageView: ImageView?, url: String?, width: Int, height: Int) {
        if (!ContextUtils.isAlive(context)) {
            return
        }

        Glide.with(context!!)
                .load(url)
                .override(width, height)
                .into(imageView!!)
    }

    override fun loadCropped(context: Context?, url: String?, imageView: ImageView?) {
        if (!ContextUtils.isAlive(context)) {
            return
        }

        Glide.with(context!!)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .placeholder(R.drawable.ps_image_placeholder)
                .into(imageView!!)
    }
}
