/*
 * Runs coroutine work on the given Handler's thread: dispatch posts blocks, delays post a delayed
 * resume, and an immediate twin skips posting when the caller is already on that looper.
 */
package app.mainthread

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * Dispatches coroutines to the handler's thread; [immediate] runs them in place when already there.
 */
class MainHandlerDispatcher(private val handler: Handler, private val invokeImmediately: Boolean = false) : MainThreadDispatcher() {
    /**
     * The immediate twin is built at construction and is its own immediate, so no further
     * instances are made.
     */
    override val immediate: MainHandlerDispatcher =
        if (invokeImmediately) this else MainHandlerDispatcher(handler, true)

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val block = Runnable { continuation.resume(Unit) }
        handler.postDelayed(block, timeMillis)
        // Cancelling the wait removes the pending runnable, so the continuation is not resumed
        // later.
        continuation.invokeOnCancellation { handler.removeCallbacks(block) }
    }
}
