/*
 * Base for fragments that pair a layout with a presenter. onCreateView records the host activity,
 * inflates getLayoutId(), builds the popup builder, creates the presenter through
 * createPresenter() and attaches this fragment as its view. onViewCreated then hands rootView to
 * initView. Because of that order, rootView, presenter and xpopupBuilder can be used from initView
 * onward, but not before onCreateView has run. A single loading popup is tracked in popupView:
 * bShowLoading replaces it, and bHideLoading or onDestroy closes it. onDestroy also detaches the
 * presenter, and onStop hides the soft keyboard.
 */
package app.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.LayoutRes
import com.lxj.xpopup.core.BasePopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import popup.XPopupHelper
import app.base.BaseFragment

/**
 * Fragment基类。
 * @param V 视图
 * @param T extends BasePresenter<V> presenter
 */
abstract class BaseMvpFragment<V, T : BasePresenter<V>> :
    BaseFragment() {
    lateinit var rootView: View
    /**
     * Set in onCreateView, so getHostActivity() throws UninitializedPropertyAccessException if it
     * is called before then.
     */
    private lateinit var activity: RxAppCompatActivity
    /**获取宿主activity*/
    fun getHostActivity(): RxAppCompatActivity {
        return activity
    }


    lateinit var presenter: T

    /**
     * 获取视图。
     */
    @LayoutRes
    abstract fun getLayoutId(): Int

    /**
     * 初始化视图。
     */
    abstract fun initView(savedInstanceState: Bundle?, rootView: View)

    /**
     * 创建presenter。
     */
    abstract fun createPresenter(): T

    /**
     * Declared out of size order. The trailing numbers rank them from smallest to largest: tiny
     * 100, short 150, medium 200, long 250.
     */
    val durationTiny = 100 // 1
    val durationMedium = 200 // 3
    val durationShort = 150 // 2
    val durationLong = 250 // 4

    /**
     * Holds only the latest loading popup. It stays null until bShowLoading first runs.
     */
    private var popupView: BasePopupView? = null
    lateinit var xpopupBuilder: XPopupHelper.Builder

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment is not attached, because getActivity() is null then. It also
        // throws if the host is not an RxAppCompatActivity.
        activity = getActivity()!! as RxAppCompatActivity
        // Inflated with no parent, so nothing is attached here; the returned view is added to the
        // container by the fragment system.
        rootView = inflater.inflate(getLayoutId(), null)

        xpopupBuilder = XPopupHelper.Builder(getHostActivity())
        presenter = createPresenter()
        // This cast is unchecked because V is erased. Subclasses must implement V, or the failure
        // only shows up when the presenter uses its view.
        presenter.attachView(this as V)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, getAttachedView() on the presenter returns null.
        presenter.detachView()

        // A popup that is still showing is closed so that it does not stay on screen after the
        // fragment is gone.
        popupView?.apply {
            if (isShow()) {
                dismiss()
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 方法
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 打开activity
     * @param cls
     * @param bundle
     */
    fun openActivity(cls: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(getHostActivity(), cls)
        if (null != bundle) {
            // The extras sit under the key "bundle" in the Intent rather than at the top level, so
            // the opened activity must read them from there.
            intent.putExtra("bundle", bundle)
        }
        startActivity(intent)
    }
    /**
     * 延迟关闭
     * @param delay
     */
    fun bHideLoading(delay: Long = 500) {
        popupView?.apply {
            if (isShow()) {
                // Only a popup that is showing gets the delayed dismiss. Calling this before any
                // bShowLoading does nothing.
                delayDismiss(delay)
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // loading相关
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * loading， 显示消息及是否可以取消对话框
     * @param message
     * @param isShowCancel
     */
    fun bShowLoading(message: String = "", isShowCancel: Boolean = false) {
        // A popup that is still showing is dismissed, so that the new one shows the new message.
        popupView?.apply {
            if (isShow()) {
                dismiss()
            }
        }
        // A new loading popup is built and kept in popupView.
        popupView = xpopupBuilder.dismissOnBackPressed(isShowCancel)
            .dismissOnTouchOutside(isShowCancel)
            .hasShadowBg(false)
            .asLoading(message).show()
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 键盘相关
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onStop() {
        super.onStop()
        hideSoftKeyboard()
    }

    /**
     * 隐藏软键盘
     */
    fun hideSoftKeyboard() {
        var imm = getHostActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null when the window has no decor view yet, and then there is no
        // token and nothing to hide.
        var windowToken = getHostActivity().window.peekDecorView()
        if (null != windowToken) {
            imm.hideSoftInputFromWindow(windowToken.getWindowToken(), 0)
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 属性相关
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView is passed rather than view; both are the view that onCreateView returned.
        initView(savedInstanceState, rootView)
    }

}
