package reflect

import kotlin.Function
import kotlin.reflect.KCallable

/**
 * Modifier flags of a function declaration. isSuspend restates a supertype member, so it is marked
 * override.
 */
public interface FunctionModifiers<out R> : KCallable<R>, Function<R> {
    /** Whether *this* declaration is marked with `external`. */
    public val isExternal: Boolean
    /** Whether *this* declaration is marked with `infix`. */
    public val isInfix: Boolean
    /** Whether *this* declaration is marked with `inline`. */
    public val isInline: Boolean
    /** Whether *this* declaration is marked with `operator`. */
    public val isOperator: Boolean
    /** Whether *this* declaration is marked with `suspend`. */
    public override val isSuspend: Boolean
}
