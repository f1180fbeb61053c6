/*
 * Shows one goods item's detail page and lets the user change its order quantity, collect it, or
 * jump to the cart. initData picks where the item comes from: a serialized Goods in the intent
 * bundle, an item search, or a supplier search preceded by a promotion-cache refresh. Each
 * successful route ends in bindGoods, which fills the count, amount, collect icon, a two-page info
 * and picture pager, and the sold-out state. Plus, minus and count taps either open a popup of
 * related items gathered in derivativeList, or change the shown item's count and then run
 * checkPurchaseLimit to redraw totals and warn when a limited-quantity price is lost. The goods
 * field is shared by all of these, and most handlers dereference it with !!, so they expect an
 * item to be loaded.
 */
package com.bradavia.bbl.mvp.goods.goods_detail

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.base.BaseFragment
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.dialog.ISelectFinish
import org.greenrobot.eventbus.EventBus
import app.goods.msg.GoodsMsgFragment
import app.goods.msg.GoodsPicFragment
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.tablayout2.TabLayoutViewPagerBinder
import toast.ToastUtil
import com.angcyo.tablayout.DslTabLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.dialog.SelectPopup
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.mvp.main.MainAct
import org.json.JSONException
import org.json.JSONObject

/**
 * The on*Click methods take the activity as an explicit parameter; bindClickListeners passes act =
 * this, so act and this are the same object.
 */
class GoodsDetailAct : BaseActivity() {
    /**
     * Stays null until the item is loaded; bindGoods treats null as a failed lookup and closes the
     * page.
     */
    var goods: Goods? = null

    /**
     * Assigned only in bindGoods; checkPurchaseLimit calls initPrice on it, so bindGoods must have
     * run before any count change.
     */
    lateinit var goodsMsgFragment: GoodsMsgFragment

    /**
     * Shared by queryDerivativeItems and queryChildItems; each clears it, fills it from its
     * response, sorts it and hands it to the popup adapter.
     */
    val derivativeList: MutableList<Goods> = ArrayList<Goods>()


