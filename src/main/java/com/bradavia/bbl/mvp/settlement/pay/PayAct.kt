/*
 * Runs the order settlement screen. It reads the cart selection from the launching intent and asks
 * PayPresenter to load stock, supplier, balance, coupon and promotion data, and the results come
 * back through the Callback methods this activity implements. onFinish and refreshGoodsList merge
 * the presenter's exchanged, gift and ordinary goods into one list. updateAmounts then derives the
 * goods total, discounts and payable amount, and re-runs refreshDeliveryViews so the delivery fee
 * follows the totals. submitOrder turns the user's shipping, coupon, invoice, memo and pay-type
 * choices into request parameters using the JSON builders, and onProgress sends the outcome to a
 * payment screen or a dialog.
 */
package com.bradavia.bbl.mvp.settlement.pay

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import androidx.core.content.ContextCompat
import org.greenrobot.eventbus.EventBus
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Coupon
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Receipt
import com.bradavia.bbl.dialog.CouponPopup
import com.bradavia.bbl.dialog.ExchangePopup
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.dialog.MJDetailPopup
import com.bradavia.bbl.dialog.PayPopup
import com.bradavia.bbl.dialog.SZBFGiftPopop
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.receipt.ReceiptAct
import com.bradavia.bbl.mvp.settlement.pay_scan.PayScanAct
import com.bradavia.bbl.wxapi.WXEntryActivity
import com.bradavia.bbl.wxapi.WXPayEntryActivity

import app.net.SupplierUrls

import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.dialog.ISelectFinish

import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionCache

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

import app.callback.Callback

import app.session.AppState
import app.session.StatusChecker


import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.SharedPrefs
import app.common.StringUtils

import ui.RecyclerLayouts

/**
 * Serves as both the view and its own Callback. The presenter's lists (goods, exchangeGoods,
 * giftGoods, coupons, promotionGoods, settlementLists, couponGoods) hold the source data, and the
 * activity keeps only derived lists, totals and user choices.
 */
class PayAct : BaseMvpActivity<Callback, PayPresenter>(), Callback {

    override fun getLayoutId() = R.layout.act_settlement_pay

    /**
     * The presenter is given this activity, which is how the overridden Callback methods below can
     * receive its results.
     */
    override fun createPresenter() = PayPresenter(this)

    // 配送方式
    private var shippingMode = 0
    /**
     * Pickup time text in DateUtils.minutePattern. initData sets it to the current minute only
     * when the shipping row stays visible, and the time picker replaces it in mode 1.
     */
    private var deliveryTime = ""
    /**
     * Theme colour from baseThemeResId, used for the chosen shipping option and for the picker's
     * submit button.
     */
    private var selectedColor = 0
    /**
     * Colour resolved from the theme attribute tvSSS, used for options not chosen and for the
     * picker's cancel button.
     */
    private var unselectedColor = 0

    //应付商品金额
    var goodsAmount = 0.0
        /**
         * Goods total before discounts, recomputed only in updateAmounts. refreshDeliveryViews and
         * submitOrder read it, so a fee derived from it is current only after updateAmounts has
         * run.
         */
        private set

    // 从入参获取
    lateinit var itemArray: String
    /**
     * These launch values are assigned in initData from the intent bundle. Reading any of them
     * before initData throws UninitializedPropertyAccessException.
     */
    lateinit var itemNos: String
    lateinit var recommendNos: String
    lateinit var stockType: String
    lateinit var sourceNo: String
    lateinit var couldReplenishment: String
    lateinit var replenishSheet: String

    /**
     * Every good of the order in display order: exchanged items, then gifts, then payable goods.
     * It also holds goods with an expireDate that the adapter does not show, and joinItemNos,
     * buildGoodsJson and the kind count all use this full list.
     */
    private val goodsList = arrayListOf<Goods>()
    /**
     * Created in initGoodsList, which initData calls before any presenter request, so a list
     * refresh triggered by loaded data finds the adapter ready.
     */
    lateinit var adapter: BaseQuickAdapter<Goods, BaseViewHolder>
    /**
     * Gifts from presenter.giftGoods plus those of every chosen settlement entry. It is rebuilt on
     * each refreshGoodsList and summed for the gift totals in updateAmounts.
     */
    private val giftList = arrayListOf<Goods>()

    // 可用优惠券
    var coupon: Coupon? = null

    // 可用发票
    private var receipt: Receipt? = null

    /**
     * Promotion reduction set in onFinish as the scaled sum of bonousAmt over promotionGoods; it
     * is 0.0 when there are no promotions.
     */
    var mjDiscount = 0.0
        private set

    //配送费
    var transportFee = 0.0
        /**
         * Fee set by refreshDeliveryViews for modes 0 and 3. submitOrder sends it as transportFee
         * and adds it to the amount given to submitPayment.
         */
        private set

    // 支付方式
    var payType = 0

    /**
     * The setup order matters. Colours are resolved first because refreshDeliveryViews and the
     * picker use them. Launch values then come from the required "bundle" extra, and the !! throws
     * if it is absent. Listeners and the adapter are created before any presenter load, so
     * callbacks that arrive later can update the list.
     */
    override fun initData(bundle: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "结算"

        selectedColor = ContextCompat.getColor(activity2, baseThemeResId)
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.tvSSS, typedValue, true)
        unselectedColor = ContextCompat.getColor(activity2, typedValue.resourceId)

