/*
 * Shows one bundle product, passed in the intent's "bundle" extra, with a picture carousel, price
 * and stock fields, a quantity stepper and a list of its child items. initData fills the fixed
 * views, builds the child adapter and the click handlers, and then calls loadChildGoodsPrices.
 * Every outcome of that request fills the adapter from goods.childGoodsList and recomputes the
 * bundle total. The purchase quantity lives in goods.count, which the plus, minus and typed-input
 * handlers change through GoodsUtil. When the screen is destroyed, "count_cart" is posted on the
 * default EventBus.
 */
package com.bradavia.bbl.mvp.goods.bdgoods

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.goods.promo.GoodsItemBinder
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.mvp.main.MainAct
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_goods_bdgoods.*
import org.json.JSONObject
import popup.XPopupHelper
import adapter.QuickAdapter
import app.session.AppState
import app.session.StatusChecker
import ui.GlideImageLoader
import ui.RecyclerLayouts

class BDGoodsDetailAct : BaseActivity() {

    override fun getLayoutId() = R.layout.act_goods_bdgoods

    /**
     * Set once in initData; every handler and callback reads and changes this same instance,
     * including its childGoodsList.
     */
    lateinit var goods: Goods

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "组合套餐"


        if (AppState.currentAddress == "1") {
            wmv.setMarkText(AppState.admin.branchNo)
        }


        // Both lines throw if the intent has no "bundle" extra or its "goods" entry is not a
        // Goods, so callers must supply both.
        val bundle = intent.getBundleExtra("bundle")!!
        goods = bundle.get("goods") as Goods
        // Runs before tv_count is filled, so the displayed count is whatever GoodsUtil leaves in
        // goods.count.
        GoodsUtil.refreshCount(goods)

        // Splits picUrl on commas, so "a-1.jpg,b-1.jpg" gives two pages; a string without a comma,
        // even an empty one, gives a single page.
        val list = if (goods.picUrl.contains(",")) goods.picUrl.split(",") else listOf(goods.picUrl)
        xb_pic.setData(list, null)

        // The base URL depends on sourceType, and for "0" also on isBind and type; itemNo and the
        // page's file name follow, e.g. base + "123/a-0.jpg" for item 123 and "a-1.jpg".
        xb_pic.setmAdapter { _, _, view, position ->
            val itemPicUrl = when (goods.sourceType) {
                "0" -> if (goods.isBind == "1" || goods.type == "2") SupplierUrls.getBindItemPicUrl() else SupplierUrls.getItemInfoPicUrl()
                else -> SupplierUrls.getSupplierItemPicUrl()
            }

            // replace changes every "-1" in the file name, not only a suffix.
            val finalPicUrl = itemPicUrl + goods.itemNo + "/" + list[position].replace("-1", "-0")

            Glide.with(activity)
                    .load(finalPicUrl)
                    .placeholder(R.mipmap.loading_pic)
                    .error(R.mipmap.erro)
                    .into(view as ImageView)
        }

        // A tap on a page opens a full-screen viewer of the image at that page's URL, with the
        // save button hidden.
        xb_pic.setOnItemClickListener { _, _, view, position ->
            val itemPicUrl = when (goods.sourceType) {
                "0" -> if (goods.isBind == "1" || goods.type == "2") SupplierUrls.getBindItemPicUrl() else SupplierUrls.getItemInfoPicUrl()
                else -> SupplierUrls.getSupplierItemPicUrl()
            }

            val finalPicUrl = if (goods.sourceType == "0") {
                itemPicUrl + goods.itemNo + "/" + list[position].replace("-1", "-0")
            } else {
                itemPicUrl + goods.itemNo + "/" + list[position].replace("-1", "-0")
            }

            XPopupHelper.Builder(activity)
                    .asImageViewer(view as ImageView, finalPicUrl, GlideImageLoader(1))
                    .isShowSaveButton(false).show()
        }

        tv_itemName.text = goods.itemName

        // When attachInfo is blank, the view keeps the visibility set in the layout.
        if (!StringUtils.isBlank(goods.attachInfo)) {
            tv_attachInfo.text = goods.attachInfo
            tv_attachInfo.visibility = View.VISIBLE
        }

