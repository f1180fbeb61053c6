/*
 * Shows a bottom popup that lists cart goods groups, then checks the chosen group and opens the
 * payment screen. showOrderPopup wraps MyBottomPopupView in an XPopupHelper builder and shows it.
 * Its onCreate binds one row per GoodsGroup, and each bind recomputes the selected total, SKU
 * count and quantity from the goods flags. Each row's buttons call goToPay. goToPay checks
 * minimum-order amounts, builds a Bundle of the selected items and starts PayAct. Both the binding
 * and goToPay read AppState.commonSetting and write each goods' currentPrice through
 * PromotionHelper.calcPrice.
 */
package com.bradavia.bbl.dialog

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.Logger
import app.common.NumberFormatter
import app.goods.promo.PromotionHelper
import app.session.AppState
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.mvp.settlement.pay.PayAct
import toast.ToastUtil
import popup.XPopupHelper
import org.json.JSONArray
import org.json.JSONObject
import ui.RecyclerLayouts
import adapter.QuickAdapter

/**
 * The activity is the popup's context and the one that starts PayAct, so it must still be alive
 * when a row button is tapped.
 */
class CartOrderPopup(var activity: RxAppCompatActivity) {


    /**
     * 订单确认弹窗
     */
    fun showOrderPopup(
        goodsGroupList: List<GoodsGroup>,
        normalReplenishType: String = "",
        coldReplenishType: String = "",
        normalSheetNo: String = "",
        coldSheetNo: String = ""
    ) {
        // The two replenish types decide whether goodsType "0" or "1" rows show the replenish
        // button, and the two sheet numbers are passed to PayAct as "replenishSheet".
        val orderPopup =
            XPopupHelper.Builder(activity).asCustom(
                MyBottomPopupView(
                    goodsGroupList,
                    normalReplenishType,
                    coldReplenishType,
                    normalSheetNo,
                    coldSheetNo
                )
            )
        orderPopup.show()
    }

