/*
 * Starts a suspend lambda directly on the calling thread without going through the continuation
 * interceptor. The first segment runs with the completion's thread-context elements installed, and
 * they are restored afterwards. Both functions follow the same steps, and the second also passes a
 * receiver. A synchronous result or a throw is delivered to the completion at once; if the body
 * suspends, it resumes the completion itself later.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines.support

import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume

internal fun <T> (suspend () -> T).startUndispatchedCoroutine(completion: Continuation<T>) {
    // Every later start and delivery uses the continuation returned here rather than the original
    // completion, so any debug-probe wrapper is the one that gets resumed.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // 更新线程上下文，然后再启动协程
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(actualCompletion)
        } finally {
            // 恢复线程上下文
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // 以失败结果恢复 completion
        actualCompletion.resumeWith(Result.failure(e))
        // Returning here stops the synchronous-result branch below from resuming the completion a
        // second time.
        return
    }

    // Any value other than COROUTINE_SUSPENDED is the body's finished result, so nothing else will
    // resume the completion and it has to be done here.
    if (result !== COROUTINE_SUSPENDED) { // 同步完成
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

internal fun <R, T> (suspend R.() -> T).startUndispatchedCoroutineWithReceiver(
        receiver: R,
        completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        // Same early return as the receiverless variant, so the completion is resumed exactly once
        // on failure.
        return
    }

    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}
