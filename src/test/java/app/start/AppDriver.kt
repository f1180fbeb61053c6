package app.start

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.common.SharedPrefs
import app.session.AppState
import backend.BackendServer
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.welcome.WelcomeAct
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Drives the app as a user does under Robolectric: starts the backend stand-in, points the app's
 * "baseurl" setting at it (what SetBaseurlAct writes), launches the launcher activity and follows
 * the screens that each step opens.
 */
class AppDriver {
    val server: BackendServer = BackendServer().start()
    lateinit var screen: Activity
    private val callers = ArrayDeque<Pair<Activity, Intent>>()

    init {
        // Each test is a fresh start of the app: Robolectric gives it new storage, so the
        // preferences that SharedPrefs keeps for the whole process are dropped too.
        SharedPrefs::class.java.getDeclaredField("instanceCache").apply { isAccessible = true }.set(null, null)
        AppState.goodsByCategory.clear()
        // The device's id, which every Android device has and Robolectric leaves unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        SharedPrefs.instance.putString2("baseurl", server.address())
        SharedPrefs.instance.putString2("httpType", "http://")
    }

    /** Launches WelcomeAct, as the launcher does, and follows it to the screen it opens. */
    fun launch(): Activity {
        screen = Robolectric.buildActivity(WelcomeAct::class.java).setup().get()
        return follow()
    }

    /** Runs the main looper and the app's requests until [done] holds (10 s at most). */
    fun waitUntil(done: () -> Boolean = { false }, millis: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Opens the activity that the current screen last started, the way the system would. */
    fun follow(): Activity {
        var intent: Intent? = null
        waitUntil({ intent = shadowOf(screen).nextStartedActivity; intent != null }, 5_000)
        val started = intent ?: error("${screen.javaClass.simpleName} opened no screen")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(started.component!!.className) as Class<Activity>
        callers.addLast(screen to started)
        screen = Robolectric.buildActivity(cls, started).setup().get()
        waitUntil(millis = 500)
        return screen
    }

    /** Opens a screen with a "bundle" extra, as the app's openActivity does. */
    fun open(cls: Class<out Activity>, bundle: Bundle): Activity =
        start(Intent(RuntimeEnvironment.getApplication(), cls).putExtra("bundle", bundle))

    /** Starts the activity that an intent from outside the app (another app, the system) names. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        waitUntil(millis = 300)
        return screen
    }

    /** From a first start: agreements, login with the stand-in's account, MainAct. */
    fun loginToMain(): Activity {
        launch()
        acceptAgreements()
        login("13800000001", "shop2026")
        return follow()
    }

    /** On MainAct: adds [times] of the goods named [name] from the Goods tab's list, staying on MainAct. */
    fun addFromGoodsTab(name: String, times: Int) {
        val main = screen
        click(R.id.ll_goods)
        check(waitUntil({ texts().contains(name) })) { "the Goods tab shows no $name" }
        repeat(times) {
            row(name).findViewById<View>(R.id.iv_plus)!!.performClick()
            waitUntil(millis = 300)
        }
        screen = main
    }

    /** The screen has finished: its result goes back to the screen that started it. */
    fun returnToCaller(): Activity {
        val (caller, started) = callers.removeLast()
        val finished = shadowOf(screen)
        shadowOf(caller).receiveResult(started, finished.resultCode, finished.resultIntent)
        screen = caller
        waitUntil(millis = 100)
        return screen
    }

    fun click(id: Int) {
        screen.findViewById<View>(id)!!.performClick()
        waitUntil(millis = 50)
    }

    /** Taps the view with the id in the popup showing over the screen. */
    fun clickInPopup(id: Int) {
        popup()!!.findViewById<View>(id)!!.performClick()
        waitUntil(millis = 50)
    }

    /** Taps the view of the popup, or else of the screen, that shows [text]. */
    fun clickText(text: String) {
        val popup = popup()
        val view = popup?.let { find(it, text) } ?: find(screen.window.decorView, text)
        // A tap lands on the nearest view that handles clicks, as on a list row.
        var target: View = view ?: error("no view shows $text")
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        target.performClick()
        waitUntil(millis = 50)
    }

    /** The list row (the child of its RecyclerView) of the popup, or else of the screen, that shows [text]. */
    fun row(text: String): View {
        var view: View = popup()?.let { find(it, text) } ?: find(screen.window.decorView, text) ?: error("no view shows $text")
        while (view.parent !is androidx.recyclerview.widget.RecyclerView) view = view.parent as View
        return view
    }

    /** Sets the date picker showing over the screen (month 1 to 12) and confirms it. */
    fun pickDate(year: Int, month: Int, day: Int) {
        fun find(view: View): android.widget.DatePicker? = view as? android.widget.DatePicker
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(popup()!!)!!.updateDate(year, month - 1, day)
        clickText("确定")
    }

    /** Accepts the two agreement popups of a first start, then ticks the agreement box. */
    fun acceptAgreements() {
        for (title in listOf("用户协议", "隐私政策")) {
            waitUntil({ dialogTexts().contains(title) }, 5_000)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure)!!.performClick()
        }
        click(R.id.ivReadAgreement)
    }

    /** Types the account on LoginAct and taps login. */
    fun login(username: String, password: String) {
        type(R.id.et_user, username)
        type(R.id.et_pass, password)
        click(R.id.btn_login)
    }

    fun type(id: Int, text: String) = screen.findViewById<EditText>(id)!!.setText(text)

    fun typeInPopup(id: Int, text: String) = popup()!!.findViewById<EditText>(id)!!.setText(text)

    /** The visible texts of the screen and of the popup over it. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        collect(screen.window.decorView, out)
        return out + dialogTexts()
    }

    fun dialogTexts(): List<String> {
        val out = mutableListOf<String>()
        popup()?.let { collect(it, out) }
        return out
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The view of the popup showing over the screen, if any. */
    private fun popup(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    private fun find(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun collect(view: View, out: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }
}