    override fun getLayoutId(): Int {
        return R.layout.act_goods_detail
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Listeners are wired before the item is known, so the click handlers rely on goods being
        // set by the time they fire.
        bindClickListeners()
        // The "bundle" extra is required here; the !! throws if the activity was started without
        // it.
        val bundle: Bundle = intent.getBundleExtra("bundle")!!
        val itemNo = bundle.getString("itemNo", "")
        val supplierNo = bundle.getString("supplierNo", "")
        // A blank itemNo means the caller passed a whole Goods object. Otherwise the item is
        // fetched, through the supplier route only when supplierNo is non-blank. Example: itemNo
        // "A1" and supplierNo "" go to queryGoodsDetail.
        if (StringUtils.isBlank(itemNo)) {
            goods = bundle.getSerializable("goods") as Goods
            bindGoods()
        } else if (StringUtils.isBlank(supplierNo)) {
            // supplierNo is blank on this branch, so queryGoodsDetail uses the generic item search
            // URL and the own-store filter.
            queryGoodsDetail(itemNo, supplierNo)
        } else {
            loadGoodsBySupplier(itemNo, supplierNo)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Posts a plain string event so subscribers can recount the cart after quantities were
        // changed on this page.
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        // Counts may have been changed on another screen, so they are re-read and both labels
        // redrawn when the user comes back.
        goods?.let {
            GoodsUtil.refreshCount(it)
            // Items with measureFlag "1" show the count with decimals (2.5 stays "2.5"); all
            // others are truncated to an integer (3.0 shows "3").
            findViewById<TextView>(R.id.tv_count).setText(if (it.measureFlag == "1") it.count.toString() else (it.count.toInt().toString()))
            // The amount is the promotion-aware unit price times the count, e.g. 12.5 × 2 = 25.0
            // before formatting.
            findViewById<TextView>(R.id.tv_money).setText(NumberFormatter.formatDouble(PromotionHelper.calcPrice(it) * it.count))
        }
    }

    /**
     * 绑定商品数据
     */
    fun bindGoods() {
        // With no item, a dialog is shown and the activity finishes when it is dismissed; the
        // return keeps the binding below from running.
        if (goods == null) {
            ConfirmDialog(activity, object : DismissCallback {
                override fun onDismiss(index: Int) {
                    finish()
                }
            })
                .showDownRightSimple("商品查询错误", "返回上一步")
            return
        }
        goods?.let {
            //刷新本地订单数据
            GoodsUtil.refreshCount(it)

            // sourceType "0" marks own-store items (queryGoodsDetail sets it). Their collect state
            // is read from AppState.searchHistory, the same collection toggleCollect adds to and
            // removes from.
            if (it.sourceType == "0") {
                //从收藏的商品中查找
                val collectList = AppState.searchHistory
                if (collectList.contains(it.itemNo)) {
                    findViewById<ImageView>(R.id.iv_collect).setImageResource(R.mipmap.goods_collect_on)
                } else {
                    findViewById<ImageView>(R.id.iv_collect).setImageResource(R.mipmap.goods_collect_off)
                }

            } else {
                //租户商品不显示收藏按钮
                findViewById<ImageView>(R.id.iv_collect).visibility = View.GONE
            }
            findViewById<TextView>(R.id.tv_count).setText(if (it.measureFlag == "1") it.count.toString() else (it.count.toInt().toString()))
            findViewById<TextView>(R.id.tv_money).setText(NumberFormatter.formatDouble(PromotionHelper.calcPrice(it) * it.count))
            // A new message fragment is created on each bind and kept in the field, so
            // checkPurchaseLimit can refresh its price later.
            goodsMsgFragment = GoodsMsgFragment()
            val fragments = listOf<BaseFragment>(goodsMsgFragment, GoodsPicFragment())
            val vpDetail = findViewById<ViewPager>(R.id.vp_detail)
            // Behavior 0 is FragmentPagerAdapter's BEHAVIOR_SET_USER_VISIBLE_HINT. Pages come from
            // the fixed two-item list; position 0 is titled as item info and any other position as
            // picture details.
            vpDetail.adapter = object : FragmentPagerAdapter(supportFragmentManager, 0) {
                override fun getItem(position: Int): BaseFragment {
                    return fragments[position]
                }

                override fun getCount(): Int {
                    return fragments.size
                }

                override fun getPageTitle(position: Int): CharSequence? {
                    return if (position == 0) {
                        "商品信息"
                    } else {
                        "图文详情"
                    }
                }
            }
            // Runs after the adapter is set, linking the tab layout to the pager's two pages.
            TabLayoutViewPagerBinder.bind(vpDetail, findViewById<DslTabLayout>(R.id.tab_layout))

            // An item counts as unavailable when fillState is "1" or stock is below the minimum
            // supply, e.g. stockQty 3 and minSupplyQty 5. The quantity controls are then hidden
            // and the state label shown. The same test sorts unavailable derivative items last.
            if (it.fillState == "1" || it.stockQty < it.minSupplyQty) {
                findViewById<LinearLayout>(R.id.ll_changeCount).visibility = View.GONE
                findViewById<TextView>(R.id.tv_state).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_changeCount).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_state).visibility = View.GONE
            }
        }
    }

    /**
     * 返回
     */
    fun onBackClick(act: GoodsDetailAct, v: View) {
        act.finish()
    }

    /**
     * 收藏
     */
    fun onCollectClick(act: GoodsDetailAct, v: View) {
        // toggleCollect decides from searchHistory whether this tap adds or removes the item.
        act.toggleCollect()
    }

    /**
     * 查询比例商品
     */
    fun queryDerivativeItems() {
        bShowLoading("正在查询...")
        // Cleared first so the popup lists only this response's items.
        derivativeList.clear()
        // Builds a comma list with a trailing comma, e.g. sub items A1 and B2 give "A1,B2,".
        var itemNos = StringBuffer()
        for (sub in goods!!.subItemNos) {
            itemNos.append(sub.itemNo)
            itemNos.append(",")
        }
        val url: String = SupplierUrls.instance.itemSearchUrl()
        val param: MutableMap<String, String?> = SupplierUrls.instance.getCommonParams()
        param.put("searchItemNos", itemNos.toString())
        param.put("pageIndex", "1")
        // Only page 1 with up to 2000 items is requested; no further pages are fetched.
        param.put("pageSize", "2000")
        ApiClient.post(activity, url, param, object : ApiObserver() {

            override fun onFailed(code: Int, errorMeg: String) {
                // Every callback hides the loading view before doing anything else.
                this@GoodsDetailAct.bHideLoading()
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                this@GoodsDetailAct.bHideLoading()
                ToastUtil.show(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                this@GoodsDetailAct.bHideLoading()
                try {
                    // The data is serialized back to JSON with Gson, then parsed with org.json to
                    // reach the itemData array.
                    val jObj = JSONObject(
                        ApiClient.gson.toJson(
                            baseBean.data
                        )
                    )
                    val itemArray = jObj.getJSONArray("itemData")
                    itemArray?.let {
                        for (i in 0 until itemArray.length()) {
                            val goods: Goods =
                                ApiClient.getGson()
                                    .fromJson(
                                        itemArray.getJSONObject(i).toString(),
                                        Goods::class.java
                                    ) as Goods
                            // Keeps only items whose status is not "0", whose shopStewardDisplay
                            // is not "0", and whose pubStatus is "0"; others are skipped silently.
                            if (goods.status != "0" && goods.shopStewardDisplay != "0" && goods.pubStatus == "0") {
                                //模拟订单属性
                                goods.sourceNo = this@GoodsDetailAct.goods!!.sourceNo
                                // Each sub item inherits the shown item's source number and type
                                // before initGoods runs.
                                goods.sourceType = this@GoodsDetailAct.goods!!.sourceType
                                GoodsUtil.initGoods(goods)
                                derivativeList.add(goods)
                            }
                        }
                    }
                    PromotionApplier.applyAllPromotionsToList(derivativeList)
                    // false sorts before true, so items with a non-blank msPromotionSheetNo come
                    // first. Ties fall to each next sheet number in the listed order, then to
                    // rewardPoint > 0. Example: an item with only an fs sheet sorts before one
                    // with only an mj sheet.
                    derivativeList.sortWith(
                        compareBy(
                            { StringUtils.isBlank(it.msPromotionSheetNo) },
                            { StringUtils.isBlank(it.fsPromotionSheetNo) },
                            { StringUtils.isBlank(it.sdPromotionSheetNo) },
                            { StringUtils.isBlank(it.zkPromotionSheetNo) },
                            { StringUtils.isBlank(it.szPromotionSheetNo) },
                            { StringUtils.isBlank(it.bfPromotionSheetNo) },
                            { StringUtils.isBlank(it.bgPromotionSheetNo) },
                            { StringUtils.isBlank(it.mjPromotionSheetNo) },
                            { StringUtils.isBlank(it.mqPromotionSheetNo) },
                            { StringUtils.isBlank(it.bdPromotionSheetNo) },
                            { it.rewardPoint <= 0 }
                        )
                    )
                    if (derivativeList.size > 1) {
                        // sortWith is stable, so this pass only moves unavailable items to the end
                        // and keeps the promotion order within each group.
                        derivativeList.sortWith { o1, o2 ->
                            (o1!!.stockQty < o1.minSupplyQty || o1.fillState == "1").compareTo(
                                o2!!.stockQty < o2.minSupplyQty || o2.fillState == "1"
                            )

                        }
                    }
                } catch (e: Exception) {
                    // An exception stops parsing; items added before it are still shown.
                    e.printStackTrace()
                }

                // An empty result, whether from filtering or from a failure, gives a toast instead
                // of the popup.
                if (CollectionUtils.isListEmpty(derivativeList)) {
                    ToastUtil.show("未找到子商品")
                } else {
                    val listAdapter = GoodsAdapter.createGoodsAdapter(activity, 1)
                    listAdapter.setList(derivativeList)
                    // The finish callback does nothing; the popup manages the selection itself.
                    val selectPopup = SelectPopup<Goods>(activity, object : ISelectFinish {
                        override fun onSelectFinish() {
                        }

                    })

                    selectPopup.show3(goods!!.itemName, listAdapter, true)
                }

            }
        })
    }

    /**
     * 查询子商品
     */
    fun queryChildItems() {
        bShowLoading("正在查询...")
        derivativeList.clear()
        val url: String = SupplierUrls.instance.itemSearchUrl()
        val param: MutableMap<String, String?> = SupplierUrls.instance.getCommonParams()
        // Child items are found by their parent item number rather than by a list of item numbers.
        param.put("parentItemNo", goods!!.itemNo)
        param.put("pageIndex", "1")
        param.put("pageSize", "2000")
        ApiClient.post(activity, url, param, object : ApiObserver() {

            override fun onFailed(code: Int, errorMeg: String) {
                this@GoodsDetailAct.bHideLoading()
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                this@GoodsDetailAct.bHideLoading()
                ToastUtil.show(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                this@GoodsDetailAct.bHideLoading()
                try {
                    val jObj = JSONObject(
                        ApiClient.gson.toJson(
                            baseBean.data
                        )
                    )
                    val itemArray = jObj.getJSONArray("itemData")
                    itemArray?.let {
                        for (i in 0 until itemArray.length()) {
                            val goods: Goods =
                                ApiClient.getGson()
                                    .fromJson(
                                        itemArray.getJSONObject(i).toString(),
                                        Goods::class.java
                                    ) as Goods
                            if (goods.status != "0" && goods.shopStewardDisplay != "0" && goods.pubStatus == "0") {
                                //模拟订单属性
                                goods.sourceNo = this@GoodsDetailAct.goods!!.sourceNo
                                goods.sourceType = this@GoodsDetailAct.goods!!.sourceType
                                GoodsUtil.initGoods(goods)
                                derivativeList.add(goods)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (CollectionUtils.isListEmpty(derivativeList)) {
                    ToastUtil.show("未找到子商品")
                } else {
                    if (derivativeList.size > 1) {
                        // Sorts by serialNo as a number, not as text, with blank values treated as
                        // Double.MAX_VALUE. Example: "10", "3", "" gives 3, 10, then the blank
                        // one.
                        derivativeList.sortWith { o1, o2 ->
                            val serialNo = if (StringUtils.isBlank(o1!!.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(o1.serialNo)
                            val serialNo2 =
                                if (StringUtils.isBlank(o2!!.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(o2.serialNo)
                            serialNo.compareTo(serialNo2)
                        }
                    }
                    //应用促销
                    PromotionApplier.applyAllPromotionsToList(derivativeList)
                    val listAdapter = GoodsAdapter.createGoodsAdapter(activity, 1)
                    listAdapter.setList(derivativeList)
                    val selectPopup = SelectPopup<Goods>(activity, object : ISelectFinish {
                        override fun onSelectFinish() {
                        }

                    })
                    selectPopup.show3(goods!!.itemName, listAdapter, true)
                }

            }
        })
    }

    fun onCartClick(act: GoodsDetailAct, v: View) {
        // MainAct is opened first, then "to_cart" is posted so listeners can switch to the cart
        // view.
        act.openActivity(MainAct::class.java)
        EventBus.getDefault().post("to_cart")
    }

    fun onPlusClick(act: GoodsDetailAct, v: View) {
        // The derivative check comes first, so an item that has a sub-item list never reaches the
        // specType "2" branch. Only the last branch changes this item's count.
        if (AppState.commonSetting.itemDisplayConfig == "1" && act.goods?.hasList == true && !CollectionUtils.isListEmpty(act.goods?.subItemNos)) {
            act.queryDerivativeItems()
        } else if (act.goods?.specType == "2") {
            act.queryChildItems()
        } else {
            // The price is taken before the count changes so checkPurchaseLimit can tell whether a
            // price tier was crossed.
            val oldPrice = PromotionHelper.calcPrice(act.goods!!)
            // The left operand is read before increaseCount runs, so the old count is compared
            // with the count it returns; if they match, nothing is redrawn.
            if (act.goods!!.count != GoodsUtil.increaseCount(act.goods!!)) {
                act.checkPurchaseLimit(oldPrice)
            }
        }
    }

    /**
     * 刷新数量和金额，检查限购数量
     */
    fun checkPurchaseLimit(oldPrice: Double) {
        // Relies on goods being loaded and goodsMsgFragment being set by bindGoods.
        val it = goods!!
        findViewById<TextView>(R.id.tv_count).setText(if (it.measureFlag == "1") it.count.toString() else (it.count.toInt().toString()))
        findViewById<TextView>(R.id.tv_money).setText(NumberFormatter.formatDouble(PromotionHelper.calcPrice(it) * it.count))


        val currentPrice = PromotionHelper.calcPrice(it)
        // Uses exact Double equality; if the unit price is unchanged there is no fragment refresh
        // and no alert.
        if (oldPrice != currentPrice) {
            goodsMsgFragment.initPrice()
            // Example: msPromotionPrice 8 and msLimitedQty 3, with the price rising from 8 to 10
            // after the change, gives the flash-sale limit alert showing 3. If the new price were
            // promotionPrice and msLimitedQty exceeded limitedQty, the alert would be blank.
            val alert = if (oldPrice == it.msPromotionPrice) {
                if (currentPrice == it.promotionPrice && it.msLimitedQty > it.limitedQty) {
                    ""
                } else {
                    "购买数量超过了秒杀限购数量${it.msLimitedQty.toInt()},超过数量不再享受秒杀特价"
                }
            } else if (oldPrice == it.promotionPrice) {
                // This mirrors the flash-sale case: going from the special price to the flash-sale
                // price gives no alert only when limitedQty is greater than msLimitedQty.
                if (currentPrice == it.msPromotionPrice && it.limitedQty > it.msLimitedQty) {
                    ""

                } else {
                    "购买数量超过了特价限购数量${it.limitedQty.toInt()},超过数量不再享受特价"
                }
            } else if (oldPrice == it.price) {
                ""

            } else {
                ""

            }
            // A blank alert means no dialog; only the label and fragment refreshes above take
            // effect.
            if (!StringUtils.isBlank(alert)) {
                ConfirmDialog(activity)
                    .showDownRightSimple(alert, "我知道了")

            }

        }
    }


    fun onMinusClick(act: GoodsDetailAct, v: View) {
        if (AppState.commonSetting.itemDisplayConfig == "1" && act.goods?.hasList == true && !CollectionUtils.isListEmpty(act.goods?.subItemNos)) {
            act.queryDerivativeItems()
        } else if (act.goods?.specType == "2") {
            act.queryChildItems()
        } else {
            val oldPrice = PromotionHelper.calcPrice(act.goods!!)
            // Same flow as the plus tap, using reduceCount; the alert check runs only when the
            // returned count differs from the old one.
            if (act.goods!!.count != GoodsUtil.reduceCount(act.goods!!)) {
                act.checkPurchaseLimit(oldPrice)
            }
        }
    }


    fun onCountClick(act: GoodsDetailAct, v: View) {
        if (AppState.commonSetting.itemDisplayConfig == "1" && act.goods?.hasList == true && !CollectionUtils.isListEmpty(act.goods?.subItemNos)) {
            act.queryDerivativeItems()
        } else if (act.goods?.specType == "2") {
            act.queryChildItems()
        } else {
            // The input popup is prefilled with the current count in the same format as the count
            // label.
            InputPopup(activity, object : InputPopup.IInput {
                override fun onInput(content: String, position: Int) {
                    val oldPrice = PromotionHelper.calcPrice(act.goods!!)
                    // The typed text is parsed with scaleString before applyQuantity applies it
                    // and returns the resulting count.
                    val newCount: Double = NumberFormatter.scaleString(content)
                    if (act.goods!!.count != GoodsUtil.applyQuantity(act.goods!!, newCount)) {
                        act.checkPurchaseLimit(oldPrice)
                    }
                }
            }).show(
                "请输入购买数量",
                if (act.goods!!.measureFlag == "1") 2 else 1,
                if (act.goods!!.measureFlag == "1") act.goods!!.count.toString() else (act.goods!!.count.toInt().toString())
            )
        }
    }

    private fun bindClickListeners() {
        // act is this activity, captured once so each listener forwards it to the matching
        // on*Click method.
        val act = this
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { v -> onBackClick(act, v) }
        findViewById<ImageView>(R.id.iv_collect)
            .setOnClickListener { v -> onCollectClick(act, v) }
        findViewById<ImageView>(R.id.iv_plus)
            .setOnClickListener { v -> onPlusClick(act, v) }
        findViewById<ImageView>(R.id.iv_minus)
            .setOnClickListener { v -> onMinusClick(act, v) }
        findViewById<TextView>(R.id.tv_count)
            .setOnClickListener { v -> onCountClick(act, v) }
        findViewById<TextView>(R.id.tv_toCart)
            .setOnClickListener { v -> onCartClick(act, v) }
    }

    fun queryGoodsDetail(itemNo:String,supplierNo:String){
        val url: String
        val param: MutableMap<String, String?> = SupplierUrls.instance.getCommonParams()
        // detailSearch "1" with a single item number; only the first returned item is used below.
        param.put("detailSearch", "1")
        param.put("searchItemNos", itemNo)
        param.put("pageIndex", "1")
        param.put("pageSize", "2000")
        // Non-blank supplierNo selects the supplier search URL; otherwise the generic item search
        // is used.
        if (!StringUtils.isBlank(supplierNo)) {
            url = SupplierUrls.instance.supplierItemSearchUrl()
        } else {
            url = SupplierUrls.instance.itemSearchUrl()
        }
        ApiClient.post(activity, url, param, object : ApiObserver() {

            override fun onFailed(code: Int, errorMeg: String) {
                // Failure callbacks only toast; bindGoods is not called, so the page stays
                // unbound.
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.show(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val jObj = JSONObject(
                        ApiClient.gson.toJson(
                            baseBean.data
                        )
                    )
                    val itemArray = jObj.getJSONArray("itemData")
                    itemArray?.let {
                        if (itemArray.length() > 0) {
                            val goods: Goods =
                                ApiClient.gson.fromJson(
                                    itemArray.getJSONObject(0).toString(),
                                    Goods::class.java
                                )
                            if (StringUtils.isBlank(supplierNo)) {
                                // Own-store items use the same display filter as the sub-item
                                // queries; anything filtered out leaves goods unchanged.
                                if (goods.status != "0" && goods.shopStewardDisplay != "0" && goods.pubStatus == "0") {
                                    // The admin's dbBranchNo becomes the source and sourceType
                                    // "0", which makes bindGoods show the collect icon.
                                    goods.sourceNo = AppState.admin.dbBranchNo
                                    goods.sourceType = "0"
                                    GoodsUtil.initGoods(goods)
                                    // Promotions are skipped for specType "2" items, whose counts
                                    // are changed through the child-item popup instead.
                                    if (goods.specType != "2") {
                                        PromotionApplier.applyAllPromotions(goods)
                                    }
                                    this@GoodsDetailAct.goods = goods
                                }
                            } else {
                                // Supplier items are accepted only with status "1"; promotions are
                                // applied before initGoods here, the reverse of the own-store
                                // branch.
                                if (goods.status == "1") {
                                    goods.sourceNo = supplierNo
                                    goods.sourceType = "1"
                                    PromotionApplier.applyAllPromotions(goods)
                                    GoodsUtil.initGoods(goods)
                                    this@GoodsDetailAct.goods = goods
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Called after the try block, so a parse error or a filtered-out item still
                // reaches bindGoods; if goods is still null, the error dialog closes the page.
                bindGoods()

            }
        })
    }

    fun loadGoodsBySupplier(itemNo: String, supplierNo: String) {
        val now = System.currentTimeMillis()
        // A supplier with no stored timestamp defaults to 0, so the first visit always refreshes
        // promotions.
        val lastUpdate = PromotionCache2.getSupplierTimestamps()[supplierNo] ?: 0L


        //如果缓存未过期，直接调用商品详情接口
        if (now - lastUpdate < 300000L) {
            queryGoodsDetail(itemNo,supplierNo)
            return
        } else {
            //刷新促销缓存
            val url: String = SupplierUrls.instance.getSupplierAllPromotionUrl()
            val param: MutableMap<String, String?> = SupplierUrls.instance.getCommonParams()
            param.put("supplierNo", supplierNo)
            ApiClient.post(activity, url, param,
                object : ApiObserver() {

                override fun onFailed(code: Int, errorMeg: String) {
                    // A failed promotion refresh does not block the page; the detail query still
                    // runs.
                    queryGoodsDetail(itemNo,supplierNo)
                }

                override fun onBizError(baseBean: BaseBean) {
                    queryGoodsDetail(itemNo,supplierNo)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val supplier = JSONObject(
                            ApiClient.gson.toJson(
                                baseBean.data
                            )
                        )
                        // Loads this supplier's promotion data into PromotionCache2 before the
                        // detail query runs; only a JSONException is caught here.
                        PromotionCache2.loadAllSuppliers(supplier,supplierNo)
                    } catch (e: JSONException) {
                        e.printStackTrace()

                    }
                    queryGoodsDetail(itemNo,supplierNo)
                }
            })

        }
    }

    /**
     * 收藏或取消收藏
     */
    fun toggleCollect() {

        val url: String = SupplierUrls.instance.supplyCollectUrl()
        val param: MutableMap<String, String?> = SupplierUrls.instance.getCommonParams()
        param.put("itemNo", goods!!.itemNo)
        val status: String
        val searchHistory = AppState.searchHistory
        // An item already in searchHistory is un-collected with status "0"; otherwise it is
        // collected with "1".
        if (searchHistory.contains( goods!!.itemNo)) {
            status = "0"
        } else {
            status = "1"
        }
        param.put("status", status)
        ApiClient.post(activity, url, param, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.show(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                // status was fixed when the request was sent, so local state and the icon follow
                // the action requested at tap time, and they change only after the server
                // succeeds.
                if (status == "0") {
                    //取消收藏
                    val searchHistory = AppState.searchHistory
                    searchHistory.remove(goods!!.itemNo)
                    findViewById<ImageView>(R.id.iv_collect).setImageResource(R.mipmap.goods_collect_off)
                } else if (status == "1") {
                    //收藏
                    val searchHistory = AppState.searchHistory
                    searchHistory.add(goods!!.itemNo)
                    findViewById<ImageView>(R.id.iv_collect).setImageResource(R.mipmap.goods_collect_on)
                }
            }
        })
    }
}
