/*
 * Lays out an app-update dialog as a centered popup that shows content text, with cancel and
 * update buttons and a title that dismisses on long press. MyCenterPopupView reads content and
 * autoUpdate in onCreate, so both must be assigned before the popup is created. Reading content
 * before it is set throws UninitializedPropertyAccessException. The popup is 80% of the app width,
 * and its height is capped at 60% of the app height.
 */
package com.bradavia.bbl.dialog

import android.view.View
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R

/**
 * app升级弹窗
 */
class UpdateAppPopup {

    inner class MyCenterPopupView protected constructor() : CenterPopupView(null) {

        lateinit var content: String

        var autoUpdate = false

        lateinit var owner: UpdateAppPopup

        override fun onCreate() {
            findViewById<TextView>(R.id.tv_content).text = content
            // With autoUpdate set, cancel is hidden, which leaves a long press on the title as the
            // other path to dismiss().
            if (autoUpdate) {
                findViewById<TextView>(R.id.tv_cancel).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tv_title).setOnLongClickListener { v: View ->
                onLongClickDismiss(v)
            }
            findViewById<TextView>(R.id.tv_cancel).setOnClickListener { v: View ->
                onCancelClick(v)
            }
            findViewById<TextView>(R.id.tv_update).setOnClickListener { v: View ->
                onUpdateClick(v)
            }
        }

        /**
         * Returning true marks the long press as consumed, so no ordinary click follows it.
         */
        private fun onLongClickDismiss(v: View): Boolean {
            dismiss()
            return true
        }

        private fun onCancelClick(v: View) {
            dismiss()
        }

        private fun onUpdateClick(v: View) {
            // no update action is wired up, so this click always fails
            throw NullPointerException()
        }

        /**
         * 80% of XPopupUtils.getAppWidth(context); for example, 1080 gives 864. The height below
         * caps at 60%, so 2000 gives 1200.
         */
        override fun getPopupWidth(): Int {
            return (XPopupUtils.getAppWidth(context) * 0.8f).toInt()
        }

        override fun getMaxHeight(): Int {
            return (XPopupUtils.getAppHeight(context) * 0.6f).toInt()
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_update_app
        }
    }
}
