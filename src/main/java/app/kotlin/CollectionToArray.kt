package app.kotlin

internal val EMPTY_ARRAY: Array<Any?> = @Suppress("UNCHECKED_CAST") (arrayOfNulls<Any?>(0) as Array<Any?>)

/**
 * [java.util.Collection.toArray] bridge
 */
@PublishedApi
internal fun <T> Collection<T>.toArray(): Array<out Any?> {
    // An empty collection always returns the one shared empty array, so no new array is created.
    if (size == 0) return EMPTY_ARRAY
    val it = iterator()
    if (!it.hasNext()) return EMPTY_ARRAY
    var i = 0
    // size is only a first guess; the loop below copes with an iterator that yields more or fewer
    // elements.
    var result = arrayOfNulls<Any?>(size)
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // array is full: done if there are no more elements
            if (!it.hasNext()) return result
            // otherwise, grow to 3/2 * current size
            var newSize = (i * 3 + 1).ushr(1)
            // For very large i, i * 3 + 1 overflows, so newSize is no longer above i; cap it just
            // below Int.MAX_VALUE.
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!it.hasNext()) {
            // just right
            return result.copyOf(i)
        }
    }
}

@Suppress("UNCHECKED_CAST")
@PublishedApi
internal fun <T> Collection<T>.copyToArray(array: Array<T?>): Array<T?> {
    if (size == 0) {
        // Per the Collection.toArray(T[]) contract, a null right after the last element marks
        // where the data ends.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val it = iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    var i = 0
    // Reuse the caller's array when it fits; otherwise allocate one with the same runtime
    // component type.
    var result: Array<T?> = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<T?>
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            // array is full: done if there are no more elements
            if (!it.hasNext()) return result
            // otherwise, grow to 3/2 * current size
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                // overflow
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!it.hasNext()) {
            // just right
            return when {
                // i < array.size here, so writing the null terminator after the last element stays
                // in bounds.
                result === array -> { array[i] = null; array } // we are lucky -- reused the user-supplied array
                else -> result.copyOf(i)
            }
        }
    }
}
