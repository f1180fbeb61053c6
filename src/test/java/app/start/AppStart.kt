package app.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (not a test of a job): the README's start command runs this. It starts the backend
 * stand-in, lets Robolectric build MyApplication from the manifest, launches the launcher
 * activity and prints the screen that shows, its visible texts and the popup over it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = AppDriver()
        val screen = app.launch()
        app.waitUntil({ app.dialogTexts().isNotEmpty() }, 3_000)
        println("Screen: ${screen.javaClass.name}")
        println("Texts: ${app.texts()}")
        app.server.stop()
    }
}
