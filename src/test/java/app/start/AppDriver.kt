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
    private val controllers = mutableMapOf<Activity, org.robolectric.android.controller.ActivityController<out Activity>>()

    init {
        // Each test is a fresh start of the app: Robolectric gives it new storage, so the
        // preferences that SharedPrefs keeps for the whole process are dropped too.
        SharedPrefs::class.java.getDeclaredField("instanceCache").apply { isAccessible = true }.set(null, null)
        AppState.goodsByCategory.clear()
        // PictureSelector's tap debounce remembers the last tap's clock time, which each test's
        // fresh clock would place in the future.
        com.luck.picture.lib.utils.DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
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
        // A single-task activity that is open gets the intent as a new one, on top again.
        val info = RuntimeEnvironment.getApplication().packageManager.getActivityInfo(started.component!!, 0)
        val open = controllers.keys.lastOrNull { it.javaClass == cls && !it.isFinishing }
        if (open != null && info.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
            screen = open
            deliver(started)
            return screen
        }
        callers.addLast(screen to started)
        screen = Robolectric.buildActivity(cls, started).setup().also { controllers[it.get()] = it }.get()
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

    /** Another app starts the current screen again (a single-top activity): it gets the intent as a new one. */
    fun deliver(intent: Intent) {
        controllers.getValue(screen).newIntent(intent)
        waitUntil(millis = 300)
    }

    /** The device has WeChat, signed with the certificate that the WeChat SDK checks for. */
    fun installWeChat() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(android.content.pm.Signature(WECHAT_CERTIFICATE))
            // Where WeChat takes pay requests from apps.
            applicationInfo = android.content.pm.ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.ui.PayEntryActivity") }
            }
        })
        weChat = Robolectric.setupContentProvider(WeChatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
    }

    private var weChat: WeChatProvider? = null

    /** WeChat's provider, through which the SDK asks WeChat to open a mini program: it keeps what it was asked. */
    class WeChatProvider : android.content.ContentProvider() {
        val requests = mutableListOf<Pair<String?, List<String>>>()
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): android.database.Cursor? {
            requests.add(uri.lastPathSegment to args.orEmpty().toList())
            return null
        }
        override fun getType(uri: android.net.Uri): String? = null
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
        override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** WeChat answers the app with the response of a request it was sent, as WeChat delivers it. */
    fun answerFromWeChat(response: com.tencent.mm.opensdk.modelbase.BaseResp): Intent {
        val application = RuntimeEnvironment.getApplication()
        com.tencent.mm.opensdk.channel.MMessageActV2.send(application, com.tencent.mm.opensdk.channel.MMessageActV2.Args().apply {
            targetPkgName = application.packageName
            token = "com.tencent.mm.openapi.token"
            content = "weixin://sendresp?appid=wx0000000000000001"
            bundle = Bundle().also { response.toBundle(it) }
        })
        // WeChat marks the intents it sends to an app's entry activity with its token.
        return shadowOf(application).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    }

    /** The page (path and query) of the mini program that the app last asked WeChat to open. */
    fun miniProgramPageSentToWeChat(): String =
        weChat!!.requests.last { it.first == "launchWXMiniprogram" }.second[2]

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
            tap(row(name).findViewById(R.id.iv_plus)!!)
            waitUntil(millis = 300)
        }
        screen = main
    }

    /** On MainAct: adds [times] of the voucher goods named [name] from Mine's exchange vouchers, staying on MainAct. */
    fun addFromVouchers(name: String, times: Int) {
        val main = screen
        click(R.id.ll_mine)
        click(R.id.rl_exchange)
        check(follow() is com.bradavia.bbl.mvp.mine.exchange.ExchangeAct)
        check(waitUntil({ texts().contains(name) })) { "no voucher for $name" }
        clickText("加入购物车")
        check(waitUntil({ dialogTexts().contains(name) })) { "no voucher popup with $name" }
        repeat(times) { tap(row(name).findViewById(R.id.iv_plus)!!) }
        clickText("确定")
        screen = main
    }

    /** On MainAct: the Cart tab once its lines have loaded, then its checkout; returns the screen that opens. */
    fun checkout(): Activity {
        click(R.id.rl_cart)
        // Down the list to its footer, as a finger does on a long cart.
        check(waitUntil({ scrollToEnd(R.id.rcv_goods); texts().contains("去结算") && !texts().contains("正在加载...") })) { "the cart did not load" }
        clickText("去结算")
        return follow()
    }

    /** On PayAct: settles, confirms the delivery way the confirmation names, and waits for the pay popup. */
    fun settle(delivery: String = "当前已选择送货上门") {
        click(R.id.tv_settlement)
        check(waitUntil({ dialogTexts().contains(delivery) })) { "no confirmation of $delivery" }
        clickText("确认下单")
        check(waitUntil({ dialogTexts().contains("确认支付") })) { "no pay popup" }
    }

    /** In the pay popup: pays from the balance; returns the screen that opens. */
    fun payFromTheBalance(): Activity {
        clickInPopup(R.id.ll_balance)
        clickText("确认支付")
        return follow()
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

    /** Draws the screen once, as the device does each frame (a drawer slides open as it is drawn). */
    fun frame() {
        val view = screen.window.decorView
        view.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    /** A finger pressed and lifted on the view, for a view that reads its touches. */
    fun touch(id: Int) {
        val view = shown(screen.window.decorView, id)!!
        requireTappable(view)
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, view.width / 2f, view.height / 2f, 0))
        }
        waitUntil(millis = 50)
    }

    /** Scrolls the list with the id that shows on the screen to its last row; returns the list. */
    fun scrollToEnd(id: Int) = (shown(screen.window.decorView, id) as? androidx.recyclerview.widget.RecyclerView)?.also { list ->
        list.adapter?.let { list.scrollToPosition(it.itemCount - 1) }
    }

    /** Taps the view with the id that shows on the screen (a hidden tab may hold one too). */
    fun click(id: Int) = tap(shown(screen.window.decorView, id) ?: screen.findViewById(id)!!)

    /** A finger reaches only a view that shows and has a size. */
    private fun requireTappable(view: View) = check(view.isShown && view.width > 0 && view.height > 0) {
        "${view.resources.getResourceEntryName(view.id.takeIf { it > 0 } ?: android.R.id.empty)} can't be tapped: shown ${view.isShown}, ${view.width}x${view.height}" +
            generateSequence(view.parent as? View) { it.parent as? View }.joinToString { "${it.javaClass.simpleName} ${it.width}x${it.height}" }
    }

    private fun shown(view: View, id: Int): View? {
        if (view.id == id && view.isShown) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) shown(view.getChildAt(i), id)?.let { return it }
        return null
    }

    /** A finger's tap: it lands only on a view that shows and has a size. */
    fun tap(view: View) {
        requireTappable(view)
        view.performClick()
        waitUntil(millis = 50)
    }

    /** Taps the view with the id in the popup showing over the screen. */
    fun clickInPopup(id: Int) {
        tap(popup()!!.let { shown(it, id) ?: it.findViewById(id)!! })
    }

    /** Taps the view of the popup, or else of the screen, that shows [text]. */
    fun clickText(text: String) {
        val popup = popup()
        val view = popup?.let { find(it, text) } ?: find(screen.window.decorView, text)
        // A tap lands on the nearest view that handles clicks, as on a list row.
        var target: View = view ?: error("no view shows $text")
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        tap(target)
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
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure)!!)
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

    /** The popup showing over the screen. */
    fun dialog(): View = popup()!!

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

    companion object {
        const val WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}
