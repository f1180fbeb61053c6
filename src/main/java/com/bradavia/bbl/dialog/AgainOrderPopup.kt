/*
 * Lets the user pick goods from a sheet shown in SheetDetailAct and resubmit them, either only to
 * the cart or on to payment. showPopup opens a bottom popup whose list, through
 * GoodsSelectAdapter, toggles the isSelected flag on the shared Goods objects. The select-all row
 * and both buttons read those same flags. submitOrder turns the selected goods into JSON and posts
 * them to the shopping-cart URL. AddToCartCallback then refreshes the cart, may cancel the sheet,
 * and either offers to open the cart or checks a minimum amount before opening PayAct with the
 * same JSON.
 */
package com.bradavia.bbl.dialog

import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.goods.promo.GoodsItemBinder
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import compat.ResourceUtils
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.bbl.mvp.settlement.pay.PayAct
import toast.ToastUtil
import org.greenrobot.eventbus.EventBus
import popup.XPopupHelper
import org.json.JSONArray
import org.json.JSONObject
import ui.RecyclerLayouts
import adapter.QuickAdapter

/**
 * Holds two tint colors resolved once from the activity theme and shared by the popup header and
 * every list row.
 */
class AgainOrderPopup(val activity: SheetDetailAct) {

    /**
     * Tint for checked icons, resolved from the baseTheme attribute rather than from gray_bf.
     */
    val grayColor: Int
    /**
     * Tint for unchecked icons, resolved from the gray_bf attribute.
     */
    val baseColor: Int

    init {
        // resolveAttribute with resolveRefs set to true fills resourceId with the referenced color
        // resource, which ResourceUtils then turns into a color int.
        val typedValue = TypedValue()
        activity.theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        this@AgainOrderPopup.grayColor = ResourceUtils.getColor(activity,
            typedValue.resourceId
        )
        val typedValue1 = TypedValue()
        activity.theme.resolveAttribute(R.attr.gray_bf, typedValue1, true)
        this@AgainOrderPopup.baseColor = ResourceUtils.getColor(activity,
            typedValue1.resourceId
        )
    }

    /**
     * The list is passed by reference, so selection changes made in the popup stay on the caller's
     * Goods objects after it closes.
     */
    fun showPopup(goodsList: MutableList<Goods>) {

        XPopupHelper.Builder(activity).asCustom(
            MyBottomPopupView(goodsList)
        ).show()

    }

    inner class MyBottomPopupView(var goodsList: MutableList<Goods>) :
        com.lxj.xpopup.core.BottomPopupView(activity) {

        /**
         * Sets the sheet to 70% of the screen height, e.g. 2000 px gives 1400 px, truncated by
         * toInt.
         */
        override fun getPopupHeight(): Int {
            return (XPopupUtils.getScreenHeight(context) * .7f).toInt()
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_again_order
        }

        override fun onCreate() {

            // The initial header state mirrors the incoming flags; all() returns true for an empty
            // list, so an empty list shows the header as checked.
            val isSelectAllChoose = goodsList.all { it.isSelected }
            if (isSelectAllChoose) {
                findViewById<ImageView>(R.id.iv_selectAll).setImageResource(R.mipmap.check_on)
                findViewById<ImageView>(R.id.iv_selectAll).setColorFilter(grayColor)
            } else {
                findViewById<ImageView>(R.id.iv_selectAll).setImageResource(R.mipmap.check_off)
                findViewById<ImageView>(R.id.iv_selectAll).setColorFilter(baseColor)
            }

            // Uses a vertical layout with 5/5/0/0 item decoration on the goods list.
            RecyclerLayouts.setBaseVertical(activity, findViewById<RecyclerView>(R.id.rcv_goods))
            RecyclerLayouts.setItemDecoration(
                findViewById<RecyclerView>(R.id.rcv_goods), 5, 5, 0, 0
            )

            // The adapter gets both the outer instance and the popup instance, so rows can reach
            // the tint colors and update the select-all icon here.
            val b2 = GoodsSelectAdapter(this@AgainOrderPopup, this, goodsList)
            findViewById<RecyclerView>(R.id.rcv_goods).adapter = b2

            // The header toggles between all and none: if every item is selected it clears them
            // all, otherwise, even with only one unselected, it selects them all.
            findViewById<LinearLayout>(R.id.ll_selectAll).setOnClickListener {

                val isSelectAllChoose = goodsList.all { it.isSelected }
                if (isSelectAllChoose) {
                    findViewById<ImageView>(R.id.iv_selectAll).setImageResource(R.mipmap.check_off)
                    findViewById<ImageView>(R.id.iv_selectAll).setColorFilter(baseColor)
                    goodsList.forEach { it.isSelected = false }
                } else {
                    findViewById<ImageView>(R.id.iv_selectAll).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_selectAll).setColorFilter(grayColor)
                    goodsList.forEach { it.isSelected = true }
                }
                // Rows draw their check icon from isSelected in convert, so a full rebind is
                // needed after the bulk change.
                b2.notifyDataSetChanged()

            }

            // Both buttons refuse to submit when nothing is selected, so a submit started here
            // never posts an empty items array.
            findViewById<TextView>(R.id.tv_addCart).setOnClickListener {
                if (goodsList.any { it.isSelected })
                    submitOrder(0)
                else
                    ToastUtil.showWarning("请选择商品")
            }

            findViewById<TextView>(R.id.tv_pay).setOnClickListener {
                if (goodsList.any { it.isSelected })
                    submitOrder(1)
                else
                    ToastUtil.showWarning("请选择商品")
            }

        }

