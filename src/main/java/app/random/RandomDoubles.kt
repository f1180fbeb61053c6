package app.random

/** Combines two bit chunks into a double scaled by 2^53. */
fun fromBits(high: Int, low: Int): Double {
    // If high < 2^26 and low < 2^27, the result lies in [0, 1).
    return ((high.toLong() shl 27) + low) / (1L shl 53).toDouble()
}
