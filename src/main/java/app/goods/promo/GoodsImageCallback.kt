/*
 * Declares callbacks for a goods ImageView being attached or reset.
 */
package app.goods.promo

import android.widget.ImageView

/**
 * filename: GoodsImageCallback
 *
 * description：商品图片回调
 */
interface GoodsImageCallback {
    fun onImageAttached(imageView: ImageView)

    fun onImageReset()
}