        // mode 0: only add to the cart; mode 1: add to the cart and go on to payment
        fun submitOrder(mode: Int) {

            // Common request params from SupplierUrls, with the selected items added as a JSON
            // string under "items".
            val params = SupplierUrls.getCommonParams()
            // The loading indicator stays up until one of the three callback branches hides it.
            activity.bShowLoading("请稍后...")

            // The JSON is built once and handed to the callback, so the payment screen receives
            // exactly what was posted.
            val cartItems = getCartItems()
            params.put("items",cartItems)

            ApiClient.request(
                activity, SupplierUrls.getShoppingCartInfoUrl(),
                params, AddToCartCallback(
                    this@AgainOrderPopup,
                    mode, this@MyBottomPopupView,
                    cartItems
                )
            )

        }

        /**
         * Handles the add-to-cart response and keeps the mode and the posted JSON, because the
         * follow-up depends on both.
         */
        inner class AddToCartCallback(
            val popup: AgainOrderPopup,
            val mode: Int,
            val popupView: MyBottomPopupView,
            val cartItems: String
        ) :
            ApiObserver() {

            /**
             * A transport failure and a business error both just report the message and hide
             * loading; the cart is not refreshed and the popup stays open.
             */
            override fun onFailed(errorCode: Int, errorMsg: String) {
                ToastUtil.showError(errorMsg)
                popup.activity.bHideLoading()
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showInfo(baseBean.msg)
                popup.activity.bHideLoading()

            }

            override fun onSucceed(baseBean: BaseBean) {
                popup.activity.bHideLoading()
                // Runs only for a sheet whose sheetSource and approveFlag equal these literals;
                // sheet must be non-null here or !! throws.
                if (popup.activity.sheet!!.sheetSource == "yewuyuan" && popup.activity.sheet!!.approveFlag == "0") {
                    popup.activity.cancelOrder()
                }

                // The response data is imported into the local goods store before "refresh_cart"
                // is posted, so subscribers see the new contents.
                GoodsUtil.importGoods(baseBean.data)
                EventBus.getDefault().post("refresh_cart")

                if (mode == 0) {
                    val dialog = ConfirmDialog(
                        popup.activity, GoToCartOnAddListener(
                            popup
                        )
                    )
                    dialog.showDownLeftRight("已加入购物车，是否立即查看？", "再看看", "前往购物车", 1)
                } else {

                    // Sets the minimum order amount. Sheets whose number starts with "ZC" use
                    // their own minDeliveryMomey; other sheets use the normal common setting when
                    // stockType is "0", and the refrigeration setting otherwise.
                    val minAmt = when {
                        popup.activity.sheet!!.sheetNo.startsWith("ZC") ->
                            NumberFormatter.scaleDouble(popup.activity.sheet!!.minDeliveryMomey)
                        "0" == popup.activity.sheet!!.stockType -> NumberFormatter.scaleString(
                            AppState.commonSetting.normal
                        )
                        else -> NumberFormatter.scaleString(AppState.commonSetting.refrigeration)
                    }

                    // Totals the selected goods at validPrice, e.g. 2 × 15.5 plus 1 × 10 gives
                    // 41.0; with a minimum of 50 the blocking dialog is shown instead of payment.
                    val amt = popupView.goodsList.filter { it.isSelected }.sumOf { s -> s.yhQty * s.validPrice }

                    // The items are already in the cart at this point either way; only the jump to
                    // payment is blocked.
                    if (amt < minAmt) {
                        val dialog = ConfirmDialog(
                            popup.activity,
                            GoToCartOnMinAmountListener(popup)
                        )
                        dialog.showDownLeftRight(
                            "已加入购物车，商品总价未达到起送价¥${minAmt},不能下单",
                            "再看看",
                            "前往购物车",
                            1
                        )
                    } else {

                        ToastUtil.showSuccess("已同步加入购物车")

                        val b = Bundle()
                        b.putString("items", cartItems)
                        // Passes the selected goods' item numbers joined by commas.
                        b.putString("itemNos", popupView.getItemNos())
                        // "ZC" sheets are always sent with stock type "2"; other sheets pass their
                        // own stockType.
                        b.putString(
                            "stockType",
                            if (popup.activity.sheet!!.sheetNo.startsWith("ZC")) "2"
                            else popup.activity.sheet!!.stockType
                        )
                        // Takes sourceNo from the first entry of the whole list, selected or not;
                        // first() throws on an empty list, which the button checks rule out.
                        b.putString("sourceNo", popupView.goodsList.first().sourceNo)
                        popup.activity.openActivity(
                            PayAct::class.java, b
                        )
                    }

                }

            }

            /**
             * Opens MainAct and posts "to_cart" only when the dialog reports index 1; any other
             * index just closes the dialog.
             */
            inner class GoToCartOnMinAmountListener( private val popup: AgainOrderPopup ) : DismissCallback {
                override fun onDismiss( index: Int ) {
                    if ( 1 == index ) {
                        popup.activity.openActivity( MainAct::class.java )
                        EventBus.getDefault().post( "to_cart" )
                    }
                }

            }

            /**
             * Does the same as the minimum-amount listener, but is used after a plain add to cart.
             */
            inner class GoToCartOnAddListener( private val popup: AgainOrderPopup ) : DismissCallback {
                override fun onDismiss( index: Int ) {
                    if ( 1 == index ) {
                        popup.activity.openActivity( MainAct::class.java )
                        EventBus.getDefault().post("to_cart")
                    }
                }

            }

        }

