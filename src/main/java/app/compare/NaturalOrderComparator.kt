/*
 * A singleton comparator that uses each element's own compareTo; reversed() returns the shared
 * ReverseOrderComparator.
 */
package app.compare

object NaturalOrderComparator : Comparator<Comparable<Any?>> {
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int = a.compareTo(b)

    @Suppress("UNCHECKED_CAST")
    override fun reversed(): Comparator<Comparable<Any?>> = ReverseOrderComparator
}
