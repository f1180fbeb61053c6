/*
 * Casts through TypeCastable.isInstance, throwing ClassCastException with the qualified name when
 * the check fails.
 */
package reflect

public fun <R : Any> TypeCastable<R>.cast(o: Any?): R =
    if (this.isInstance(o)) {
        @Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
        o as R
    } else {
        throw ClassCastException("Value cannot be cast to ${this.qualifiedName}")
    }
