package appinit

import android.app.Application
import org.litepal.LitePal

/** What the application sets up when it starts: the local database. */
object AppInitializer {
    @JvmStatic fun init(app: Application) {
        LitePal.initialize(app)
    }
}