        // 初始化价格
        tv_price.text = goods.price.toString()
        // 划线价
        tv_oldPrice.text = "¥" + goods.bdPsPrice
        // Assigning flags replaces all existing paint flags with strike-through plus
        // anti-aliasing.
        tv_oldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        // 到期日期
        tv_endDate.text = DateUtils.getBeforeDot(goods.endDate)
        // 商品状态
        GoodsItemBinder.bindStockType(activity, tv_stockType, goods)


        // 条码（货号）
        tv_itemNo.text = goods.itemNo
        // Shows the smaller of maxSupplyQty and stockQty, truncated; e.g. max 50 and stock 12.7
        // shows "12".
        tv_maxSupplyQty.text = goods.maxSupplyQty.coerceAtMost(goods.stockQty).toInt().toString()
        tv_stockQty.text = goods.stockQty.toInt().toString()
        tv_supplySpec.text = "1"
        tv_minSupplyQty.text = goods.minSupplyQty.toInt().toString()

        // When stock is zero or below the minimum order, the state label is shown and the quantity
        // controls are hidden.
        if (goods.stockQty <= 0 || goods.stockQty < goods.minSupplyQty) {
            tv_state.visibility = View.VISIBLE
            ll_changeCount.visibility = View.GONE
        }

        // The adapter must exist before loadChildGoodsPrices, because all three of its callbacks
        // call adapter.setList.
        initChildGoodsList()
        initClickListeners()
        updateTotalMoney()
        // With measureFlag "1" the count keeps its decimals; otherwise it is truncated, so 2.0
        // shows "2". The handlers below use the same rule.
        tv_count.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
        loadChildGoodsPrices()
    }

    /**
     * 更新方案价格（套餐总价）
     */
    fun updateSalePrice() {
        // Sums itemQty × schemePrice over the children; e.g. 2 × 3.5 plus 1 × 4.0 gives 11.0, and
        // an empty list gives 0.
        var salePrice = 0.0

        goods.childGoodsList.forEach {
            salePrice += NumberFormatter.multiplyDouble(it.itemQty, it.schemePrice)
        }

        tv_salePrice.text = NumberFormatter.formatDouble(salePrice)
    }


    override fun onDestroy() {
        super.onDestroy()
        // 关闭页面时，更新计数
        EventBus.getDefault().post("count_cart")
    }

    /**
     * Assigned in initChildGoodsList, which must run before any price callback uses it.
     */
    lateinit var adapter: QuickAdapter<Goods, BaseViewHolder>

    fun initChildGoodsList() {
        RecyclerLayouts.setBaseVertical(activity, rcv_goods)
        val data = ArrayList<Goods>()
        // Starts empty; rows appear only when the price request ends with any result.
        adapter = object : QuickAdapter<Goods, BaseViewHolder>(R.layout.item_goods_bdgoods, data) {
            override fun convert(helper: BaseViewHolder, item: Goods) {
                // 加载图片
                GoodsItemBinder.loadGoodsPicture(context, helper.getView<ImageView>(R.id.iv_pic), item)
                helper.setText(R.id.tv_itemName, item.itemName)
                helper.setText(R.id.tv_itemNo, item.itemNo)
                helper.setText(R.id.tv_itemSize, item.itemSize)
                helper.setText(R.id.tv_itemQty, item.itemQty.toInt().toString())

                // The price row is hidden when StatusChecker.isStatusSix() is true; otherwise it
                // shows the schemePrice that loadChildGoodsPrices may have filled in.
                if (StatusChecker.isStatusSix()) {
                    helper.setGone(R.id.ll_price, true)
                } else {
                    helper.setGone(R.id.ll_price, false)
                    helper.setText(R.id.tv_price, item.schemePrice.toString())
                }

                // Opens GoodsDetailAct for this child row's itemNo.
                helper.getView<TextView>(R.id.tv_detail).setOnClickListener {
                    val bundle = Bundle()
                    bundle.putString("itemNo", item.itemNo)
                    openActivity(GoodsDetailAct::class.java, bundle)
                }

            }
        }
        rcv_goods.adapter = adapter
    }

    fun loadChildGoodsPrices() {
        // Joins the child item numbers as "A,B,C" and drops the trailing comma; with no children
        // an empty string is sent.
        val goodsNoList = StringBuffer()
        goods.childGoodsList.forEach {
            goodsNoList.append(it.itemNo).append(",")
        }
        val finalGoodsNos = if (goodsNoList.isEmpty()) "" else goodsNoList.substring(0, goodsNoList.length - 1)

        val params = SupplierUrls.getCommonParams()
        params["searchItemNos"] = finalGoodsNos
        params["pageIndex"] = "1"
        // A single page of up to 2000 results is requested, so all children are expected in one
        // response.
        params["pageSize"] = "2000"

        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                // 加载错误，也直接显示，价格为0
                adapter.setList(goods.childGoodsList)
                updateSalePrice()
            }

            override fun onBizError(baseBean: BaseBean) {
                // 加载错误，也直接显示，价格为0
                adapter.setList(goods.childGoodsList)
                updateSalePrice()
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // data is written back to JSON with gson and parsed again to read its
                    // "itemData" array.
                    val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val jsonArray = jsonObject.getJSONArray("itemData")

                    for (i in 0 until jsonArray.length()) {
                        val jsonObj = jsonArray.getJSONObject(i)

                        // The result's price is copied into schemePrice of every child with the
                        // same itemNo; children with no match keep their previous schemePrice.
                        val resultGoods = ApiClient.gson.fromJson(jsonObj.toString(), Goods::class.java)

                        goods.childGoodsList.forEach {
                            if (it.itemNo == resultGoods.itemNo) {
                                // 这里要使用schemePrice，而且是子商品的schemePrice
                                it.schemePrice = resultGoods.price
                            }
                        }
                    }

                } catch (ex: Exception) {
                    // If parsing stops partway, prices already copied are kept, and the list and
                    // total below are still refreshed.
                    ex.printStackTrace()
                }

                adapter.setList(goods.childGoodsList)
                // 计算套餐售价
                updateSalePrice()
            }
        })

    }

    fun initClickListeners() {
        iv_back.setOnClickListener { finish() }
        // Opens MainAct and then posts "to_cart" on the EventBus.
        tv_toCart.setOnClickListener { openActivity(MainAct::class.java);EventBus.getDefault().post("to_cart"); }

        // +号
        iv_plus.setOnClickListener {
            // GoodsUtil returns a count; tv_count and the total are refreshed only when
            // goods.count differs from it. The minus and typed-input handlers use the same check.
            val targetCount = GoodsUtil.increaseCount(goods)
            if (goods.count != targetCount) {
                tv_count.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                updateTotalMoney()
            }
        }
        // -号
        iv_minus.setOnClickListener {
            val targetCount = GoodsUtil.reduceCount(goods)
            if (goods.count != targetCount) {
                tv_count.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                updateTotalMoney()
            }
        }

        // 点击数量，输入框
        tv_count.setOnClickListener {
            // With measureFlag "1" the popup uses input mode 2, otherwise 1. It starts with the
            // current count, formatted as in tv_count.
            InputPopup(activity, object : InputPopup.IInput {
                override fun onInput(input: String, inputType: Int) {
                    // The typed text is scaled by NumberFormatter before GoodsUtil.applyQuantity
                    // applies it to goods.
                    val qty = NumberFormatter.scaleString(input)
                    val targetCount = GoodsUtil.applyQuantity(goods, qty)
                    if (goods.count != targetCount) {
                        tv_count.text = if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
                        updateTotalMoney()
                    }
                }
            }).show("请输入购买数量", if (goods.measureFlag == "1") 2 else 1, if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString())
        }

    }

    fun updateTotalMoney() {
        // The line total is count × unit price; e.g. count 3 and price 9.9 give 29.7, formatted by
        // NumberFormatter.formatDouble.
        tv_money.text = NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(goods.count, goods.price))
    }

}
