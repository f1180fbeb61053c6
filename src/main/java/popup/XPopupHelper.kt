package popup

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.lxj.xpopup.interfaces.XPopupImageLoader

/**
 * The app's popups over XPopup: the loading popup of the base screens, the two-button confirm
 * popup, and the image viewers.
 */
class XPopupHelper {

    class Builder(context: Context) : XPopup.Builder(context) {
        private var title: CharSequence = ""
        private var pending: BasePopupView? = null

        override fun dismissOnTouchOutside(dismiss: Boolean): Builder = apply { super.dismissOnTouchOutside(dismiss) }

        override fun dismissOnBackPressed(dismiss: Boolean): Builder = apply { super.dismissOnBackPressed(dismiss) }

        override fun hasShadowBg(hasShadowBg: Boolean): Builder = apply { super.hasShadowBg(hasShadowBg) }

        override fun atView(view: View): Builder = apply { super.atView(view) }

        fun setIsDarkTheme(dark: Boolean) = apply { popupInfo.isDarkTheme = dark }

        /** The screens pass their isCanceledOnTouch: a touch outside the loading popup, or back, then closes it. */
        fun setIsClickThrough(clickThrough: Boolean) = apply {
            dismissOnTouchOutside(clickThrough)
            dismissOnBackPressed(clickThrough)
        }

        fun setAutoCloseAfterOperate(autoClose: Boolean) = this

        fun setTitle(title: CharSequence) = apply { this.title = title }

        /** Shows the loading popup with the title set before. */
        fun buildLoadingPopup(): BasePopupView = asLoading(title).show()

        fun asImageList(srcView: ImageView, position: Int, urls: List<Any>, listener: OnSrcViewUpdateListener?,
                        loader: XPopupImageLoader) = apply {
            pending = asImageViewer(srcView, position, urls, listener, loader)
        }

        fun asSingleImage(srcView: ImageView, url: Any, loader: XPopupImageLoader) = apply {
            pending = asImageViewer(srcView, url, loader)
        }

        fun setEnableDrag(enable: Boolean) = apply {
            enableDrag(enable)
            pending?.popupInfo?.enableDrag = enable
        }

        fun show(): BasePopupView = pending!!.show()

        /**
         * A centred popup with a title, a message and two buttons; each button closes it and calls
         * its action. The left (cancel) button is left out when hideCancel is true.
         */
        fun asConfirm(title: CharSequence?, content: CharSequence?, leftText: CharSequence?, rightText: CharSequence?,
                      onConfirm: () -> Unit, onCancel: () -> Unit, hideCancel: Boolean): BasePopupView {
            val popup = object : CenterPopupView(context) {}
            val box = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(48, 40, 48, 24)
            }
            if (!title.isNullOrEmpty()) box.addView(TextView(context).apply { text = title; textSize = 17f; setTextColor(Color.BLACK) })
            box.addView(TextView(context).apply { text = content; setTextColor(Color.DKGRAY); setPadding(0, 24, 0, 24) })
            val buttons = LinearLayout(context).apply { gravity = Gravity.END }
            fun button(text: CharSequence?, action: () -> Unit) = TextView(context).apply {
                this.text = text
                setTextColor(Color.rgb(232, 56, 13))
                setPadding(32, 16, 32, 16)
                setOnClickListener { popup.dismiss(); action() }
            }
            // As XPopup's asConfirm: the left button cancels, the right one confirms.
            if (!hideCancel) buttons.addView(button(leftText, onCancel))
            buttons.addView(button(rightText, onConfirm))
            box.addView(buttons)
            popup.addView(box)
            return asCustom(popup)
        }
    }
}
