/*
 * Shows one order's detail and status pages in two tabs and drives the bottom action buttons from
 * the current order's state. The flag checks in updateActionButtons decide which of cancel,
 * confirm receipt, reorder and pay again are visible, and they store the order in sheet. The click
 * handlers then use that stored order for requests. Cancel and confirm receipt post to the server,
 * write a new supplyFlag locally, re-run the visibility rules and reload the detail tab. Reorder
 * looks up the order's goods by item number, merges in the ordered quantities and opens a popup.
 */
package com.bradavia.bbl.mvp.mine.sheet_detail

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.common.CollectionUtils
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.base.BaseFragment
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import app.mvp.sheet.SheetDetailFragment
import app.mvp.sheet.SheetStateFragment
import app.tablayout2.TabLayoutViewPagerBinder
import toast.ToastUtil
import com.angcyo.tablayout.DslTabLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.dialog.AgainOrderPopup
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.mvp.settlement.again_pay.AgainPayAct
import org.json.JSONObject
import java.util.ArrayList

class SheetDetailAct : BaseActivity() {
    lateinit var sheetNo: String
    lateinit var sdFragment: SheetDetailFragment
    lateinit var ssFragment: SheetStateFragment
    /**
     * Assigned only inside updateActionButtons, so every handler that reads it with !! requires
     * that method to have run first.
     */
    var sheet: Sheet? = null // 缓存当前订单数据，用于底部操作按钮
        private set

    override fun getLayoutId(): Int = R.layout.act_mine_sheet_detila

    /**
     * Listeners are attached before the fragments exist, but their handlers read sdFragment only
     * when clicked, which is after this method has finished.
     */
    override fun initData(savedInstanceState: Bundle?) {
        bindClickListeners()

        // The caller must supply a "bundle" extra, or the !! throws; a missing sheetNo becomes an
        // empty string.
        val bundle = intent.getBundleExtra("bundle")!!
        sheetNo = bundle.getString("sheetNo", "")

        // Fragment 作为 ViewPager 页签
        sdFragment = SheetDetailFragment()
        ssFragment = SheetStateFragment()
        val fragments: List<BaseFragment> = listOf(sdFragment, ssFragment)

        val viewPager = findViewById<ViewPager>(R.id.vp_sheet)
        // The adapter keeps these two instances, so tab 0 is always sdFragment and tab 1 is always
        // ssFragment.
        viewPager.adapter = SheetDetailPagerAdapter(fragments, supportFragmentManager)

        TabLayoutViewPagerBinder.bind(
            viewPager,
            findViewById<DslTabLayout>(R.id.tab_layout)
        )
    }

    /**
     * Runs when the activity comes back from being stopped, for example after returning from
     * AgainPayAct, so both tabs fetch fresh data.
     */
    override fun onRestart() {
        super.onRestart()
        // 刷新两个页签的数据
        sdFragment.loadSheetDetail()
        ssFragment.loadSheetDetail()
    }

