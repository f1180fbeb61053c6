/*
 * Creates Handlers for a Looper, choosing an asynchronous one when asked and the SDK allows, and
 * wraps an async main-looper Handler in MainHandlerDispatcher.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

/**
 * 创建主线程 Handler 及对应的调度器
 */
object MainHandler {

    @Volatile
    private var choreographer: Choreographer? = null


    /**
     * Built once when the object is initialised; any Throwable here yields null, so callers must
     * handle a missing dispatcher.
     */
    @JvmStatic
    val mainDispatcher: MainThreadDispatcher? = try {
        MainHandlerDispatcher(
            createHandler(
                Looper.getMainLooper(),
                true
            )
        )
    } catch (t: Throwable) {
        null
    }

    /**
     * async 为 true 时，尽量创建异步 Handler
     */
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // Below API 16, or when async is false, the plain Handler at the end is returned.
        if (async && Build.VERSION.SDK_INT >= 16) {
            if (Build.VERSION.SDK_INT >= 28) {
                // From API 28 the createAsync factory is called through reflection.
                return Handler::class.java.getDeclaredMethod(
                    "createAsync",
                    Looper::class.java
                ).invoke(null, looper) as Handler
            }
            val constructor: Constructor<Handler>
            try {
                // On API 16 to 27 only NoSuchMethodException falls back; other reflection errors
                // propagate.
                constructor =
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.java
                    )
            } catch (e: NoSuchMethodException) {
                // Hidden constructor absent. Fall back to non-async constructor.
                return Handler(looper)
            }
            return constructor.newInstance(
                looper,
                null,
                true
            )
        }
        return Handler(looper)
    }


}
