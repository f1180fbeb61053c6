/*
 * Models a delegated member property as a function from receiver to value, with access to each
 * receiver's delegate and a getter of the same shape.
 */
package reflect

import kotlin.jvm.functions.Function1

public interface DelegatedMemberProperty<in T, out V : Any?> :
    PropertyModifiers<V>, Function1<T, V> {
    public fun getDelegate(receiver: T): Any?

    public val getter: DelegatedMemberPropertyGetter<T, V>

    /** A `getValue` function for a delegated property. */
    public interface DelegatedMemberPropertyGetter<in T, out V : Any?> :
        PropertyModifiers.PropertyAccessorModifiers<V>, Function1<T, V>
}
