package compat

import android.content.Context
import androidx.core.content.ContextCompat

/** Colours from resources, for the current theme. */
object ResourceUtils {
    @JvmStatic fun getColor(context: Context?, resId: Int): Int = ContextCompat.getColor(context!!, resId)
}
