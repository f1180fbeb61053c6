/*
 * Attaches a suppressed exception to a cause. On KitKat or newer, or when the SDK level cannot be
 * read, it calls Throwable.addSuppressed directly; otherwise it defers to ThrowableHelper's
 * implementation.
 */
package app.compat

import android.os.Build
import app.exception.ThrowableHelper

internal open class ThrowableCompat : ThrowableHelper() {

    // SDK level read through reflection; null when not running on Android
    object SdkVersion {

        @JvmField
        val sdkInt: Int?

        init {
            val v = runCatching {
                val clz = Class.forName("android.os.Build\$VERSION")
                val field = clz.getField("SDK_INT")
                field.get(null)
            }.getOrNull()

            // A missing, non-Int or non-positive SDK_INT becomes null, which isSdkAtLeast treats
            // as new enough.
            sdkInt = (v as? Int)?.takeIf { it > 0 }
        }
    }

    fun isSdkAtLeast(sdk: Int): Boolean {
        val version = SdkVersion.sdkInt
        return version == null || version >= sdk
    }

    override fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressedSafely(cause, exception)
        }
    }
}
