/*
 * Base for fragments that have no presenter. onCreateView inflates getLayoutId(), records the host
 * activity and creates a popup builder, and onViewCreated then passes rootView to initView. A
 * single loading popup is tracked in popupView: bShowLoading shows one, bHideLoading closes it
 * after a delay, and onDestroy dismisses it if it is still showing. The soft keyboard is hidden in
 * onStop.
 */
package app.base

import android.app.Activity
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

abstract class BaseViewFragment : BaseFragment() {
    lateinit var rootView: View
    /**
     * Private, so `activity` in a subclass resolves to Fragment.getActivity() instead.
     * getHostActivity() returns this field once onCreateView has set it.
     */
    private lateinit var activity: RxAppCompatActivity
    /**获取宿主activity*/
    fun getHostActivity(): RxAppCompatActivity {
        return activity
    }
    /**
     * 获取视图。
     */
    @LayoutRes
    abstract fun getLayoutId(): Int
    /**
     * 初始化视图。
     */
    abstract fun initView(savedInstanceState: Bundle?, rootView: View)

    private var popupView: BasePopupView? = null
    private lateinit var popupBuilder: XPopupHelper.Builder

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment is detached, which makes the activity null, or if the host is not
        // an RxAppCompatActivity.
        activity = getActivity()!! as RxAppCompatActivity
        rootView = inflater.inflate(getLayoutId(), null)

        popupBuilder = XPopupHelper.Builder(getHostActivity())

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a popup that is still showing so that it does not outlive the fragment.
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
     * 延迟关闭
     * @param delay
     */
    fun bHideLoading(delay: Long = 500) {
        popupView?.apply {
            if (isShow()) {
                // A popup that is not showing is left alone, and before the first bShowLoading
                // there is no popup at all.
                delayDismiss(delay)
            }
        }
    }

    /**
     * loading， 显示消息及是否可以取消对话框
     */
    fun bShowLoading(message: String = "", isShowCancel: Boolean = false) {
        // Unlike BaseMvpFragment, a call made while a popup is showing is ignored. The earlier
        // message stays and the new isShowCancel is not applied. A dismissed or null popup lets a
        // new one be built.
        if (popupView?.isShow() == true) return
        popupView = popupBuilder.dismissOnBackPressed(isShowCancel)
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
        // peekDecorView may return null before the window has a decor view. In that case the
        // keyboard is not touched.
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
        initView(savedInstanceState, rootView)
    }

}
