/*
 * Starts a suspend lambda, or resumes a continuation, through the context's interceptor with
 * resumeCancellableWith. On any throwable, each function hands the failure to the completion
 * continuation and then rethrows it.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines.support

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/** 以失败结果恢复协程，并把异常继续抛给调用方 */
public fun Continuation<*>.resumeWithException(exception: Throwable) {
    resumeWith(Result.failure(exception))
    // Rethrowing after the failed resume means the caller of any start function here also sees the
    // exception, not only the completion.
    throw exception
}

public inline fun Continuation<Unit>.invokeSuspendSafely(
        completion: Continuation<*>
) {
    try {
        // The continuation is wrapped by its context's interceptor before the Unit resume, so it
        // runs where the interceptor decides and can be cancelled.
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}

public fun <T> (suspend () -> T).startCoroutine(completion: Continuation<T>) {
    try {
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}

/**
 * onCancellation is passed unchanged to resumeCancellableWith; with the default null, no handler
 * is run.
 */
public fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
        receiver: R, completion: Continuation<T>,
        onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}