        // useDelivery defaults to StatusChecker.isLevelOneStatus() when nothing is stored. The
        // shipping row is hidden only when delivery is off and self pickup is not "1".
        val useDelivery = SharedPrefs.getInstance().getBooleanOr("useDelivery", StatusChecker.isLevelOneStatus())
        if (!useDelivery && AppState.commonSetting.openSelfPickup != "1") {
            findViewById<LinearLayout>(R.id.ll_deliveryType).visibility = View.GONE
        } else {
            deliveryTime = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.minutePattern)
        }

        // Any isInvoice value other than "1" hides the invoice row. receipt then stays null, so
        // submitOrder sends ticketType "1".
        if (AppState.commonSetting.isInvoice != "1") {
            findViewById<LinearLayout>(R.id.ll_receipt).visibility = View.GONE
        }

        // Missing keys fall back to these defaults. For example, no "stockType" gives "0" and
        // takes the stock-check path below, and couldReplenishment defaults to "1", which
        // submitOrder treats as a normal order.
        val bundle2 = intent.getBundleExtra("bundle")!!
        itemArray = bundle2.getString("items", "[]")
        itemNos = bundle2.getString("itemNos", "")
        recommendNos = bundle2.getString("recommendNos", "")
        stockType = bundle2.getString("stockType", "0")
        sourceNo = bundle2.getString("sourceNo", "")
        couldReplenishment = bundle2.getString("couldReplenishment", "1")
        replenishSheet = bundle2.getString("replenishSheet", "")

        bindClickListeners()
        initGoodsList()

        // Balance is requested with the recommended item numbers. submitOrder later reads
        // presenter.accountBalance to split mixed payments.
        presenter.loadAccountBalance(recommendNos)

        // Stock type "2" loads through the supplier in sourceNo, and every other type checks stock
        // first. The same "2" test picks transNo "ZC" in submitOrder and the source-based reload
        // in onCancel.
        if ("2" == stockType) {
            presenter.loadSupplierThenGoods(sourceNo, itemArray, itemNos, stockType)
        } else {
            presenter.checkStockThenLoad(itemArray, itemNos, stockType)
        }
    }

    /**
     * Runs when loading is finished. It hides the loading overlay and sets each discount section
     * from presenter data before rebuilding the list, because refreshGoodsList ends in
     * updateAmounts, which needs coupon and mjDiscount already set.
     */
    @SuppressLint("SetTextI18n")
    override fun onFinish() {
        findViewById<View>(R.id.ll_loading).visibility = View.GONE

        // 兑换
        if (CollectionUtils.isListEmpty(presenter.couponGoods)) {
            findViewById<LinearLayout>(R.id.ll_exchange).visibility = View.GONE
        }

        // 优惠券
        if (coupon == null) {
            if (CollectionUtils.isListEmpty(presenter.coupons)) {
                coupon = null
                findViewById<LinearLayout>(R.id.ll_coupon).visibility = View.GONE
            } else {
                coupon = presenter.coupons.first()
                coupon!!.isChecked = true
                findViewById<TextView>(R.id.tv_coupon).text =
                    "满" + coupon!!.limitAmt + "元优惠" + coupon!!.subAmt + "元"
            }
        }

        // 活动
        if (CollectionUtils.isListEmpty(presenter.promotionGoods)) {
            findViewById<LinearLayout>(R.id.ll_mjmq).visibility = View.GONE
            mjDiscount = 0.0
        } else {
            // Example: bonousAmt values 5.0 and 3.5 give mjDiscount 8.5 after
            // NumberFormatter.scaleDouble.
            mjDiscount = NumberFormatter.scaleDouble(
                presenter.promotionGoods.sumOf {
                    it.bonousAmt
                }
            )
            findViewById<TextView>(R.id.tv_mjmq).text = "已减" + mjDiscount + "元"
        }

        // 首赠
        if (CollectionUtils.isListEmpty(presenter.settlementLists)) {
            findViewById<LinearLayout>(R.id.ll_bfsz).visibility = View.GONE
        } else {
            // When settlement groups exist, the selection popup opens at once with true as the
            // second argument; the row's own click listener passes false instead. Closing the
            // popup rebuilds the list so the chosen gifts appear.
            SZBFGiftPopop(activity2, object : ISelectFinish {
                override fun onSelectFinish() {
                    refreshGoodsList()
                }
            }).createPopup(presenter.settlementLists, true)
        }

        // 刷新优惠券金额
        updateCouponAmount()

        refreshGoodsList()
    }

    /**
     * Rebuilds goodsList and giftList from the presenter's current data and hands the visible
     * subset to the adapter. Ordinary goods whose realQty does not exceed exchangeCount are left
     * out. For example, realQty 2 with exchangeCount 2 appears only through exchangeGoods.
     */
    fun refreshGoodsList() {
        goodsList.clear()
        giftList.clear()
        // 兑换
        goodsList.addAll(presenter.exchangeGoods)
        // 满赠
        giftList.addAll(presenter.giftGoods)
        // 首赠
        for (list in presenter.settlementLists) {
            // Only entries with isChoose set contribute their giftList, so deselecting one in the
            // popup removes its gifts on the next rebuild.
            for (g in list) {
                if (g.isChoose) {
                    giftList.addAll(g.giftList)
                }
            }
        }
        goodsList.addAll(giftList)
        goodsList.addAll(presenter.goods.filter { it.realQty > it.exchangeCount })

        // Only goods with a blank expireDate are displayed. The others stay in goodsList, are
        // still sent by buildGoodsJson with strongItem "1", and are counted in the kind total.
        val list = goodsList.filter { StringUtils.isBlank(it.expireDate) }

        adapter.setList(list)
        // Totals are recomputed here, after giftList is rebuilt, because updateAmounts sums
        // giftList.
        updateAmounts()
    }

    /**
     * Attaches every tap handler once, from initData. The handlers read presenter lists and fields
     * when tapped, not when attached, so they see whatever the latest load produced.
     */
    fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<LinearLayout>(R.id.ll_delivery).setOnClickListener {
            // Shipping modes are 0, 1 and 3. Each tap stores the mode, and refreshDeliveryViews
            // recolours the options and recomputes transportFee.
            shippingMode = 0
            refreshDeliveryViews()
        }
        findViewById<LinearLayout>(R.id.ll_selfRaising).setOnClickListener {
            shippingMode = 1
            refreshDeliveryViews()
        }
        findViewById<LinearLayout>(R.id.ll_logistics).setOnClickListener {
            shippingMode = 3
            refreshDeliveryViews()
        }

        findViewById<LinearLayout>(R.id.ll_deliveryDetail).setOnClickListener {
            // The detail row opens the picker only in mode 1. In modes 0 and 3 the same row shows
            // the fee, and taps on it do nothing.
            if (shippingMode != 1) return@setOnClickListener

            // The picker allows times from now up to one calendar month ahead.
            val endDate = Calendar.getInstance()
            endDate.add(Calendar.MONTH, 1)

            try {
                // The six flags show year, month, day, hour and minute but not seconds. This
                // matches the minute pattern used to format the chosen date into deliveryTime.
                TimePickerBuilder(activity2) { date, _ ->
                    val sdf = SimpleDateFormat(DateUtils.minutePattern)
                    deliveryTime = sdf.format(date)
                    findViewById<TextView>(R.id.tv_deliveryDetail).text = deliveryTime
                }
                    .setType(booleanArrayOf(true, true, true, true, true, false))
                    .setCancelText("取消")
                    .setSubmitText("确定")
                    .setSubmitColor(selectedColor)
                    .setCancelColor(unselectedColor)
                    .setTitleText("请选择提货时间")
                    .isCyclic(false)
                    .setOutSideCancelable(false)
                    .setTitleColor(Color.BLACK)
                    .setRangeDate(Calendar.getInstance(), endDate)
                    .setLabel("年", "月", "日", "时", "分", "秒")
                    .isCenterLabel(false)
                    .build()
                    .show()
            } catch (e: Exception) {
                // A failure while building or showing the picker is only printed, and deliveryTime
                // keeps its previous value.
                e.printStackTrace()
            }
        }

        // Opens ReceiptAct with type 1 and the current invoice id, or "" when there is none. Its
        // result returns to onActivityResult under request code DEFAULT_DELAY.
        findViewById<LinearLayout>(R.id.ll_receipt).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            bundle.putString("selectId", if (receipt == null) "" else receipt!!.id)

            openActivityResout(ReceiptAct::class.java, DEFAULT_DELAY, bundle)
        }

        findViewById<LinearLayout>(R.id.ll_exchange).setOnClickListener {
            // The popup receives presenter.couponGoods and presenter.exchangeGoods. On completion
            // this listener only calls presenter.computeExchangeCounts and does not rebuild the
            // list itself.
            ExchangePopup(activity2, object : ISelectFinish {
                override fun onSelectFinish() {
                    presenter.computeExchangeCounts()
                }
            }).showExchangePopup(presenter.couponGoods, presenter.exchangeGoods)
        }

        findViewById<LinearLayout>(R.id.ll_bfsz).setOnClickListener {
            // Reopens the settlement gift selection with false as the second argument. Closing it
            // rebuilds goodsList so changed choices reach the totals and the submitted goods.
            SZBFGiftPopop(activity2, object : ISelectFinish {
                override fun onSelectFinish() {
                    refreshGoodsList()
                }
            }).createPopup(presenter.settlementLists, false)

        }
        findViewById<LinearLayout>(R.id.ll_coupon).setOnClickListener {
            CouponPopup(activity2, object : ISelectFinish {
                @SuppressLint("SetTextI18n")
                override fun onSelectFinish() {
                    // After the popup closes, the coupon becomes the first entry of
                    // presenter.coupons marked isChecked. The label and totals are recomputed, and
                    // updateAmounts in turn refreshes the fee when delivery is enabled.
                    coupon = presenter.coupons.firstOrNull { it.isChecked }
                    findViewById<TextView>(R.id.tv_coupon).text =
                        "满" + coupon!!.limitAmt + "元优惠" + coupon!!.subAmt + "元"
                    updateCouponAmount()
                    updateAmounts()
                }
            }).showCouponList(presenter.coupons)
        }
        findViewById<LinearLayout>(R.id.ll_mjmq).setOnClickListener {
            // Shows promotion details for presenter.promotionGoods; this listener changes no
            // amounts.
            MJDetailPopup(activity2).show2(presenter.promotionGoods)
        }
        findViewById<TextView>(R.id.tv_settlement).setOnClickListener {
            // With self pickup enabled, the user first confirms the current shipping mode. Only
            // the dialog result which == 1 opens the payment popup, and any other dismissal leaves
            // the screen as it is. Without self pickup the payment popup opens directly.
            if (AppState.commonSetting.openSelfPickup == "1") {
                val deliveryText = when (shippingMode) {
                    3 -> "当前已选择三方物流"
                    1 -> "当前已选择自提"
                    else -> "当前已选择送货上门"
                }
                val d = ConfirmDialog(activity2, object : DismissCallback {
                    override fun onDismiss(which: Int) {
                        if (which == 1) PayPopup(this@PayAct).showPopup()
                    }
                })
                d.showAllTexts("确认配送方式", deliveryText, "重新选择", "确认下单", 1)
            } else {
                PayPopup(this).showPopup()
            }
        }
    }

    /**
     * Applies shippingMode to the three option views and then sets the detail row and
     * transportFee. Modes 0 and 3 charge a fee only when transportFeeChoice contains "1" or "2"
     * respectively and transportFeeType is not "0". Type "1" uses the configured fee as it is; any
     * other type multiplies it by the discounted goods total. Mode 1 shows the pickup time
     * instead.
     */
    @SuppressLint("SetTextI18n")
    fun refreshDeliveryViews() {
        findViewById<TextView>(R.id.tv_delivery).setTextColor(if (shippingMode == 0) selectedColor else unselectedColor)
        findViewById<TextView>(R.id.tv_selfRaising).setTextColor(if (shippingMode == 1) selectedColor else unselectedColor)
        findViewById<TextView>(R.id.tv_logistics).setTextColor(if (shippingMode == 3) selectedColor else unselectedColor)
        findViewById<LinearLayout>(R.id.ll_delivery)
            .setBackgroundResource(if (shippingMode == 0) R.drawable.bg_theme_line_5 else R.drawable.bg_gray9_line_5)
        findViewById<LinearLayout>(R.id.ll_selfRaising)
            .setBackgroundResource(if (shippingMode == 1) R.drawable.bg_theme_line_5 else R.drawable.bg_gray9_line_5)
        findViewById<LinearLayout>(R.id.ll_logistics)
            .setBackgroundResource(if (shippingMode == 3) R.drawable.bg_theme_line_5 else R.drawable.bg_gray9_line_5)
        val transportFeeChoice = AppState.commonSetting.transportFeeChoice
        val transportFeeType = AppState.commonSetting.transportFeeType

        when (shippingMode) {
            0 -> {
                // contains is a substring test on the setting text, so a value such as "1,2"
                // enables the fee for both mode 0 and mode 3.
                if (!transportFeeChoice.contains("1") || "0" == transportFeeType) {
                    transportFee = 0.0
                    findViewById<LinearLayout>(R.id.ll_deliveryDetail).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_deliveryDetail).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_deliveryType).text = "配送费"
                    // Proportional example: fee value 0.02 with goodsAmount 200.0, mjDiscount 10.0
                    // and a coupon subAmt of 5.0 gives 0.02 × 185.0 = 3.7 before scaleDouble.
                    val feeValue = AppState.admin.getTransportFee()
                    transportFee = if ("1" == transportFeeType) {
                        feeValue
                    } else {
                        // This local coupon shadows the field and holds only its subAmt, which is
                        // 0.0 when no coupon is held.
                        val coupon = coupon?.subAmt ?: 0.0
                        val x = goodsAmount - mjDiscount - coupon
                        NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(feeValue, x))
                    }
                    findViewById<TextView>(R.id.tv_deliveryDetail).text = "¥${transportFee}"
                }
            }

            1 -> {
                // Mode 1 reuses the detail row as the pickup time selector that bindClickListeners
                // opens on tap.
                findViewById<LinearLayout>(R.id.ll_deliveryDetail).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_deliveryType).text = "选择自提时间"
                findViewById<TextView>(R.id.tv_deliveryDetail).text = deliveryTime
            }

            3 -> {
                // Same rule as mode 0, but keyed on "2" in transportFeeChoice.
                if (!transportFeeChoice.contains("2") || "0" == transportFeeType) {
                    transportFee = 0.0
                    findViewById<LinearLayout>(R.id.ll_deliveryDetail).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_deliveryDetail).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_deliveryType).text = "配送费"
                    val feeValue = AppState.admin.getTransportFee()
                    transportFee = if ("1" == transportFeeType) {
                        feeValue
                    } else {
                        val coupon = coupon?.subAmt ?: 0.0
                        val x = goodsAmount - mjDiscount - coupon
                        NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(feeValue, x))
                    }
                    findViewById<TextView>(R.id.tv_deliveryDetail).text = "¥${transportFee}"
                }
            }
        }
    }

    /**
     * Builds the vertical list and its adapter, which labels rows by item.type. Types "1", "4" and
     * "5" show price and amount 0.0. Type "3" is priced on exchangeCount, type "2" on full
     * realQty, and every other type on realQty minus exchangeCount. Rows hold the same Goods
     * objects as goodsList, so a memo entered here is what buildGoodsJson sends.
     */
    fun initGoodsList() {
        val rv = findViewById<RecyclerView>(R.id.rcv_goods)
        RecyclerLayouts.setBaseVertical(activity2, rv)
        adapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_pay_goods, arrayListOf()) {
            override fun convert(holder: BaseViewHolder, item: Goods) {
                when (item.type) {
                    "1" -> {
                        holder.setGone(R.id.tv_imgTopRight, false)
                        holder.setText(R.id.tv_imgTopRight, "买赠")
                        holder.setText(R.id.tv_price, "0.0")
                        holder.setText(R.id.tv_amt, "0.0")
                    }
                    "2" -> {
                        holder.setGone(R.id.tv_imgTopRight, false)
                        holder.setText(R.id.tv_imgTopRight, "组合")
                        holder.setText(R.id.tv_price, item.price.toString())
                        // Combination rows use the full realQty, unlike the default branch, which
                        // subtracts exchangeCount.
                        holder.setText(R.id.tv_amt, NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.realQty, item.price)))
                    }
                    "3" -> {
                        holder.setGone(R.id.tv_imgTopRight, false)
                        holder.setText(R.id.tv_imgTopRight, "兑换")
                        holder.setText(R.id.tv_price, item.price.toString())
                        // Example: exchangeCount 3 at price 4.0 gives an amount of 12.0, formatted
                        // by NumberFormatter.formatDouble.
                        holder.setText(R.id.tv_amt, NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.exchangeCount, item.price)))
                    }
                    "4" -> {
                        holder.setGone(R.id.tv_imgTopRight, false)
                        holder.setText(R.id.tv_imgTopRight, "首赠")
                        holder.setText(R.id.tv_price, "0.0")
                        holder.setText(R.id.tv_amt, "0.0")
                    }
                    "5" -> {
                        holder.setGone(R.id.tv_imgTopRight, false)
                        holder.setText(R.id.tv_imgTopRight, "满赠")
                        holder.setText(R.id.tv_price, "0.0")
                        holder.setText(R.id.tv_amt, "0.0")
                    }
                    else -> {
                        // Every branch sets the tag visibility explicitly because recycled holders
                        // keep the previous row's state.
                        holder.setGone(R.id.tv_imgTopRight, true)
                        holder.setText(R.id.tv_price, item.price.toString())
                        // Example: realQty 5, exchangeCount 2 and price 3.5 give 3 × 3.5 = 10.5
                        // for the row amount.
                        holder.setText(
                            R.id.tv_amt,
                            NumberFormatter.formatDouble(
                                NumberFormatter.multiplyDouble(item.realQty - item.exchangeCount, item.price)
                            )
                        )
                    }
                }
                if (item.type == "3") {
                    // Items with measureFlag "1" keep decimals, and others are truncated by toInt,
                    // so 2.7 shows as 2.
                    val measureFlag = item.measureFlag == "1"
                    // value is typed Any (Double or Int), so toString prints a raw Double such as
                    // 2.0 rather than formatDouble output.
                    val value = if (measureFlag) item.exchangeCount else item.exchangeCount.toInt()
                    holder.setText(R.id.tv_qty, value.toString())
                } else {
                    val measureFlag = item.measureFlag == "1"
                    val value = item.realQty - item.exchangeCount
                    val qtyText = if (measureFlag) {
                        NumberFormatter.formatDouble(value)
                    } else {
                        value.toInt().toString()
                    }
                    holder.setText(R.id.tv_qty, qtyText)

                }
                holder.setText(R.id.tv_itemName, item.itemName)
                holder.setText(R.id.tv_itemNo, item.itemNo)
                holder.setText(R.id.tv_unit, if (StringUtils.isBlank(item.unit)) "" else "/" + item.unit)

                // giftType 为 0 时展示确认收货后获得
                if (item.giftType == "0") {
                    holder.setText(R.id.tv_itemSize, "(确认收货后获得)")
                    holder.setTextColor(R.id.tv_itemSize, ContextCompat.getColor(activity2, R.color.orange_f65900))
                } else {
                    // Both branches set the colour because holders are reused between rows with
                    // different giftType.
                    holder.setText(R.id.tv_itemSize, item.itemSize)
                    holder.setTextColor(R.id.tv_itemSize, ContextCompat.getColor(activity2, R.color.gray_6))
                }

                // 图片和标签加载
                val ivPic = holder.getView<ImageView>(R.id.iv_pic)
                GoodsItemBinder.loadGoodsPicture(context, ivPic, item)
                val tvEnReturn = holder.getView<TextView>(R.id.tv_enReturnGoods)
                GoodsItemBinder.hideReturnTag(tvEnReturn, item)
                val tvProhibit = holder.getView<TextView>(R.id.tv_isProhibit)
                GoodsItemBinder.bindProhibitTag(tvProhibit, item)

                val tvMemo = holder.getView<TextView>(R.id.tv_memo)
                // Assigning paint.flags replaces all flags, including anti-aliasing, so
                // isAntiAlias is turned back on next.
                tvMemo.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                tvMemo.paint.isAntiAlias = true
                tvMemo.text = item.memo

                // The popup writes the text to both the view and item.memo. Whitespace is removed
                // only when buildGoodsJson sends it.
                tvMemo.setOnClickListener { v: View? ->
                    InputPopup(context, object : InputPopup.IInput {
                        override fun onInput(value: String, type: Int) {
                            tvMemo.text = value
                            item.memo = value
                        }
                    }).show("请输入商品备注", 0, item.memo)
                }
            }
        }

        rv.adapter = adapter
    }

    //region  更新金额
    @SuppressLint("SetTextI18n")
    fun updateAmounts() {
        // Recomputes every total from presenter.goods, giftList and presenter.exchangeGoods, so
        // giftList must be current; refreshGoodsList calls this last. Each product of remaining
        // quantity and price is scaled before summing, and the sum is scaled again. For example, 3
        // left at 3.5 plus 2 at 10.0 gives 30.5.
        goodsAmount = NumberFormatter.scaleDouble(
            presenter.goods.sumOf {
                NumberFormatter.scaleDouble(
                    NumberFormatter.multiplyDouble(
                        it.realQty - it.exchangeCount,
                        it.price
                    )
                )
            }
        )
        val goodsQty = presenter.goods.sumOf { it.realQty - it.exchangeCount }
        // Gift value is displayed but never subtracted from the payable amount. Gift and exchange
        // quantities are joined with goodsQty only for the overall count.
        val giftQty = giftList.sumOf { it.realQty }
        val exchangeQty = presenter.exchangeGoods.sumOf { it.exchangeCount }

        findViewById<TextView>(R.id.tv_payGoodsQty).text = goodsQty.toInt().toString()
        findViewById<TextView>(R.id.tv_payGoodsAmt).text = "¥$goodsAmount"
        findViewById<TextView>(R.id.tv_giftGoodsQty).text = giftQty.toInt().toString()
        findViewById<TextView>(R.id.tv_giftGoodsAmt).text =
            "¥${NumberFormatter.formatDouble(giftList.sumOf { NumberFormatter.multiplyDouble(it.realQty, it.price) })}"
        findViewById<TextView>(R.id.tv_exchangeGoodsQty).text = exchangeQty.toInt().toString()
        findViewById<TextView>(R.id.tv_exchangeGoodsAmt).text =
            "¥${NumberFormatter.formatDouble(presenter.exchangeGoods.sumOf { NumberFormatter.multiplyDouble(it.exchangeCount, it.price) })}"

        // The payable figure excludes transportFee and poundage, which submitOrder adds later.
        // Example: 100.0 − 10.0 − 20.0 = 70.0, while 20.0 − 10.0 − 20.0 = −10.0 is clamped to 0.0.
        var finalMoney = goodsAmount - mjDiscount
        if (coupon != null) {
            finalMoney -= coupon!!.subAmt
        }
        if (finalMoney < 0) finalMoney = 0.0
        findViewById<TextView>(R.id.tv_payMoney).text = NumberFormatter.formatDouble(finalMoney)

        // The kind count is the size of goodsList, so rows hidden because of an expireDate are
        // counted too.
        val kindCount = goodsList.size
        findViewById<TextView>(R.id.tv_goodsKind).text = kindCount.toString()

        // Quantities are summed as Double and then truncated. For example, 2.5 + 1.0 + 0.0 shows
        // 3.
        val totalQty = (goodsQty + giftQty + exchangeQty).toInt()
        findViewById<TextView>(R.id.tv_goodsCount).text = totalQty.toString()

        // 同步刷新配送区金额/提示
        val deliveryTypeFetch = SharedPrefs.getInstance().getBooleanOr("useDelivery", StatusChecker.isLevelOneStatus())
        if (deliveryTypeFetch) refreshDeliveryViews()
    }
    //endregion

    //region  重写接口方法
    override fun hideLoading() {
        bHideLoading()
    }

    /**
     * The text goes to bShowLoading, so submitOrder uses this call to show its progress message.
     */
    override fun onError(msg: String) {
        bShowLoading(msg)
    }

    /**
     * Joins the itemNo of each entry in goodsList with commas. An itemNo starting with "Z" that
     * matches an entry in PromotionCache.bdGoods is preceded by that entry's child itemNos. For
     * example, Z01 with children A and B, followed by C, gives "A,B,Z01,C", and the final
     * substring drops the trailing comma.
     */
    fun joinItemNos(): String {
        val buf = StringBuffer()
        goodsList.forEachIndexed { _, g ->
            // 如果是组合品，追加组合明细
            if (g.itemNo.startsWith("Z")) {
                val findGoods = PromotionCache.bdGoods.firstOrNull { it.itemNo == g.itemNo }
                findGoods?.childGoodsList?.forEach { child ->
                    buf.append(child.itemNo + ",")
                }
            }
            buf.append(g.itemNo + ",")
        }
        return buf.substring(0, buf.length - 1)
    }

    /**
     * Builds mjData from promotions whose sheet number contains "MJ". It returns "" when there are
     * none, so submitOrder omits mjData. For pay types 6 and 16 with codPayMjFlag other than "1"
     * it returns "[]", which is non-empty and so is still sent.
     */
    fun buildMjJson(): String {
        val list = presenter.promotionGoods.filter { it.promotionSheetNo.contains("MJ") }
            .toMutableList()
        if (CollectionUtils.isListEmpty(list)) return ""
        val arr = JSONArray()
        // codPayMjFlag 不为 1 时，货到付款不上传满减活动
        val notEqualTo1 = AppState.commonSetting.codPayMjFlag != "1"
        if ((notEqualTo1)
            && (payType == 6 || payType == 16)
        ) {
            return arr.toString()
        }
        // An entry is kept unless the pay type is 1, 6 or 16 and its onlinePayFlag is "1". For
        // example, payType 2 keeps every entry, while payType 1 drops those with onlinePayFlag
        // "1".
        list.forEach { g ->
            if ((payType != 1 && payType != 6 && payType != 16)
                || g.onlinePayFlag != "1"
            ) {
                val map = JSONObject()
                map.put("sheetNo", g.promotionSheetNo)
                map.put("promotionId", g.promotionId)
                map.put("mjAmt", g.bonousAmt.toString())
                map.put("mjReachVal", g.reachVal.toString())
                map.put("orderAmt", g.orderAmt.toString())
                map.put("promotionItemNo", g.promotionItemNo)
                arr.put(map)
            }
        }
        return arr.toString()
    }

    /**
     * Builds mqData from promotions whose sheet number contains "MQ" and reuses codPayMjFlag for
     * the pay type 6/16 check. Unlike buildMjJson, that case returns "", so no mqData is sent at
     * all.
     */
    fun buildMqJson(): String {
        val notEqualTo1 = AppState.commonSetting.codPayMjFlag != "1"
        if ((notEqualTo1)
            && (payType == 6 || payType == 16)
        ) {
            return ""
        }
        val list = presenter.promotionGoods.filter { it.promotionSheetNo.contains("MQ") }
            .toMutableList()
        if (CollectionUtils.isListEmpty(list)) return ""
        val arr = JSONArray()
        list.forEach { g ->
            val map = JSONObject()
            map.put("sheetNo", g.promotionSheetNo)
            map.put("promotionId", g.promotionId)
            map.put("mjAmt", g.bonousAmt.toString())
            map.put("orderQty", g.orderQty.toString())
            map.put("promotionItemNo", g.promotionItemNo)
            arr.put(map)
        }
        return arr.toString()
    }

    /**
     * Clears the promotion, gift and settlement lists and reloads promotions. spCartType defaults
     * to StatusChecker.getStatusGroup(). Types 0 and 1 reload by sourceNo when stockType is "2"
     * and by stockType otherwise, and any other type reloads by both. The coupon field is kept, so
     * onFinish will not reselect it.
     */
    override fun onCancel() {
        presenter.promotionGoods.clear()
        presenter.giftGoods.clear()
        presenter.settlementLists.clear()

        val cartType = SharedPrefs.getInstance().getIntOr("spCartType", StatusChecker.getStatusGroup())
        if (cartType == 1 || cartType == 0) {
            if ("2" == stockType) {
                presenter.loadPromotionsBySource(sourceNo)
            } else {
                presenter.loadPromotionsByStock(stockType)
            }
        } else {
            presenter.loadPromotionsBySupplier(stockType, sourceNo)
        }
    }

    override fun onMessage(message: String) {
        // The dialog has a single button, and any dismissal closes the settlement screen.
        val d = ConfirmDialog(activity2, object : DismissCallback {
            override fun onDismiss(which: Int) {
                finish()
            }
        })
        d.showDownRightSimple(message, "返回购物车")
    }

    //endregion

    fun buildGoodsJson(): String {
        // Serialises goodsList into the order's data array. Type "3" goods match no branch and are
        // left out, since they travel in buildExchangeJson. A later put on the same key overwrites
        // an earlier one; for example, an SD promotion replaces the bdPromotionSheetNo set for a
        // combination.
        val arr = JSONArray()

        goodsList.forEach { g ->
            val map = JSONObject()
            map.put("itemNo", g.itemNo)
            map.put("memo", StringUtils.removeWhitespace(g.memo))
            // strongItem is "1" exactly for goods whose expireDate keeps them off the visible
            // list.
            map.put("strongItem", if (StringUtils.isBlank(g.expireDate)) "0" else "1")

            val type = g.type
            when {
                StringUtils.isBlank(type) || type == "0" || type == "2" -> {
                    map.put("isGift", "0")
                    // Example: realQty 5.0 and exchangeCount 2.0 send qty "3.0", because the
                    // Double difference is converted with toString.
                    map.put(
                        "qty",
                        (g.realQty - g.exchangeCount).toString()
                    )
                    map.put("price", g.price)

                    // itemType "0" marks combinations and BD promotions, "1" other priced goods,
                    // and "2" the gifts in the branches below.
                    if (g.type == "2") {
                        map.put("itemType", "0")
                        map.put("promotionSheetNo", g.bdPromotionSheetNo)
                    } else {
                        map.put("itemType", "1")
                    }

                    // 把当前活动号回传
                    if (!StringUtils.isBlank(g.currentPromotionNo)) {
                        // The prefix of currentPromotionNo decides which extra fields are added.
                        // FS uses its own key fsPromotionSheetNo, and a prefix not listed adds
                        // nothing.
                        when {
                            g.currentPromotionNo.startsWith("SD") || g.currentPromotionNo
                                .startsWith("RSD") -> {
                                map.put("oldPrice", g.origPrice.toString())
                                map.put("limitedQty", g.limitedQty.toString())
                                map.put("promotionSheetNo", g.currentPromotionNo)
                            }

                            g.currentPromotionNo.startsWith("BD") -> {
                                map.put("itemType", "0")
                                map.put("promotionSheetNo", g.currentPromotionNo)
                            }

                            g.currentPromotionNo.startsWith("FS") -> {
                                map.put("fsPromotionSheetNo", g.currentPromotionNo)
                                map.put("oldPrice", g.origPrice.toString())
                            }

                            g.currentPromotionNo.startsWith("ZK") -> {
                                map.put("promotionSheetNo", g.currentPromotionNo)
                                map.put("discount", g.discount.toString())
                            }

                            g.currentPromotionNo.startsWith("MS") -> {
                                map.put("promotionSheetNo", g.currentPromotionNo)
                                map.put("limitedQty", g.limitedQty.toString())
                                map.put("oldPrice", g.origPrice.toString())
                            }
                        }
                    }
                    arr.put(map)
                }

                type == "1" -> {
                    // Type "1" gifts carry their parent item and its quantity, with price "0".
                    map.put("id", g.id)
                    map.put("qty", g.realQty.toString())
                    map.put("preNo", g.parentItemNo)
                    map.put("promotionSheetNo", g.promotionSheetNo)
                    map.put("itemType", "2")
                    map.put("parentItemQty", g.parentItemQty)
                    map.put("isGift", "1")
                    map.put("price", "0")
                    arr.put(map)
                }

                type == "4" || type == "5" -> {
                    // codPayMzFlag 不为 1 时，货到付款不上传满赠、首赠
                    val notEqualTo1 = AppState.commonSetting.codPayMzFlag != "1"
                    // return@forEach skips only this gift, and the loop continues with the next
                    // good.
                    if ((notEqualTo1)
                        && (payType == 6 || payType == 16)
                    ) {
                        return@forEach
                    }

                    map.put("isGift", "1")
                    map.put("itemType", "2")
                    map.put("qty", g.realQty.toString())
                    map.put("groupNo", g.groupNo)
                    map.put("price", "0")
                    map.put("reachVal", g.reachVal.toString())
                    map.put("id", g.id)
                    map.put("giftType", g.giftType)

                    // A sheet number starting with "SZ" goes under szPromotionSheetNo, and any
                    // other under promotionSheetNo.
                    if (g.promotionSheetNo.startsWith("SZ")) {
                        map.put("szPromotionSheetNo", g.promotionSheetNo)
                    } else {
                        map.put("promotionSheetNo", g.promotionSheetNo)
                    }
                    arr.put(map)
                }
            }
        }

        return arr.toString()
    }

    /**
     * Serialises presenter.exchangeGoods with exchangeCount as qty. It returns "" rather than "[]"
     * when there are none, and submitOrder sends the result as orderMeetingData either way.
     */
    fun buildExchangeJson(): String {
        val arr = JSONArray()

        presenter.exchangeGoods.forEach { g ->
            val map = JSONObject()
            map.put("itemNo", g.itemNo)
            map.put("qty", g.exchangeCount.toString())
            map.put("price", g.price.toString())
            map.put("batchNo", g.batchNo)
            map.put("flowNo", g.flowNo)
            map.put("memo", g.memo)
            arr.put(map)
        }

        return if (arr.length() == 0) "" else arr.toString()
    }

    /**
     * Shows the total discount as coupon subAmt plus mjDiscount; for example, 20.0 + 8.5 is
     * formatted as 28.5. Without a coupon, mjDiscount is printed as a raw Double.
     */
    @SuppressLint("SetTextI18n")
    fun updateCouponAmount() {
        if (coupon != null) {
            findViewById<TextView>(R.id.tv_yhAmt).text =
                "¥${NumberFormatter.formatDouble(coupon!!.subAmt + mjDiscount)}"
        } else {
            findViewById<TextView>(R.id.tv_yhAmt).text = "¥$mjDiscount"
        }
    }

    /**
     * Builds the order request from the screen's state and passes it to presenter.submitPayment.
     * payAmt is the goods amount to pay, and poundage is sent only when it is positive. Touch
     * stays blocked and the loading text stays shown until onProgress releases them.
     */
    fun submitOrder(payAmt: Double, poundage: Double) {
        setTouchConsumed(true)
        onError("正在下单...")

        val params = SupplierUrls.getCommonParams()
        params["dbranchNo"] = AppState.admin.getDbBranchNo()
        params["deliveryType"] = shippingMode.toString()
        // 配送费用
        params["transportFee"] = transportFee.toString()
        params["stockType"] = stockType
        // transNo follows the same stockType "2" split as initData's loading path.
        params["transNo"] = if (stockType == "2") "ZC" else "YH"
        params["supcustNo"] = sourceNo

        params["memo"] =
            StringUtils.removeWhitespace(
                findViewById<EditText>(R.id.et_memo).text.toString()
            )

        // 应付商品金额
        params["shouldPayAmt"] = NumberFormatter.formatDouble(goodsAmount)
        // 需付商品金额
        params["realPayAmt"] = NumberFormatter.formatDouble(payAmt)
        // 传入全部商品的货号，用','隔开
        params["itemNos"] = joinItemNos()

        params["data"] = buildGoodsJson()
        params["orderMeetingData"] = buildExchangeJson()

        // ticketType is sent only when no invoice is selected.
        if (receipt == null) params["ticketType"] = "1"

        // couldReplenishment "0" marks a replenishment order and attaches replenishSheet. The
        // default "1" sends neither key.
        if ("0" == couldReplenishment) {
            params["isReplenishment"] = "1"
            params["replenishSheet"] = replenishSheet
        }

        if (poundage > 0.0) {
            params["poundage"] = poundage.toString()
        }

        val mjData = buildMjJson()
        if (mjData.isNotEmpty()) params["mjData"] = mjData

        val mqData = buildMqJson()
        if (mqData.isNotEmpty()) params["mqData"] = mqData

        // autoCoupons 不为 1 时，货到付款不传优惠券
        val codNotInvolveCoupon = ("1" != AppState.commonSetting.autoCoupons)
                && (payType == 6 || payType == 16)
        // Coupon fields are skipped only for pay types 6 and 16 when autoCoupons is not "1".
        // Otherwise they are always sent, as empty strings when no coupon is held.
        if (!codNotInvolveCoupon) {
            params["couponsNo"] = if (coupon != null) coupon!!.couponsNo else ""
            params["couponsAmt"] = coupon?.subAmt?.toString() ?: ""
            params["couponsId"] = if (coupon != null) coupon!!.id else ""
        }

        // Pay types 2 and 12 use "FB" when wxPayWay is "1" and "WX" otherwise. onProgress reads
        // the same setting to choose the follow-up screen.
        val wxPayWay = if ("1" == AppState.commonSetting.wxPayWay) "FB" else "WX"
        val accountBalance = presenter.accountBalance

        // Each group of pay types (2 with 21–26, 12 with 121–126, and so on) shares one payWay and
        // differs only in its onlinePayway text. A payType outside every branch adds no payment
        // keys.
        when (payType) {
            1 -> {
                // 钱包支付
                params["payWay"] = "2"
                params["czPayAmtString"] = payAmt.toString()
            }

            2, 21, 22, 23, 24, 25, 26 -> {
                // 微信支付
                params["payWay"] = "1"
                params["onlinePayAmtString"] = payAmt.toString()
                if (payType == 2) {
                    params["onlinePayway"] = wxPayWay
                } else if (payType == 21) {
                    params["onlinePayway"] = "smfPayWx"
                } else if (payType == 22) {
                    params["onlinePayway"] = "fbPayWx"
                } else if (payType == 23) {
                    params["onlinePayway"] = "heLiPayWx"
                } else if (payType == 24) {
                    params["onlinePayway"] = "yeePayWx"
                } else if (payType == 25) {
                    params["onlinePayway"] = "smfWqfPay"
                } else if (payType == 26) {
                    params["onlinePayway"] = "WXBPA"
                }
            }

            3, 31, 32, 33, 34 -> {
                // 支付宝
                params["payWay"] = "1"
                if (payType == 3) {
                    params["onlinePayway"] = "ZFB"
                } else if (payType == 31) {
                    params["onlinePayway"] = "smfPayZFB"
                } else if (payType == 32) {
                    params["onlinePayway"] = "fbPayZFB"
                } else if (payType == 33) {
                    params["onlinePayway"] = "heLiPayZFB"
                } else if (payType == 34) {
                    params["onlinePayway"] = "yeePayZFB"
                }
                params["onlinePayAmtString"] = payAmt.toString()
            }

            4 -> {
                // 易宝支付
                params["payWay"] = "1"
                params["onlinePayway"] = "YEE"
                params["onlinePayAmtString"] = payAmt.toString()
            }

            5 -> {
                params["payWay"] = "1"
                params["onlinePayway"] = "CCB"
                params["onlinePayAmtString"] = payAmt.toString()
            }

            6 -> {
                // 货到付款
                params["payWay"] = "0"
                params["codPayAmtString"] = payAmt.toString()
            }

            7 -> {
                params["payWay"] = "1"
                params["onlinePayway"] = "WX"
                params["onlinePayAmtString"] = payAmt.toString()
            }

            12, 121, 122, 123, 124, 125, 126 -> {
                // 余额微信混合支付
                params["payWay"] = "4"
                if (payType == 12) {
                    params["onlinePayway"] = wxPayWay
                } else if (payType == 121) {
                    params["onlinePayway"] = "smfPayWx"
                } else if (payType == 122) {
                    params["onlinePayway"] = "fbPayWx"
                } else if (payType == 123) {
                    params["onlinePayway"] = "heLiPayWx"
                } else if (payType == 124) {
                    params["onlinePayway"] = "yeePayWx"
                } else if (payType == 125) {
                    params["onlinePayway"] = "smfWqfPay"
                } else if (payType == 126) {
                    params["onlinePayway"] = "WXBPA"
                }
                // Example split: payAmt 100.0 with accountBalance 30.0 sends 70.0 online (via
                // formatDouble) and 30.0 from the balance.
                params["onlinePayAmtString"] =
                    NumberFormatter.formatDouble(payAmt - accountBalance)
                params["czPayAmtString"] = accountBalance.toString()
            }

            13, 131, 132, 133, 134 -> {
                // 余额支付宝混合支付
                params["payWay"] = "4"
                if (payType == 13) {
                    params["onlinePayway"] = "ZFB"
                } else if (payType == 131) {
                    params["onlinePayway"] = "smfPayZFB"
                } else if (payType == 132) {
                    params["onlinePayway"] = "fbPayZFB"
                } else if (payType == 133) {
                    params["onlinePayway"] = "heLiPayZFB"
                } else if (payType == 134) {
                    params["onlinePayway"] = "yeePayZFB"
                }
                params["onlinePayAmtString"] =
                    NumberFormatter.formatDouble(payAmt - accountBalance)
                params["czPayAmtString"] = accountBalance.toString()
            }

            16 -> {
                // 余额货到付款混合支付
                params["payWay"] = "4"
                params["codPayAmtString"] =
                    NumberFormatter.formatDouble(payAmt - accountBalance)
                params["czPayAmtString"] = accountBalance.toString()
            }
        }

        // The amount given to submitPayment: mixed types subtract the balance, single types do
        // not, and both add poundage and transportFee. For example, payAmt 100.0, balance 30.0,
        // poundage 1.5 and fee 5.0 give 76.5 for type 12 and 106.5 for type 2. Any other payType,
        // including the default 0, gives 0.0.
        val payAmt2 = when (payType) {
            12, 13, 16, in 121..126, in 131..134 -> {
                NumberFormatter.scaleDouble(payAmt - accountBalance + poundage + transportFee)
            }

            in 1..7, in 21..26, in 31..34 -> {
                NumberFormatter.scaleDouble(payAmt + poundage + transportFee)
            }

            else -> {
                0.0
            }
        }

        presenter.submitPayment(
            params, payAmt2
        )
    }

    /**
     * Touch and loading are released first in every stage. Stage 1 closes this screen and opens a
     * payment screen with the pay type, order number, first good's name and needPayAmt. Stage 2
     * shows orderNumber as a message, posts "refresh_cart" on the default EventBus and closes.
     * Stage 3 only shows the message.
     */
    override fun onProgress(stage: Int, needPayAmt: Double, orderNumber: String) {
        // orderNumber 在不同 stage 下含义不同
        setTouchConsumed(false)
        bHideLoading()

        when (stage) {
            1 -> {
                presenter.clearUpdatedGoods()
                // finish only schedules the close, so the next screen is still started from this
                // activity below.
                finish()

                val b = Bundle()
                b.putInt("payWay", payType)
                b.putString("sheetNo", orderNumber)
                // presenter.goods must be non-empty here, because first() throws
                // NoSuchElementException on an empty list.
                b.putString(
                    "goodsName",
                    presenter.goods.first().itemName
                )
                b.putDouble("payAmt", needPayAmt)

                // Base types 2 and 12 count only when wxPayWay is "1", while the sub-channel types
                // 21–26 and 121–126 always count.
                var isWechatPay =
                    ((payType == 2 || payType == 12
                            ) && ("1" == AppState.commonSetting.wxPayWay))
                            || payType == 121
                            || payType == 122
                            || payType == 123
                            || payType == 124
                            || payType == 125
                            || payType == 126
                            || payType == 21
                            || payType == 22
                            || payType == 23
                            || payType == 24
                            || payType == 25
                            || payType == 26

                // Same pattern as above: types 3 and 13 depend on zfbPayWay, while 31–34 and
                // 131–134 always count.
                val isAliPay =
                    ((payType == 3 || payType == 13
                            ) && "1" == AppState.commonSetting.zfbPayWay)
                            || payType == 131
                            || payType == 132
                            || payType == 133
                            || payType == 134
                            || payType == 31
                            || payType == 32
                            || payType == 33
                            || payType == 34

                var isThridPay = false
                // This is a prefix test on the decimal text. "2" matches 2 and 21–26, and "12"
                // matches 12 and 121–126; for example, 23 becomes "23" and consults wxpayPlatform.
                // Only MYTPAY and yeewx set the flag.
                val thirdPayType = payType.toString()
                if (thirdPayType.startsWith("2") || thirdPayType.startsWith("12")) {
                    val wxpayPlatform = AppState.commonSetting.wxpayPlatform
                    if (wxpayPlatform == "MYTPAY" || wxpayPlatform == "yeewx") {
                        isThridPay = true
                    }
                }

                if (thirdPayType.startsWith("3") || thirdPayType.startsWith("13")) {
                    val zfbpayPlatform = AppState.commonSetting.zfbpayPlatform
                    if (zfbpayPlatform == "MYTPAY" || zfbpayPlatform == "yeewx") {
                        isThridPay = true
                    }
                }

                when {
                    // payType 7 is tested first and goes to PayScanAct. Any of the three flags
                    // leads to WXEntryActivity, and every other type, such as 1 and 6, goes to
                    // WXPayEntryActivity.
                    payType == 7 -> openActivity(PayScanAct::class.java, b)
                    isWechatPay || isAliPay || isThridPay ->
                        openActivity(WXEntryActivity::class.java, b)
                    else ->
                        openActivity(WXPayEntryActivity::class.java, b)
                }
            }

            2 -> {
                val d = ConfirmDialog(activity2, object : DismissCallback {
                    override fun onDismiss(which: Int) {
                        // The event is posted before finishing, so any EventBus subscriber to that
                        // string is notified while this screen closes.
                        EventBus.getDefault().post("refresh_cart")
                        finish()
                    }
                })
                d.showDownRightSimple(orderNumber, "返回购物车")
            }

            3 -> {
                val d = ConfirmDialog(activity2)
                d.showDownRightSimple(orderNumber, "确定")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        // Only the invoice chooser's result is handled. A receipt with a blank id means no
        // invoice: receipt is reset to null, which makes submitOrder send ticketType "1". Any
        // other receipt shows its taxpayer.
        if (requestCode == DEFAULT_DELAY) {
            receipt = data.getSerializableExtra("receipt") as Receipt

            if (StringUtils.isBlank(receipt!!.id)) {
                receipt = null
                findViewById<TextView>(R.id.tv_receipt).text = "不开发票"
            } else {
                findViewById<TextView>(R.id.tv_receipt).text = receipt!!.taxpayer
            }

        }
    }
}