        /**
         * Builds one JSON object per selected goods item; an item whose put throws is logged and
         * left out, while the rest are still sent.
         */
        private fun getCartItems(): String {

            var ja = JSONArray()

            for (goods in goodsList) {
                if (!goods.isSelected) continue
                try {
                    val o = JSONObject()
                    o.put("itemNo", goods.itemNo)
                    // yhQty is sent as the quantity; origPrice carries validPrice, while
                    // validPrice carries price.
                    o.put("realQty", goods.yhQty)
                    o.put("sourceNo", goods.sourceNo)
                    o.put("origPrice", goods.validPrice)
                    o.put("validPrice", goods.price)
                    // Each item gets the current time at the moment of building, formatted with
                    // DateUtils.dateTimePattern.
                    o.put("createDate",
                        DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.dateTimePattern
                        )
                    )
                    o.put("sourceType", goods.sourceType)
                    o.put("specType", "0")
                    // branchNo comes from the session's admin, not from the goods.
                    o.put("branchNo", AppState.admin.branchNo)
                    ja.put(o)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return ja.toString()

        }

        /**
         * Example: selected items "A1" and "B2" produce "A1,B2,", and the trailing comma is then
         * cut to give "A1,B2"; with nothing selected it returns "".
         */
        private fun getItemNos(): String {

            val sb = StringBuffer()
            for (goods in goodsList) {
                if (goods.isSelected) {
                    sb.append("${goods.itemNo},")
                }
            }

            return if (!StringUtils.isBlank(sb.toString())) {
                sb.toString().substring(0, sb.toString().length - 1)
            } else ""

        }

    }

