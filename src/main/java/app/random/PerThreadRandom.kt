package app.random

import java.util.Random

/** Thread local random. */
class PerThreadRandom : DelegatingRandom() {
    /** Storage for thread local random implementation. */
    @PublishedApi
    internal val storage = RandomThreadLocal()

    /**
     * Fetched from storage on each call rather than cached.
     */
    override val delegate: Random
        get() = storage.get()
}
