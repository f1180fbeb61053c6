/*
 * Shows a centered coupon chooser that the user cannot cancel; showCouponList builds it through
 * XPopupHelper, and the inner MyCenterPopupView fills a list with the given coupons. Each row
 * shows the amounts, the end date, a type label picked from filterType and a use button. Picking
 * an unchecked coupon clears isChecked on every coupon in the list, marks the chosen one, closes
 * the popup and calls ISelectFinish. The caller therefore reads the choice back from the shared
 * Coupon objects. The underlined instructions link opens a ConfirmDialog with the coupon's own
 * text, or with a message built from filterDatas.
 */
package com.bradavia.bbl.dialog

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Coupon
import app.dialog.ConfirmDialog
import app.dialog.ISelectFinish
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import popup.XPopupHelper
import org.json.JSONArray
import org.json.JSONObject
import ui.RecyclerLayouts
import adapter.QuickAdapter

class CouponPopup(val activity: RxAppCompatActivity, val iSelectFinish: ISelectFinish) {
    /**
     * Back press and outside touch are turned off, so the popup only goes away through the
     * handlers that call dismiss().
     */
    fun showCouponList(couponList:List<Coupon>): BasePopupView {
        val popupView= XPopupHelper.Builder(activity)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asCustom(MyCenterPopupView(couponList))
            .show()
        return popupView
    }
    /**
     * It is declared inner so that it can reach the outer activity for layout and dialogs.
     */
    inner class MyCenterPopupView(var couponList:List<Coupon>): CenterPopupView(activity) {
        override fun onCreate() {
            val titleView = findViewById<TextView>(R.id.tv_title)
            val closeView = findViewById<ImageView>(R.id.iv_close)
            val recyclerView = findViewById<RecyclerView>(R.id.rcv)
            titleView.text = "选择优惠券"
            closeView.setOnClickListener {
                dismiss()
            }
            RecyclerLayouts.setBaseVertical(this@CouponPopup.activity,recyclerView)
            RecyclerLayouts.setItemDecoration(recyclerView,10,10,0,0)
            recyclerView.adapter = object : QuickAdapter<Coupon, BaseViewHolder>(
                R.layout.popup_item_coupon,
                couponList
            ) {
                override fun convert(holder: BaseViewHolder, item: Coupon) {
                    holder.setText(R.id.tv_subAmt, item.subAmt.toInt().toString())
                    holder.setText(R.id.tv_limitAmt, NumberFormatter.formatDouble(item.limitAmt))
                    holder.setText(R.id.tv_endDate, DateUtils.getDatePart(item.endDate))
                    // Only the exact string "0" hides the bundled marker; any other value, null
                    // included, shows it.
                    if ("0" == item.bundling) {
                        holder.setGone(R.id.tv_contain,true)
                    } else {
                        holder.setGone(R.id.tv_contain,false)
                    }
                    val textViewInstructions = holder.getView<TextView>(R.id.tv_instructions)
                    // Assigning flags replaces every paint flag with underline alone, so
                    // anti-aliasing has to be switched back on in the next line.
                    textViewInstructions.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                    textViewInstructions.paint.isAntiAlias = true
                    // A blank filterType and the codes "0", "1" and "2" each get their own label;
                    // any other code sets no text here.
                    if (StringUtils.isBlank(item.filterType)) {
                        holder.setText(R.id.tv_type, "全场券")
                    } else if ("0" == item.filterType) {
                        holder.setText(R.id.tv_type, "商品券")
                    } else if ("1" == item.filterType) {
                        holder.setText(R.id.tv_type, "类别券")
                    } else if ("2" == item.filterType) {
                        holder.setText(R.id.tv_type, "品牌券")
                    }
                    // The checked state picks the button's label and its gray or orange rounded
                    // background.
                    if (item.isChecked) {
                        holder.setText(R.id.tv_used, "当前使用")
                        holder.setBackgroundResource(R.id.tv_used, R.drawable.bg_gray_round_20)
                    } else {
                        holder.setText(R.id.tv_used, "立即使用")
                        holder.setBackgroundResource(R.id.tv_used, R.drawable.bg_orange_round_20)
                    }
                    // A tap on the coupon already in use does nothing. Otherwise the checked flags
                    // are updated before dismiss() and the callback, so the listener sees the new
                    // choice.
                    holder.getView<TextView>(R.id.tv_used).setOnClickListener{
                        if (!item.isChecked) {
                            for (coupon1 in couponList) {
                                coupon1.isChecked = false
                            }
                            item.isChecked = true
                            dismiss()
                            iSelectFinish.onSelectFinish()
                        }
                    }
                    textViewInstructions.setOnClickListener{
                        // The message stays empty when filterType is none of the handled cases.
                        var message = ""
                        if (StringUtils.isBlank(item.filterType)) {
                            message = if (StringUtils.isBlank(item.instructions)) "全场商品可用" else item.instructions
                        } else if ("0" == item.filterType) {
                            // Non-blank instructions always win. Otherwise a prefix is followed by
                            // the joined filter names.
                            message = if (StringUtils.isBlank(item.instructions)) "仅限以下商品可用:  " + getFilterNames(item) else item.instructions
                        } else if ("1" == item.filterType) {
                            message = if (StringUtils.isBlank(item.instructions)) "仅限以下类别商品可用:  " + getFilterNames(item) else item.instructions
                        } else if ("2" == item.filterType) {
                            message = if (StringUtils.isBlank(item.instructions)) "仅限以下品牌商品可用:  " + getFilterNames(item) else item.instructions
                        }
                        ConfirmDialog(this@CouponPopup.activity).showUpDownRight("使用说明", message, "我知道了")
                    }
                }
            }
        }
        fun getFilterNames(coupon: Coupon): String {
            return buildFilterNames(coupon)
        }
        /**
         * Parses filterDatas as a JSON array of objects and joins their filterName values with
         * "、". For example, [{"filterName":"A"},{"filterName":"B"}] gives "A、B". On any parse
         * error or missing key, the stack trace is printed and the names appended so far are
         * returned. An unparseable string gives "", and a second object without filterName gives
         * "A、".
         */
        fun buildFilterNames(coupon: Coupon): String {
            val buffer = StringBuffer("")
            try {
                val filterArray = JSONArray(coupon.filterDatas)
                for (i in 0 until filterArray.length()) {
                    val obj = filterArray.getJSONObject(i)
                    buffer.append(obj.getString("filterName"))
                    if (i != filterArray.length() - 1) {
                        buffer.append("、")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return buffer.toString()
        }

        /**
         * The maximum height is 70% of the app height and the maximum width is 90% of the app
         * width; for example, a 2000px-tall app allows 1400px.
         */
        override fun getMaxHeight(): Int = (XPopupUtils.getAppHeight(getContext()) * .7f).toInt()
        override fun getMaxWidth(): Int = (XPopupUtils.getAppWidth(getContext()) * .9f).toInt()
        override fun getPopupAnimator() = super.getPopupAnimator()

        /**
         * The popup size reports the same values as the maxima, so the size does not depend on how
         * many coupons are listed.
         */
        override fun getPopupHeight(): Int = (XPopupUtils.getAppHeight(getContext()) * .7f).toInt()
        override fun getPopupWidth(): Int = (XPopupUtils.getAppWidth(getContext()) * .9f).toInt()
        override fun getImplLayoutId(): Int = R.layout.popup_coupon_use
    }
}
