/*
 * Shared range checks and bit helpers. Each check throws IllegalArgumentException with one message
 * when [from, until) is empty.
 */
package app.random

@PublishedApi
internal fun checkDoubleRange(from: Double, until: Double) {
    require(until > from) { rangeErrorMessage(from, until) }
}

@PublishedApi
internal fun checkIntRange(from: Int, until: Int) {
    require(until > from) { rangeErrorMessage(from, until) }
}

@PublishedApi
internal fun checkLongRange(from: Long, until: Long) {
    require(until > from) { rangeErrorMessage(from, until) }
}

@PublishedApi
internal fun rangeErrorMessage(from: Any, until: Any) = "Random range is empty: [$from, $until)."

/**
 * The mask is all ones for bitCount 1..32 and zero for 0, so takeHighBits(0) returns 0. Example:
 * bitCount 8 shifts right by 24.
 */
@PublishedApi
internal fun Int.takeHighBits(bitCount: Int) =
    (this ushr (Int.SIZE_BITS - bitCount)) and (-bitCount shr (Int.SIZE_BITS - 1))

@PublishedApi
internal fun Int.floorLog2() = Int.SIZE_BITS - 1 - Integer.numberOfLeadingZeros(this)
