package app.exception

import app.compat.ThrowableCompat

/** Adds a suppressed exception through the platform's ThrowableCompat. */
internal object ThrowableSuppressor {
    private val helper: ThrowableHelper = ThrowableCompat()

    fun addSuppressed(cause: Throwable, exception: Throwable) = helper.addSuppressedSafely(cause, exception)
}
