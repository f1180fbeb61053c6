/*
 * Implements the picture library's ImageEngine by passing each image request on to Glide. Every
 * method first calls assertValidRequest on the context and returns without loading when that check
 * fails. Only after the check are context and imageView forced non-null with !!, so a null
 * imageView with a valid context throws. The album cover and grid methods use fixed target sizes
 * and the shared placeholder drawable, while the sized loadImage takes its dimensions from the
 * caller.
 */
package app.common

import android.content.Context
import android.widget.ImageView
import com.luck.picture.lib.engine.ImageEngine
import com.bradavia.bbl.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop as CenterCropTransform
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.luck.picture.lib.utils.ActivityCompatHelper

object GlideImageLoader : ImageEngine {
    override fun loadImage(context: Context?, url: String?, imageView: ImageView?) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        Glide.with(context!!).load(url).into(imageView!!)
    }

    /**
     * Pausing and resuming act on the Glide request manager bound to this context, so only loads
     * started through that context are held back or restarted.
     */
    override fun pauseRequests(context: Context?) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        Glide.with(context!!).pauseRequests()
    }

    override fun resumeRequests(context: Context?) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        Glide.with(context!!).resumeRequests()
    }

    override fun loadAlbumCover(context: Context?, url: String?, imageView: ImageView?) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }
        // Decodes as a bitmap at 180×180 and shows a half-size thumbnail first. The transforms run
        // in order: the center crop comes first, so the 8-pixel rounded corners are cut on the
        // cropped square.
        Glide.with(context!!)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .thumbnail(0.5f)
                .transform(
                        CenterCropTransform(),
                        RoundedCorners(8)
                )
                .placeholder(R.drawable.ps_image_placeholder)
                .into(imageView!!)
    }

    override fun loadImage(context: Context?, imageView: ImageView?, url: String?, width: Int, height: Int) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }

        // The width and height are passed straight to override, so the decoded image is sized to
        // the caller's values.
        Glide.with(context!!)
                .load(url)
                .override(width, height)
                .into(imageView!!)
    }

    override fun loadGridImage(context: Context?, url: String?, imageView: ImageView?) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return
        }

        // Grid cells get a 200×200 center-cropped decode and show the placeholder until the image
        // arrives.
        Glide.with(context!!)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .placeholder(R.drawable.ps_image_placeholder)
                .into(imageView!!)
    }
}
