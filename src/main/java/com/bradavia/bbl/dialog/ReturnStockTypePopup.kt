/*
 * Shows a centered popup where the user picks a return stock type and a return sheet type, then
 * hands both codes to ReturnListAct.navigateToSheet. The two choices are local strings in onCreate
 * that the radio-group listeners write and the confirm handler reads. Client numbers 16 and 36
 * change which options appear before the listeners are attached. Confirm stays open with a toast
 * until both codes are non-blank.
 */
package com.bradavia.bbl.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.return_list.ReturnListAct
import app.net.SupplierUrls
import popup.XPopupHelper
import toast.ToastUtil
import app.common.StringUtils

class ReturnStockTypePopup(val activity: ReturnListAct) {

    fun show() {
        XPopupHelper.Builder(activity)
            .asCustom(
                MyCenterPopupView()
            )
            .show()
    }


    inner class MyCenterPopupView() : CenterPopupView(activity) {

        @SuppressLint("SetTextI18n")
        override fun onCreate() {
            var stockType = "" // 库存类型（0:普通库存，1:中转库，2:冻品库，3:生鲜库）
            var sheetType = "" // 单据类型（1:按商品汇总单 0:按单汇总单）

            // For client 16 only two stock options remain, relabelled; their ids still map to "0"
            // and "1" below.
            if (SupplierUrls.getClientNo() == 16) {
                findViewById<RadioButton>(R.id.rb_normal).text = "统配"
                findViewById<RadioButton>(R.id.rb_coldStorage).text = "中转"
                findViewById<RadioButton>(R.id.rb_freezing).visibility = View.GONE
                findViewById<RadioButton>(R.id.rb_fresh).visibility = View.GONE
            }

            // Client 36 hides the sheet-type choice and presets "0", so confirm then only needs a
            // stock type.
            if (SupplierUrls.getClientNo() == 36) {
                findViewById<TextView>(R.id.tvReturnType).visibility = View.GONE
                findViewById<RadioGroup>(R.id.rg_sheetType).visibility = View.GONE
                sheetType = "0"
            }


            // Each checked id maps to its code, for example rb_freezing sets "2"; an unknown id
            // keeps the previous value.
            findViewById<RadioGroup>(R.id.rg_stocType).setOnCheckedChangeListener { group, checkedId ->
                stockType = when (checkedId) {
                    R.id.rb_normal -> {
                        "0"
                    }
                    R.id.rb_coldStorage -> {
                        "1"
                    }
                    R.id.rb_freezing -> {
                        "2"
                    }
                    R.id.rb_fresh -> {
                        "3"
                    }
                    else -> stockType
                }
            }

            findViewById<RadioGroup>(R.id.rg_sheetType).setOnCheckedChangeListener { group, checkedId ->
                sheetType = when (checkedId) {
                    R.id.rb_byGoods -> {
                        "1"
                    }
                    R.id.rb_bySheet -> {
                        "0"
                    }
                    else -> sheetType
                }
            }

            // Empty strings from the start fail these checks, so nothing is sent until the user
            // picks. On success, navigation happens before the popup is dismissed.
            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                if (StringUtils.isBlank(stockType)) {
                    ToastUtil.show("请选择退货库存类型")
                    return@setOnClickListener
                }
                if (StringUtils.isBlank(sheetType)) {
                    ToastUtil.show("请选择退货单类型")
                    return@setOnClickListener
                }
                activity.navigateToSheet(stockType, sheetType)
                dismiss()
            }
        }

        override fun getPopupWidth(): Int {
            // Width is 80% of the app width, for example 1080 px gives 864.
            val width = (XPopupUtils.getAppWidth(context) * 0.8f).toInt()
            return width
        }


        override fun getImplLayoutId(): Int {
            return R.layout.pupup_return_stock_type
        }
    }


}
