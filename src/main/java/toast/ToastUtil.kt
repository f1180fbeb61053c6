package toast

import android.content.Context
import android.widget.Toast
import org.litepal.LitePalApplication

/**
 * Shows a message as an Android Toast over the app. Every kind of message (error, info, warning,
 * success, ...) is a short toast with its text; showLong keeps it longer.
 */
object ToastUtil {
    private fun toast(text: String?, duration: Int = Toast.LENGTH_SHORT) {
        val context = LitePalApplication.getContext() ?: return
        if (text.isNullOrEmpty()) return
        Toast.makeText(context, text, duration).show()
    }

    @JvmStatic fun show(text: String?) = toast(text)
    @JvmStatic fun d(text: String?) = toast(text)
    @JvmStatic fun showToast(text: String?) = toast(text)
    @JvmStatic fun showShort(text: String?) = toast(text)
    @JvmStatic fun showLong(text: String?) = toast(text, Toast.LENGTH_LONG)
    @JvmStatic fun showMessage(text: String?) = toast(text)
    @JvmStatic fun showMsgToast(text: String?) = toast(text)
    @JvmStatic fun showError(text: String?) = toast(text)
    @JvmStatic fun showErrorToast(text: String?) = toast(text)
    @JvmStatic fun showDenied(text: String?) = toast(text)
    @JvmStatic fun showHint(text: String?) = toast(text)
    @JvmStatic fun showInfo(text: String?) = toast(text)
    @JvmStatic fun showNotice(text: String?) = toast(text)
    @JvmStatic fun showSuccess(text: String?) = toast(text)
    @JvmStatic fun showTip(text: String?) = toast(text)
    @JvmStatic fun showWarning(text: String?) = toast(text)

    /** The toast with the app's own look: the text (a Toast over the given context). */
    @JvmStatic fun showSelfToast(context: Context?, text: String?, view: android.view.View?) {
        if (context != null && !text.isNullOrEmpty()) Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
