/*
 * Base for screens that pick a theme before the window is built, record the screen size, inflate
 * the subclass layout and then hand over to initData. onCreate fixes the order: theme from
 * settings or the stored pref, super.onCreate, the popup builder, the layout, the theme attribute
 * lookup, the status bar and finally initData. The loading popup is one shared field that
 * bShowLoading replaces and that bHideLoading and onDestroy close. Touch dispatch hides the
 * keyboard when a press lands outside the focused EditText, and touchConsumed can swallow every
 * touch.
 */
package com.bradavia.bbl.mvp.basemvp

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.lxj.xpopup.core.BasePopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R

import statusbar.StatusBarHelper

import app.common.SharedPrefs
import app.common.StringUtils
import app.session.AppState
import app.session.StatusChecker

import popup.XPopupHelper

abstract class BaseActivity : RxAppCompatActivity() {

    abstract fun getLayoutId(): Int
    abstract fun initData(savedInstanceState: Bundle?)

    /**
     * Filled in onCreate from the default display's metrics, in pixels; zero until then.
     */
    protected var screenWidth = 0
    protected var screenHeight = 0
    /**
     * Resource id that the active theme gives for R.attr.baseTheme, set in onCreate after the
     * layout is inflated; it is the default status bar color.
     */
    protected var baseThemeResId = 0

    val DEFAULT_DELAY = 100
    val SHORT_DELAY = 150
    val MEDIUM_DELAY = 200
    val LONG_DELAY = 250

    // 是否要拦截touch事件
    var touchConsumed = false

    /**
     * Assigned in onCreate after super.onCreate, so calling bShowLoading before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var xpopupBuilder: XPopupHelper.Builder
    /**
     * Holds only the most recently built popup, since bShowLoading overwrites it.
     */
    var loadingPopup: BasePopupView? = null

    /**
     * Set to this in onCreate; used as the Intent context and the status bar target.
     */
    protected lateinit var activity: RxAppCompatActivity

    // 显示加载弹窗
    fun bShowLoading(message: String = "", isCanceledOnTouch: Boolean = false) {
        loadingPopup.apply {
            // A popup that is still showing is dismissed, so that the new one shows the new message.
            if (this?.isShow() == true) {
                dismiss()
            }
        }
        // One flag sets both dark theme and click-through. Auto close is off, so the popup stays
        // until bHideLoading or onDestroy closes it.
        loadingPopup = xpopupBuilder.setIsDarkTheme(isCanceledOnTouch).setIsClickThrough(isCanceledOnTouch).setAutoCloseAfterOperate(false).setTitle(message).buildLoadingPopup()
    }

    // 隐藏加载弹窗
    fun bHideLoading(delay: Long = 500) {
        // Does nothing when no popup was built or it is already hidden; otherwise it closes after
        // delay, 500 by default.
        loadingPopup.apply {
            if (this?.isShow() == true) {
                this?.delayDismiss(delay)
            }
        }
    }

    /**
     * 隐藏软键盘
     */
    fun hideKeyboard() {
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null before the window's decor exists, and then there is nothing
        // to hide.
        val view: View? = window.peekDecorView()
        if (view != null) {
            val binder: IBinder? = view.windowToken
            imm.hideSoftInputFromWindow(binder, 0)
        }
    }