    /**
     * Inner so that layout setup, the adapter and goToPay can use the outer activity.
     */
    inner class MyBottomPopupView(
        var goodsGroupList: List<GoodsGroup>,
        var normalReplenishType: String,
        var coldReplenishType: String,
        var normalSheetNo: String,
        var coldSheetNo: String
    ) :
        BottomPopupView(activity) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_cart_order
        }

        override fun onCreate() {
            val rcvOrder = findViewById<RecyclerView>(R.id.rcv_order)
            RecyclerLayouts.setBaseVertical(activity, rcvOrder)
            RecyclerLayouts.setItemDecoration(findViewById<RecyclerView>(R.id.rcv_order), 7, 7, 0, 0)

            val orderAdapter = object : QuickAdapter<GoodsGroup, BaseViewHolder>(
                R.layout.popup_item_cart_order,
                goodsGroupList
            ) {
                // Runs on every bind, so totals and button visibility always come from the current
                // selection state of the group's goods.
                override fun convert(holder: BaseViewHolder, item: GoodsGroup) {
                    holder.setText(R.id.tv_souceName, item.sourceName)
                    // Only goodsType "0", "1" and "4" have their own icons; any other value, "2"
                    // included, gets the else icon.
                    when (item.goodsType) {
                        "0" -> holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_normal)
                        "1" -> holder.setImageResource(
                            R.id.iv_groupType,
                            R.mipmap.cart_refrigeration
                        )

                        "4" -> holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_presale)
                        else -> holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_rection)
                    }
                    // Only selected goods add to the total, each at price times count; for
                    // example, 3.5 x 2 plus 10 x 1 gives 17.0.
                    var itemTotalPrice = 0.0
                    item.goodsList.forEach {
                        // calcPrice's result is stored back on the goods object, so binding
                        // changes the model that goToPay later reads.
                        val cost = if (it.isSelected) {
                            // 计算当前价格
                            it.currentPrice = PromotionHelper.calcPrice(it)
                            val price =
                                if (it.currentPrice != it.price) it.currentPrice else it.price
                            (price * it.count)
                        } else {
                            0.0
                        }
                        itemTotalPrice += cost
                    }

                    // The rounded total is both shown and captured by the button listeners below,
                    // so the type "2" minimum check uses this same figure.
                    itemTotalPrice = NumberFormatter.scaleDouble(itemTotalPrice)

                    // Counts selected lines, not units; two selected goods with counts 5 and 3
                    // show 2 here.
                    val select = item.goodsList.count {
                        it.isSelected
                    }
                    holder.setText(R.id.tv_sku, select.toString())

                    // Units are summed as doubles and cut by toInt for display, so 1.5 plus 2
                    // shows "3".
                    var count = 0.0
                    item.goodsList.forEach {
                        count += if (it.isSelected) {
                            it.count
                        } else {
                            0.0
                        }
                    }
                    holder.setText(R.id.tv_count, count.toInt().toString())

                    holder.setText(R.id.tv_money, itemTotalPrice.toString())

                    // Hidden first because row views are reused, so a row never keeps a replenish
                    // button left visible by an earlier bind.
                    holder.setGone(R.id.tv_toReplenish, true)

                    when (item.goodsType) {
                        "0" -> {
                            if (normalReplenishType == "0") {
                                holder.setGone(R.id.tv_toReplenish, false)
                            }
                        }
                        "1" -> {
                            if (coldReplenishType == "0") {
                                holder.setGone(R.id.tv_toReplenish, false)
                            }
                        }
                        else -> { }
                    }

                    // Times are compared as numbers with the colons removed, so a setting written
                    // "08:30" becomes 830. Outside the window, both buttons are hidden and the
                    // window is shown instead. Equal start and end times skip the check, and a
                    // parse error is only logged.
                    try {
                        holder.setGone(R.id.ll_orderTime, true)
                        if (AppState.commonSetting.orderStartTime != AppState.commonSetting.orderEndTime) {
                            val now = DateUtils.formatMillis(
                                System.currentTimeMillis(),
                                DateUtils.timePattern
                            )?.replace(":", "")
                            val startTime =
                                AppState.commonSetting.orderStartTime.replace(":", "").toInt()
                            val endTime =
                                AppState.commonSetting.orderEndTime.replace(":", "").toInt()
                            val nowTime = now!!.toInt()
                            if ((nowTime) > endTime || nowTime < startTime) {
                                holder.setGone(R.id.tv_toReplenish, true)
                                holder.setGone(R.id.tv_toPay, true)
                                holder.setGone(R.id.ll_orderTime, false)
                                holder.setText(
                                    R.id.tv_orderStartTime,
                                    AppState.commonSetting.orderStartTime
                                )
                                holder.setText(R.id.tv_orderEndTime, AppState.commonSetting.orderEndTime)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Logger.info("判断下单时间错误")
                    }

                    // Listeners are set again on each bind and capture this row's group and
                    // rounded total.
                    holder.getView<TextView>(R.id.tv_toReplenish).setOnClickListener {
                        // 去补货
                        goToPay(item, itemTotalPrice, true)
                    }

                    holder.getView<TextView>(R.id.tv_toPay).setOnClickListener {
                        // 去付款
                        goToPay(item, itemTotalPrice, false)
                    }

                }

            }
            findViewById<RecyclerView>(R.id.rcv_order).adapter = orderAdapter

        }

        /**
         * Checks run in this order, and the first one that fails shows a toast and stops: a
         * selected item with a positive count, the type "2" group minimum, then the normal and
         * cold minimums. The normal and cold checks are skipped when replenishing.
         */
        fun goToPay(group: GoodsGroup, itemTotalPrice: Double, isReplenish: Boolean) {
            // At least one selected item with a count above zero is required before any minimum check.
            if (!group.goodsList.any { it.isSelected && it.count > 0 }) {
                ToastUtil.show("请选商品")
                return
            }

            // 类型2要判断起送标准
            if (group.goodsType == "2" && itemTotalPrice < group.startMoney) {
                // The shortfall shown is the start money minus the row total; start money 30 with
                // total 25.5 shows 4.5.
                ToastUtil.show("您本次购物还差${NumberFormatter.formatDouble(group.startMoney - itemTotalPrice)}元满足起送")
                return
            }

            //判断常温订单 是否满足起送
            if (!isReplenish && ((group.goodsType == "0") || group.goodsType == "1")) {
                // These minimum sums use each goods' price, not the promotion currentPrice used
                // for the row total.
                val normalGoodsList: List<Goods> =
                    group.goodsList.filter({ it.stockType == "0" && it.isSelected && it.count > 0 })
                if (!CollectionUtils.isListEmpty(normalGoodsList)) {
                    var money = 0.0
                    normalGoodsList.forEach {
                        val price = it.price
                        // Each line is rounded before it is added, and the sum is rounded again
                        // below.
                        money += NumberFormatter.scaleDouble((price * it.count))
                    }

                    money = NumberFormatter.scaleDouble(money)
                    // The threshold comes as a string in common settings. For example, a threshold
                    // of 50 against selected normal goods of 12 x 3 = 36 shows a shortfall of 14.
                    val normal = NumberFormatter.scaleString(AppState.commonSetting.normal)
                    if (money < normal) {
                        ToastUtil.show("您本次购物常温商品还差${NumberFormatter.formatDouble((normal - money))}元满足起送")
                        return
                    }
                }

                //判断低温订单 是否满足起送
                val frigidwaterGoodsList: List<Goods> =
                    group.goodsList.filter({ it.stockType != "0" && it.isSelected && it.count > 0 })
                // Goods with any stockType other than "0" are checked against the refrigeration
                // threshold.
                if (!CollectionUtils.isListEmpty(frigidwaterGoodsList)) {
                    var money = 0.0
                    frigidwaterGoodsList.forEach {
                        val price = it.price
                        money += NumberFormatter.scaleDouble((price * it.count))
                    }
                    money = NumberFormatter.scaleDouble(money)
                    val refrigeration =
                        NumberFormatter.scaleString(AppState.commonSetting.refrigeration)
                    if (money < refrigeration) {
                        ToastUtil.show("您本次购物低温商品还差${NumberFormatter.formatDouble((refrigeration - money))}元满足起送")
                        return
                    }
                }
            }

            // itemNos gets every selected item with a positive count, but the JSON array only gets
            // those whose isChange is set.
            val array = JSONArray()
            val sbItemNos = StringBuffer()
            group.goodsList.forEach {
                if (it.isSelected && it.count > 0) {
                    sbItemNos.append(it.itemNo + ",")
                    if (it.isChange) {
                        // A failure while building one entry is printed and leaves only that item
                        // out of the array.
                        try {
                            val jo = JSONObject()
                            jo.put("itemNo", it.itemNo)
                            jo.put("realQty", it.count)
                            jo.put("sourceNo", it.sourceNo)
                            jo.put("origPrice", it.origPrice)
                            // 重新计算当前价格
                            it.currentPrice = PromotionHelper.calcPrice(it)
                            if (it.currentPrice != it.price) {
                                jo.put("validPrice", it.currentPrice)
                            } else {
                                jo.put("validPrice", it.price)
                            }
                            jo.put("sourceType", it.sourceType)
                            jo.put("sourceType", it.sourceType)
                            jo.put("createDate", it.createDate)
                            // The branch number comes from the logged-in admin, not from the
                            // goods.
                            jo.put("branchNo", AppState.admin.branchNo)
                            jo.put("parentItemNo", it.parentItemNo)
                            array.put(jo)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                }
            }
            val bundle = Bundle()
            bundle.putString("items", array.toString())
            // Drops the trailing comma, so "A1,B2," becomes "A1,B2". The first check in goToPay
            // ensures at least one number was appended, so the length is never zero here.
            bundle.putString("itemNos", sbItemNos.toString().substring(0, (sbItemNos.toString()).length - 1))
            bundle.putString("stockType", group.goodsType)
            // Uses the first goods in the group whether or not it is selected. The list is
            // non-empty because the first check found a match.
            bundle.putString("sourceNo", group.goodsList.get(0).sourceNo)
            // The flag is inverted: "0" means replenish, "1" means a normal payment.
            bundle.putString("couldReplenishment", if (isReplenish) "0" else "1")

            // Only goodsType "0" and "1" add a replenishSheet key; other types send none.
            if ("0" == group.goodsType) {
                bundle.putString("replenishSheet", normalSheetNo)
            } else if ("1" == group.goodsType) {
                bundle.putString("replenishSheet", coldSheetNo)
            }

            // PayAct reads everything from the single "bundle" extra, and the popup closes once
            // the activity is started.
            val i = Intent(activity, PayAct::class.java)
            i.putExtra("bundle", bundle)
            activity.startActivity(i)
            dismiss()
        }


        // 最大高度为Window的70%
        override fun getMaxHeight(): Int {
            return (XPopupUtils.getAppHeight(context) * .7f).toInt()
        }
    }

}
