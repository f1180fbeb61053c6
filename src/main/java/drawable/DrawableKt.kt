/*
 * Converts a Drawable to a Bitmap, defaulting to its intrinsic size. A BitmapDrawable is returned
 * itself or scaled when the config fits; anything else is drawn onto a new bitmap, ARGB_8888
 * unless given.
 */
package drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

fun Drawable.toBitmap(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight,
    config: Bitmap.Config? = null
): Bitmap {
    if (this is BitmapDrawable) {
        if (bitmap == null) {
            throw IllegalArgumentException("bitmap is null")
        }
        if (config != null && bitmap.config != config) {
            // Drawable config 和转化 config不一致，重新转化
        } else if (width == bitmap.width && height == bitmap.height) {
            // 尺寸一样直接返回
            return bitmap
        } else {
            // 尺寸不一样
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
    val oldLeft = bounds.left
    val oldTop = bounds.top
    val oldRight = bounds.right
    val oldBottom = bounds.bottom
    val bitmap = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    // Bounds are set to fill the bitmap for drawing and restored afterwards, leaving the
    // drawable's own layout unchanged.
    setBounds(0, 0, width, height)
    draw(Canvas(bitmap))
    setBounds(oldLeft, oldTop, oldRight, oldBottom)
    return bitmap
}
