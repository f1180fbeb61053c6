/*
 * Shows a centered text-input dialog and hands the trimmed text to an IInput callback when the
 * confirm button is tapped. show and showWithType each build a new MyCenterPopupView through
 * XPopupHelper and show it. The popup's inputType picks the keyboard, while the callback always
 * receives the outer inputType field instead.
 */
package com.bradavia.bbl.dialog

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import app.common.StringUtils
import popup.XPopupHelper

class InputPopup(
    val context: Context,
    val iInput: IInput
) {
    // 回调中一并返回的类型
    val inputType = 1

    /**
     * Same as showWithType with a single fixed line, so the edit box is one line tall.
     */
    fun show(hint: String, inputType: Int, content: String = "") {
        XPopupHelper.Builder(context)
            .asCustom(
                MyCenterPopupView(hint, inputType, content, 1)
            ).show()
    }

    /**
     * lines is applied as both min and max lines, so e.g. 3 gives a box exactly three lines high.
     */
    fun showWithType(hint: String, inputType: Int, content: String, maxLine: Int) {
        XPopupHelper.Builder(context)
            .asCustom(
                MyCenterPopupView(hint, inputType, content, maxLine)
            ).show()
    }

    /**
     * Its inputType parameter shadows the outer field: here 1 means digits only, 2 means decimal
     * numbers, and any other value keeps the layout's own input type.
     */
    inner class MyCenterPopupView(
        var hint: String,
        var inputType: Int,
        var content: String,
        var lines: Int,
    ) : CenterPopupView(this@InputPopup.context) {

        override fun getPopupWidth() :Int {
            // A maxWidth of 0 means no width was configured, so the popup falls back to 80% of the
            // app width, e.g. 1080 px gives 864 px.
            val maxWidth = popupInfo.maxWidth
            return if (maxWidth == 0) (XPopupUtils.getAppWidth(context) * 0.8f).toInt() else maxWidth
        }

        override fun getImplLayoutId() = R.layout.popup_input

        override fun onCreate() {
            val tvHint   = findViewById<TextView>(R.id.tv_hint)
            val etText   = findViewById<EditText>(R.id.et_text)
            val tvCancel = findViewById<TextView>(R.id.tv_cancel)
            val tvSure   = findViewById<TextView>(R.id.tv_sure)

            tvHint.text = hint
            // Blank prefilled content clears the box; otherwise the cursor goes to the end of the
            // text so typing appends.
            if (StringUtils.isBlank(content)) {
                etText.setText("")
            }else {
                etText.setText(content)
                etText.setSelection(content.length)
            }
            etText.maxLines = lines
            etText.minLines = lines

            when (inputType) {
                1 -> {
                    etText.inputType = InputType.TYPE_CLASS_NUMBER
                }
                2 -> {
                    etText.inputType = InputType.TYPE_CLASS_NUMBER or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
            }

            tvCancel.setOnClickListener {
                dismiss()
            }
            tvSure.setOnClickListener {
                iInput.onInput(etText.text.toString().trim { it <= ' ' }, this@InputPopup.inputType)
                dismiss()
            }
        }
    }

    fun interface IInput {
        fun onInput(text: String, inputType: Int)
    }
}
