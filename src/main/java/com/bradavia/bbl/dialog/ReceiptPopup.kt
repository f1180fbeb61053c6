/*
 * Shows a centered form for entering or editing a taxpayer name and number. The caller passes a
 * type and optional current values, which the form prefills. On save, the form reports the trimmed
 * text with the same type to the ReceiptListener given to the constructor, then closes.
 */
package com.bradavia.bbl.dialog

import android.widget.EditText
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import popup.XPopupHelper

/**
 * One listener serves every dialog this instance opens, so it tells entries apart only by the type
 * it gets back.
 */
class ReceiptPopup(val activity : RxAppCompatActivity, val listener : ReceiptListener) {

    interface ReceiptListener {
        fun onSave(type : Int, taxpayerName: String, taxpayerCode: String)
    }

    /**
     * The defaults are empty strings, which leave both fields blank for a new entry.
     */
    fun showReceiptDialog(type : Int,taxpayer : String = "", taxNumber : String = "") {
        XPopupHelper.Builder(activity)
            .asCustom(MyCenterPopupView(type, taxpayer, taxNumber))
            .show()
    }

    /**
     * Type 0 selects the adding title and any other value selects the editing title. The value
     * itself is handed back unchanged in onSave.
     */
    inner class MyCenterPopupView(var type : Int,var taxpayer : String,var taxNumber : String) : CenterPopupView(activity){
        override fun getImplLayoutId(): Int {
            return R.layout.popup_receipt
        }

        override fun getPopupWidth(): Int {
            val maxWidth = popupInfo.maxWidth
            // A width of 0 from popupInfo.maxWidth falls back to 0.85 of XPopupUtils.getAppWidth(context).
            return if (maxWidth == 0) (XPopupUtils.getAppWidth(context) * 0.85f).toInt() else maxWidth
        }

        override fun onCreate() {
            //找到所有控件
            val tv_title = findViewById<TextView>(R.id.tv_title)
            val tv_save = findViewById<TextView>(R.id.tv_save)
            val et_taxpayer = findViewById<EditText>(R.id.et_taxpayer)
            val et_taxNumber = findViewById<EditText>(R.id.et_taxNumber)

            //设置标题
            tv_title.text = if (type == 0) "新增发票" else "修改发票"
            //设置数据
            et_taxpayer.setText(taxpayer)
            et_taxNumber.setText(taxNumber)
            //设置监听
            tv_save.setOnClickListener {
                // Both fields are trimmed before saving. onSave runs before dismiss(), and empty input
                // is passed on as is.
                listener.onSave(type, et_taxpayer.text.toString().trim(), et_taxNumber.text.toString().trim())
                dismiss()
            }

        }
    }
}
