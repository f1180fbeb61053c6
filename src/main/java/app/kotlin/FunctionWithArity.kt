package app.kotlin

import kotlin.Function

/**
 * A function object that reports the number of its declared parameters.
 */
public interface FunctionWithArity<out R> : Function<R> {
    /**
     * The number of declared parameters of this function.
     */
    public val arity: Int
}
