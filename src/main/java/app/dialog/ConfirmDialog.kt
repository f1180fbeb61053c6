/*
 * Builds and shows an XPopup confirm dialog from mutable text and result-code fields, then reports
 * the tapped button's code to dismissCallback. Each show variant writes only some fields before
 * calling show. Values from an earlier call on the same instance, or the defaults, fill in the
 * rest.
 */
package app.dialog

import android.content.Context
import app.common.StringUtils
import popup.XPopupHelper

class ConfirmDialog {
    var context: Context
    var title: String = "提示"
    var message: String = ""
    var leftText: String = ""
    var rightText: String = ""
    /**
     * As XPopup's asConfirm hands its confirm listener first: the confirm (right) button reports
     * leftResult, 1 by default, and the cancel (left) button rightResult, 0. No show method changes
     * rightResult.
     */
    var leftResult: Int = 1
    var rightResult: Int = 0


    /**
     * Null when built with the one-argument constructor; the safe calls in show then report no
     * code.
     */
    var dismissCallback: DismissCallback? = null

    constructor(context: Context, dismissCallback: DismissCallback) {
        this.context = context
        this.dismissCallback = dismissCallback
    }

    constructor(context:Context){
        this.context = context
    }

    fun showDownRight(textDown: String, textRight: String, leftResult:Int,cancelable:Boolean = false) {
        this.message = textDown
        this.rightText = textRight
        this.leftResult = leftResult
        show(cancelable)
    }
    /**显示，中间的左右
     * leftResult 点击左按钮 回调的结果
     */
    fun showDownLeftRight(textDown: String, textLeft:String, textRight:String, leftResult:Int,cancelable:Boolean = false) {
        this.message = textDown
        this.leftText = textLeft
        this.rightText = textRight
        this.leftResult = leftResult
        show(cancelable)
    }

    fun showAllTexts(textUp: String, textDown: String, textLeft:String, textRight:String, leftResult:Int,cancelable:Boolean = false) {
        this.title = textUp
        this.message = textDown
        this.leftText = textLeft
        this.rightText = textRight
        this.leftResult = leftResult
        show(cancelable)
    }

    /**
     * Leaves leftResult unchanged, so the confirm button reports 1 on a fresh instance, or else
     * the last value set by another show variant.
     */
    fun showUpDownRight(textUp: String, textDown: String, textRight:String,cancelable:Boolean = false) {
        this.title = textUp
        this.message = textDown
        this.rightText = textRight
        show(cancelable)
    }

    fun showDownRightSimple(textDown: String, textRight:String,cancelable:Boolean = false){
        message = textDown
        rightText = textRight
        show(cancelable)
    }
    /**
     * cancelable governs both outside-tap and back-press dismissal. The last asConfirm flag is
     * worked out from leftText at each show, so it follows whichever left text is current.
     */
    fun show(cancelable:Boolean) {

        XPopupHelper.Builder(context)
            .dismissOnTouchOutside(cancelable)
            .dismissOnBackPressed(cancelable)
            .asConfirm(title, message, leftText, rightText,
                {
                    dismissCallback?.onDismiss(leftResult)
                },
                {
                    dismissCallback?.onDismiss(rightResult)
                },
                StringUtils.isBlank(leftText)
            )
            .show()
    }
}
