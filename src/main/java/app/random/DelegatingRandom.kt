/*
 * Adapts a java.util.Random to Kotlin's Random. Subclasses supply the delegate, and each override
 * forwards to it.
 */
package app.random

import kotlin.random.Random

/** [Random] that forwards every call to a [java.util.Random]. */
abstract class DelegatingRandom : Random() {
    /** Delegate implementation. */
    internal abstract val delegate: java.util.Random

    /**
     * Keeps the top bitCount bits of one delegate int. For example, 8 yields a value in 0..255.
     */
    override fun nextBits(bitCount: Int) = delegate.nextInt().takeHighBits(bitCount)

    override fun nextBoolean() = delegate.nextBoolean()

    override fun nextBytes(array: ByteArray) = array.apply(delegate::nextBytes)

    override fun nextDouble() = delegate.nextDouble()

    override fun nextFloat() = delegate.nextFloat()

    override fun nextInt() = delegate.nextInt()

    override fun nextLong() = delegate.nextLong()

    override fun nextInt(until: Int) = delegate.nextInt(until)
}
