package app

import android.content.Context
import org.litepal.LitePalApplication

/** The application's context, once the application has been attached; null before. */
object AppContext {
    @JvmStatic fun getInstance(): Context? = LitePalApplication.getContext()
}
