/*
 * A singleton that swaps the compareTo arguments; reversed() returns NaturalOrderComparator, so
 * reversing twice restores natural order.
 */
package app.compare

object ReverseOrderComparator : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = b.compareTo(a)

    @Suppress("UNCHECKED_CAST")
    override fun reversed(): Comparator<Comparable<Any?>> = NaturalOrderComparator
}
