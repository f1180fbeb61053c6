package app.util

/** How long a count-up animation runs: one millisecond a step, at most [maxMillis]. */
object DurationUtils {
    @JvmStatic fun calculateDuration(steps: Long, maxMillis: Long): Long = Math.abs(steps).coerceAtMost(maxMillis)

    @JvmStatic fun getDuration(steps: Int, maxMillis: Int): Long = calculateDuration(steps.toLong(), maxMillis.toLong())
}
