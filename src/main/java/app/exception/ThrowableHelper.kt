/*
 * Holds overridable helpers for attaching suppressed exceptions and for creating a Random.
 * SuppressedMethods finds Throwable's addSuppressed and getSuppressed methods by reflection once,
 * when it is first used.
 */
package app.exception

import app.random.PerThreadRandom
import java.lang.reflect.Method
import kotlin.random.Random

internal open class ThrowableHelper internal constructor() {

    internal open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        // If no matching method was found this call does nothing; otherwise exception is added to
        // the suppressed list of cause.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * 创建 [Random] 实例。
     */
    internal open fun createRandom(): Random = PerThreadRandom()

    /* 通过反射查找 Throwable 的 addSuppressed / getSuppressed 方法，找不到时为 null */
    object SuppressedMethods {

        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods.firstOrNull {
                it.name == "addSuppressed"
                        && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = throwableMethods.firstOrNull {
                it.name == "getSuppressed"
            }
        }
    }
}
