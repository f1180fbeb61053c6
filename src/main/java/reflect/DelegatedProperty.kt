package reflect

/**
 * Delegated property without a receiver, so invoking it with no arguments yields its value.
 */
public interface DelegatedProperty<out V : Any?> : PropertyModifiers<V>, () -> V {
    /** Retrieve the delegate that's used by *this* property. */
    public val delegate: Any?

    public val getter: DelegatedPropertyGetter<V>

    /** A `getValue` function for a delegated property. */
    public interface DelegatedPropertyGetter<out V : Any?> :
        PropertyModifiers.PropertyAccessorModifiers<V>, () -> V
}
