/*
 * Builds comparators and comparison results from selector lambdas. Each selector is checked in
 * order until one differs, and nulls sort before any non-null value.
 */
package app.compare

/**
 * 按多个维度依次比较，第一个不等的维度决定结果（升序）。
 */
public inline fun <T> compareValuesBy(a: T, b: T, vararg selectors: (T) -> Comparable<*>?): Int {
    return compareValuesByImpl(a, b, selectors)
}

/**
 * 从 [selectors] 返回的 [Comparable] 值构建升序比较器，各维度按声明顺序比较，空值对齐默认排序。
 */
public inline fun <T> compareBy(vararg selectors: (T) -> Comparable<*>?): Comparator<T> {
    // Calling this with no selectors throws IllegalArgumentException when the comparator is built.
    require(selectors.size > 0)
    return Comparator { a, b -> compareValuesBy(a, b, *selectors) }
}

/** 自然序比较器，假定元素实现 [Comparable]。 */
@Suppress("UNCHECKED_CAST")
public fun <T : Comparable<T>> naturalOrderComparator(): Comparator<T> =
    NaturalOrderComparator as Comparator<T>

/** 可与 nullable 比较的 `compareTo`。 */
@Suppress("UNCHECKED_CAST")
public fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
    // For example, compareNullable(null, 5) returns -1 and compareNullable(5, null) returns 1, so
    // nulls come first in ascending order.
    if (a === b) return 0
    if (a == null) return -1
    if (b == null) return 1
    return (a as Comparable<Any?>).compareTo(b)
}

@PublishedApi
internal fun <T> compareValuesByImpl(a: T, b: T, selectors: Array<out (T) -> Comparable<*>?>): Int {
    for (fn in selectors) {
        // Each selector runs on both elements on every comparison, and a later selector is
        // consulted only when every earlier one ties.
        val result = compareNullable(fn(a), fn(b))
        if (result != 0) return result
    }
    return 0
}
