package reflect

import kotlin.reflect.KCallable

/**
 * Property-level modifiers. Flags for the accessor itself live in the nested
 * PropertyAccessorModifiers interface.
 */
public interface PropertyModifiers<out V : Any?> : KCallable<V> {

    /** Whether *this* declaration is marked with `const`. */
    public val isConst: Boolean

    /** Whether *this* declaration is marked with `lateinit`. */
    public val isLateinit: Boolean

    /** Modifiers that apply on this property's accessor. */
    public interface PropertyAccessorModifiers<out V : Any?> : FunctionModifiers<V>
}