    // ===== 底部操作按钮点击监听 =====
    fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // 取消订单：确认后调用 cancelOrder
        findViewById<Button>(R.id.bt_cancelOrder).setOnClickListener {
            // Only a dismissal that reports position 1 sends the cancel request; any other
            // position does nothing.
            ConfirmDialog(activity, object : DismissCallback {
                override fun onDismiss(position: Int) {
                    if (position == 1) cancelOrder()
                }
            }).showDownLeftRight("确认取消订单？", "再想想", "取消订单", 1)
        }
        // 重下此单：查询商品后弹出 AgainOrderPopup 复购
        findViewById<Button>(R.id.bt_againOrder).setOnClickListener {
            // Goods with itemType "2" are left out of the reorder, while pay again below copies
            // every good, including those.
            val normalGoods = ArrayList<Goods>()
            for (goods in sdFragment.goods) {
                if (goods.itemType != "2") normalGoods.add(goods)
            }
            val selectedGoods: List<Goods> = normalGoods
            if (CollectionUtils.instance.isEmpty(selectedGoods)) {
                ToastUtil.showWarning("未找到商品")
            } else {
                val builder = StringBuffer()
                for (good in selectedGoods) {
                    builder.append(good.itemNo + ",")
                }
                var itemNos = builder.toString()
                // Trims the trailing comma, for example "A1,B2," with length 6 becomes "A1,B2".
                // The empty check above keeps length - 1 from going negative.
                itemNos = itemNos.substring(0, builder.length - 1)
                loadGoodsByNos(itemNos, selectedGoods)
            }
        }
        // 再次支付：跳转 AgainPayAct
        findViewById<Button>(R.id.bt_againPay).setOnClickListener {
            // The cart in AppState is replaced with this order's goods, so anything already in it
            // is discarded before AgainPayAct opens.
            val bundle = Bundle()
            bundle.putSerializable("sheet", sheet)
            // 订单商品放入 cartGoods
            AppState.instance.cartGoods.clear()
            AppState.instance.cartGoods.addAll(sdFragment.goods)
            openActivity(AgainPayAct::class.java, bundle)
        }
        // 收货：确认后调用 confirmReceipt
        findViewById<Button>(R.id.bt_finish).setOnClickListener {
            ConfirmDialog(activity, object : DismissCallback {
                override fun onDismiss(position: Int) {
                    if (position == 1) confirmReceipt()
                }
            }).showDownLeftRight("请确认送货数量？", "再等等", "确认收货", 1)
        }
    }

    // ===== 取消订单 =====
    fun cancelOrder() {
        // Each callback branch hides the loading indicator, so it never stays on screen after a
        // reply.
        bShowLoading("正在取消...")
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        params["sheetNo"] = sheet!!.sheetNo

        ApiClient.request(this, urls.cancelOrderUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                bHideLoading()
            }

            // A reply that reached the server but was rejected shows the server's message and
            // leaves the buttons unchanged.
            override fun onBizError(bizResult: BaseBean) {
                ToastUtil.showMessage(bizResult.msg)
                bHideLoading()
            }

            override fun onSucceed(bizResult: BaseBean) {
                // Re-running the visibility rules with "4" hides cancel and pay and shows reorder.
                // The yewuyuan rule at the end also leaves pay hidden for this state.
                sheet!!.supplyFlag = "4" // 更新状态
                updateActionButtons(sheet!!)
                sdFragment.loadSheetDetail()
                bHideLoading()
            }
        })
    }

    // ===== 确认收货 =====
    fun confirmReceipt() {
        bShowLoading("正在提交...")
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        // Unlike cancel, receipt also sends the logged-in admin's dbBranchNo.
        params["dbranchNo"] = AppState.instance.admin.dbBranchNo
        params["sheetNo"] = sheet!!.sheetNo

        ApiClient.request(this, urls.submitReceiveOrderUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                bHideLoading()
            }

            override fun onBizError(bizResult: BaseBean) {
                ToastUtil.showMessage(bizResult.msg)
                bHideLoading()
            }

            override fun onSucceed(bizResult: BaseBean) {
                ToastUtil.showSuccess("收货成功")
                // With "5", confirm receipt hides because only 3, 31 and 32 show it, reorder
                // shows, and both pay rules skip 5.
                sheet!!.supplyFlag = "5" // 更新状态
                updateActionButtons(sheet!!)
                sdFragment.loadSheetDetail()
                bHideLoading()
            }
        })
    }

    /**
     * 根据编号查询商品，并调用复购弹窗显示
     */
    fun loadGoodsByNos(itemNos: String, orgGoods: List<Goods>) {
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        // The item numbers go out as one comma-joined string, and only page 1 with up to 2000
        // results is requested, so results beyond that are never merged.
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"
        ApiClient.request(activity, urls.itemSearchUrl(), params, SheetDetailCallback(orgGoods,this))
    }

    /**
     * 更新底部操作按钮可见性
     */
    fun updateActionButtons(sheet: Sheet) {
        // Every button is set to GONE before its rule runs, so calling this again after a state
        // change leaves no stale button visible.
        this.sheet = sheet

        // 取消
        findViewById<Button>(R.id.bt_cancelOrder).visibility = View.GONE
        // An approved order is not cancellable while yhApproveFlag is "0", whatever its
        // supplyFlag.
        if (sheet.approveFlag == "1" && AppState.instance.commonSetting.yhApproveFlag == "0") {
            // 不可取消
        }
        // supplyFlag 为空或 1 时可取消
        else if (StringUtils.instance.isBlank(sheet.supplyFlag) || sheet.supplyFlag == "1") {
            // transNo=="ZC" → 按 zcOrderCancelFlag 控制
            if (sheet.transNo == "ZC") {
                if (AppState.instance.commonSetting.zcOrderCancelFlag == "1") {
                    findViewById<Button>(R.id.bt_cancelOrder).visibility = View.VISIBLE
                }
            } else {
                // 按 yhOrderCancelFlag 控制
                if (AppState.instance.commonSetting.yhOrderCancelFlag == "1") {
                    findViewById<Button>(R.id.bt_cancelOrder).visibility = View.VISIBLE
                }
            }
        }

        // 收货
        findViewById<Button>(R.id.bt_finish).visibility = View.GONE
        // Receipt can only be confirmed manually when wlStatus is not "1", and only for supplyFlag
        // 3, 31 or 32.
        if (AppState.instance.commonSetting.wlStatus != "1") {
            if (sheet.supplyFlag == "3" || sheet.supplyFlag == "31" || sheet.supplyFlag == "32") {
                findViewById<Button>(R.id.bt_finish).visibility = View.VISIBLE
            }
        }

        // 重下此单
        findViewById<Button>(R.id.bt_againOrder).visibility = View.GONE
        // For example, supplyFlag "7" shows "重下此单". A yewuyuan order with supplyFlag "2" and
        // approveFlag "0" falls to the else branch and shows "选择商品" on the same button.
        if (sheet.supplyFlag == "4" || sheet.supplyFlag == "5" || sheet.supplyFlag == "51" || sheet.supplyFlag == "7" || sheet.supplyFlag == "8" || sheet.supplyFlag == "9") {
            findViewById<Button>(R.id.bt_againOrder).text = "重下此单"
            findViewById<Button>(R.id.bt_againOrder).visibility = View.VISIBLE
        } else {
            // sheetSource==yewuyuan 且未审核 → 显示"选择商品"
            if (sheet.sheetSource == "yewuyuan" && sheet.approveFlag == "0") {
                findViewById<Button>(R.id.bt_againOrder).text = "选择商品"
                findViewById<Button>(R.id.bt_againOrder).visibility = View.VISIBLE
            }
        }

        // 再次支付 — acctFlag 0或3 && (payWay==1 || onlinePayAmt>0)
        findViewById<Button>(R.id.bt_againPay).visibility = View.GONE
        // For example, acctFlag "3", payWay "2" and onlinePayAmt 10.0 with supplyFlag "2" shows
        // pay. The same order with supplyFlag "51" hides it.
        if (sheet.supplyFlag != "4" && sheet.supplyFlag != "5" && sheet.supplyFlag != "51") {
            if (sheet.acctFlag == "0" || sheet.acctFlag == "3") {
                if (sheet.payWay == "1" || sheet.onlinePayAmt > 0) {
                    findViewById<Button>(R.id.bt_againPay).visibility = View.VISIBLE
                }
            }
        }

        // sheetSource==yewuyuan 且未审核的订单也显示再次支付按钮
        if(StatusChecker.instance.isNotClosed()){
            // This rule can only turn pay on, never off, so it adds to the result of the acctFlag
            // rule above.
            if (sheet.sheetSource == "yewuyuan" && sheet.approveFlag == "0" &&
                sheet.supplyFlag != "4" && sheet.supplyFlag != "5" && sheet.supplyFlag != "51") {
                findViewById<Button>(R.id.bt_againPay).visibility = View.VISIBLE
            }
        }
    }

    /** 查询商品详情的回调 */
    class SheetDetailCallback(private val selectedGoods: List<Goods>,private val act: SheetDetailAct) : ApiObserver() {

        /**
         * This callback never shows a loading indicator, so the failure branches only show a
         * toast.
         */
        override fun onFailed(errorCode: Int, errorMeg: String) {
            ToastUtil.showError(errorMeg)
        }

        override fun onBizError(bizResult: BaseBean) {
            ToastUtil.showMessage(bizResult.msg)
        }

        override fun onSucceed(bizResult: BaseBean) {
            val items = ArrayList<Goods>()
            try {
                // The data object is turned back into JSON text so that its itemData array can be
                // read item by item.
                val dataObj = JSONObject(ApiClient.gson.toJson(bizResult.data))
                val jsonArr = dataObj.getJSONArray("itemData")
                for (i in 0 until jsonArr.length()) {
                    val goods: Goods = ApiClient.gson.fromJson(jsonArr.getJSONObject(i).toString(), Goods::class.java)
                    // A good is kept only when shopStewardDisplay is not "0" and pubStatus is "0".
                    // If every returned good is filtered out, the warning below is shown.
                    if ("0" != goods.shopStewardDisplay && "0" == goods.pubStatus) {
                        // sourceNo/sourceType 赋值
                        goods.sourceNo = AppState.instance.admin.dbBranchNo
                        goods.sourceType = "0"
                        GoodsUtil.instance.initGoods(goods as Goods)
                        // 合并原订单商品的数量、金额、价格和备注
                        for (og in selectedGoods) {
                            if (og.itemNo == goods.itemNo) {
                                // Quantities and amounts add to what the search returned, and each
                                // matching original line adds again. For example, search yhQty 0
                                // plus two original lines of 2 and 3 gives 5. Price and memo are
                                // simply taken from the last matching line.
                                goods.yhQty = goods.yhQty + og.yhQty
                                goods.subAmt = goods.subAmt + og.subAmt
                                goods.validPrice = og.validPrice
                                goods.memo = og.memo
                            }
                        }
                        items.add(goods)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // If parsing throws partway through, the goods collected so far are still shown. An
            // empty result is reported as "商品已停售".
            if (CollectionUtils.instance.isEmpty(items)) {
                ToastUtil.showWarning("商品已停售")
            } else {
                AgainOrderPopup(act).showPopup(items)
            }
        }
    }

    // ===== inner class =====
    class SheetDetailPagerAdapter(
        private val fragments: List<BaseFragment>,
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {
        /**
         * Returns the stored fragment rather than creating a new one, which is why onRestart can
         * call these same instances directly.
         */
        override fun getItem(position: Int): BaseFragment = fragments[position]
        override fun getCount(): Int = fragments.size
        /**
         * Any position other than 0 gets the status title, which matches the two-item list.
         */
        override fun getPageTitle(position: Int): CharSequence =
            if (position == 0) "订单详情" else "订单状态"
    }
}
