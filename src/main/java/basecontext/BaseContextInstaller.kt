package basecontext

import android.content.Context
import androidx.multidex.MultiDex

/** Installs the secondary dex files into the application's class loader. */
object BaseContextInstaller {
    @JvmStatic fun install(context: Context) {
        MultiDex.install(context)
    }
}
