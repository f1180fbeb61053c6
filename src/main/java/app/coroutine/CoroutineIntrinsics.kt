/*
 * Exposes the coroutine suspension marker through a static method that Java code can call.
 */
package app.coroutine

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

public object CoroutineIntrinsics {
    @JvmStatic
    public fun getCOROUTINE_SUSPENDED(): Any = COROUTINE_SUSPENDED
}