    /**
     * It is nested rather than inner, so the outer popup and view are passed in to read the tint
     * colors and reach the header icon.
     */
    class GoodsSelectAdapter(val popup: AgainOrderPopup,val popupView: MyBottomPopupView, mDatas: MutableList<Goods>) :
        QuickAdapter<Goods, BaseViewHolder>(
            R.layout.item_mine_sheet_goods, mDatas
        ) {

        /**
         * Binds one goods row; the gift, message and quantity-difference sections are always
         * hidden in this popup.
         */
        override fun convert( helper: BaseViewHolder, item: Goods) {

            GoodsItemBinder.loadGoodsPicture(
                popup.activity,
                helper.getView(R.id.iv_pic), item
            )
            helper.setGone(R.id.tv_gift, true)
            helper.setText(R.id.tv_itemName, item.itemName)
            helper.setText(R.id.tv_itemSubNo, item.itemSubno)
            helper.setText(R.id.tv_itemNo, item.itemNo)
            helper.setText(R.id.tv_itemSize, item.itemSize)
            helper.setText(
                R.id.tv_itemPrice,
                NumberFormatter.formatDouble(item.validPrice)
            )
            // A measureFlag of "1" keeps the decimal quantity; any other value truncates toward
            // zero, e.g. 2.7 shows as 2.
            helper.setText(
                R.id.tv_yhQty,
                if (item.measureFlag == "1") item.yhQty.toString() else item.yhQty.toInt().toString()
            )
            // The row amount is validPrice × yhQty, the same product that is summed for the
            // minimum check.
            helper.setText(
                R.id.tv_yhAmt, NumberFormatter.formatDouble(
                    item.validPrice * item.yhQty
                )
            )
            helper.setGone(R.id.ll_doMsg, true)
            helper.setGone(R.id.ll_diffQty, true)

            // The memo row is shown only when the memo is not blank.
            if (StringUtils.isBlank(item.memo)) helper.setGone(R.id.ll_memo, true)
            else {
                helper.setGone(R.id.ll_memo, false)
                helper.setText(R.id.tv_memo, item.memo)
            }

            val iv_select = helper.getView<ImageView>(R.id.iv_select)
            if (item.isSelected) {
                helper.setImageResource(R.id.iv_select, R.mipmap.check_on)
                iv_select.setColorFilter(popup.grayColor)
            } else {
                helper.setImageResource(R.id.iv_select, R.mipmap.check_off)
                iv_select.setColorFilter(popup.baseColor)
            }

            // A click flips the item's flag in place and repaints only this row's icon, without
            // calling notify, then recomputes the header.
            helper.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                item.isSelected = !item.isSelected
                if (item.isSelected) {
                    helper.setImageResource(R.id.iv_select, R.mipmap.check_on)
                    iv_select.setColorFilter(popup.grayColor)
                } else {
                    helper.setImageResource(R.id.iv_select, R.mipmap.check_off)
                    iv_select.setColorFilter(popup.baseColor)
                }
                // The header is checked only when every item is selected after this toggle.
                val isSelectAllChoose = popupView.goodsList.all { it.isSelected }
                if (isSelectAllChoose) {
                    popupView.findViewById<ImageView>(R.id.iv_selectAll).setImageResource(R.mipmap.check_on)
                    popupView.findViewById<ImageView>(R.id.iv_selectAll).setColorFilter(popup.grayColor)
                } else {
                    popupView.findViewById<ImageView>(R.id.iv_selectAll).setImageResource(R.mipmap.check_off)
                    popupView.findViewById<ImageView>(R.id.iv_selectAll).setColorFilter(popup.baseColor)
                }
            }

        }

    }
}
