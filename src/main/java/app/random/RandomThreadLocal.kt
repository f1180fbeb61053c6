package app.random

import java.util.Random

/** One java.util.Random a thread, made on that thread's first get(). */
class RandomThreadLocal : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
