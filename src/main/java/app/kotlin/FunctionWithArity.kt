package app.kotlin

import kotlin.Function as FunctionBase

/**
 * A function object that reports the number of its declared parameters.
 */
public interface FunctionWithArity<out R> : FunctionBase<R> {
    /**
     * The number of declared parameters of this function.
     */
    public val arity: Int
}