    /**
     * 隐藏软键盘
     */
    fun hideSoftInput(binder: IBinder?) {
        // A null token skips the call; HIDE_NOT_ALWAYS leaves open a keyboard that was shown with
        // SHOW_FORCED.
        binder?.apply {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    // 初始化状态栏
    protected fun initStatusBar(isCustomToggleLight: Boolean, color: Int = baseThemeResId) {
        // color is passed as a resource id, the baseTheme one unless the caller gives another.
        StatusBarHelper.of(activity).darkFont(isCustomToggleLight).statusBarColor(color).commit()
    }

    /**
     * Only a focused EditText counts; any other view, or none, gives false. The checks are strict,
     * so edges count as outside: with the field at left 100 and width 200, right is 300, and a
     * touch at x 300 returns true. The event's x and y are compared with window coordinates from
     * getLocationInWindow.
     */
    private fun isTouchOutsideEditText(v: View?, event: MotionEvent): Boolean {
        if (v != null && v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val right = left + v.getWidth()
            val bottom = top + v.getHeight()
            // 点击的是输入框外部区域
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return false
    }

    /**
     * 打开Activity
     */
    fun openActivity(cls: Class<*>, bundle: Bundle? = null) {
        // The bundle travels as one extra under the key "bundle", so the started screen reads it
        // with getBundleExtra("bundle") and not from its own extras.
        val intent = Intent(activity, cls)
        if (bundle != null) {
            intent.putExtra("bundle", bundle)
        }
        startActivity(intent)
    }

    /**
     * 打开Activity
     */
    fun openActivityResout(cls: Class<*>, requestCode: Int, bundle: Bundle? = null) {
        val intent = Intent(activity, cls)
        if (bundle != null) {
            intent.putExtra("bundle", bundle)
        }
        // requestCode comes back in onActivityResult and tells this launch apart from others.
        startActivityForResult(intent, requestCode)
    }

    // 点击空白处隐藏键盘
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the press that starts a gesture is checked, so a drag never hides the keyboard part
        // way through.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (isTouchOutsideEditText(v, ev)) {
                hideSoftInput(v!!.windowToken)
            }
        }
        // When touchConsumed is true, the event is reported as handled and never reaches the
        // window's views, though the keyboard check above still runs.
        return if (touchConsumed) touchConsumed else super.dispatchTouchEvent(ev)
    }


    /**
     * Each call resets the configuration to defaults, which sets font scale to 1, so text sizes
     * ignore the system font-size setting.
     */
    override fun getResources(): Resources {
        val resources: Resources = super.getResources()
        val configuration = Configuration()
        configuration.setToDefaults()
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //初始化主题的值
        val themeColor = if (StringUtils.isBlank(AppState.commonSetting.themeColor)) -2 else AppState.commonSetting.themeColor.toInt()
        // Blank themeColor maps to -2, and anything at or below -2 falls back to
        // StatusChecker.getOrderStatusCategory(); a stored "theme" pref overrides either. A non-numeric
        // themeColor makes toInt throw NumberFormatException.
        val theme = if (themeColor <= -2) StatusChecker.getOrderStatusCategory() else themeColor
        // A stored int under "theme" wins whenever one is present; the computed value is only the
        // fallback.
        val appTheme: Int = SharedPrefs.getInstance().getIntOr("theme",theme)
        //设置主题
        when(appTheme) {
            // setTheme has to run before super.onCreate and setContentView for the style to reach
            // the views. A value with no branch sets no theme, which leaves the manifest theme.
            0->setTheme(R.style.AppTheme0)
            4->setTheme(R.style.AppTheme4)
            1->setTheme(R.style.AppTheme1)
            5->setTheme(R.style.AppTheme5)
            6->setTheme(R.style.AppTheme6)
            3->setTheme(R.style.AppTheme3)
            2->setTheme(R.style.AppTheme2)
            -1->{
                // Theme -1 uses AppTheme0 and draws the whole window through a hardware layer
                // whose paint has saturation 0, so everything shows in gray.
                setTheme(R.style.AppTheme0)
                //单色主题
                val mPaint = Paint()
                val cm = ColorMatrix()
                cm.setSaturation(0f)
                mPaint.colorFilter = ColorMatrixColorFilter(cm)
                window.decorView.setLayerType(View.LAYER_TYPE_HARDWARE, mPaint)
            }
        }
        super.onCreate(savedInstanceState)
        activity = this
        // Created only once the activity exists; from here on the popup methods work, initData
        // included.
        xpopupBuilder = XPopupHelper.Builder(activity)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels

        // 设置布局
        setContentView(getLayoutId())

        // 获取用户设置的主题色记录到
        val typedValue = TypedValue()
        // Looked up after setContentView, with references resolved, so the id comes from the theme
        // chosen above; AppState.selectedTab receives the same id.
        this.theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        baseThemeResId = typedValue.resourceId
        AppState.selectedTab = baseThemeResId

        // Dark status bar text only for theme 4.
        initStatusBar(appTheme == 4)

        // Runs last, so subclasses find the layout, popup builder, screen size and theme id
        // already set.
        initData(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // With no popup, or isShow() false, dismiss() is not called.
        if (loadingPopup?.isShow() == true) {
            // Closed at once, without the delay that bHideLoading uses.
            loadingPopup!!.dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        // The keyboard is hidden each time the screen stops.
        hideKeyboard()
    }
}
