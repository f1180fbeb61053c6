/*
 * Drives a search-then-detail screen: a keyword that is typed, scanned or picked from stored
 * history goes to the presenter's searchGoods, and the presenter answers through showGoods. Zero
 * results fall back to the history panel, and one result goes straight to showGoodsDetail. Several
 * results appear in a selection popup, where a row click calls showGoodsDetail and dismisses the
 * popup. showGoodsDetail fills the goods header, clears the batch list behind a loading view and
 * asks the presenter for batches, which arrive in showBatches. The two adapter fields and
 * popupView are the state these callbacks share.
 */
package com.bradavia.bbl.mvp.mine.batch

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsBatch
import com.bradavia.bbl.bean.SearchHistory
import com.bradavia.bbl.dialog.SelectPopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.goods.scan.ScanAct

import app.net.SupplierUrls
import app.goods.promo.GoodsItemBinder
import app.search.SearchPresenter
import app.search.SearchView
import app.permission.PermissionRequester
import ui.RecyclerLayouts

import toast.ToastUtil

import app.common.CollectionUtils
import app.common.NumberFormatter

import org.litepal.LitePal

import adapter.QuickAdapter

import kotlinx.android.synthetic.main.act_mine_batch.*

/**
 * 批次查询页面
 * - 搜索商品，选择后显示商品信息 + 批次列表
 */
class BatchAct : BaseMvpActivity<SearchView, SearchPresenter>(), SearchView {

    // Built in initGoodsList and never attached to a RecyclerView here; showGoods fills it and
    // hands it to the selection popup.
    var goodsAdapter: QuickAdapter<Goods, BaseViewHolder>? = null
    var batchAdapter: QuickAdapter<GoodsBatch, BaseViewHolder>? = null
    // Holds the popup from the last multi-result search so a row click can dismiss it; it is never
    // cleared, only replaced by the next popup.
    var popupView: BasePopupView? = null

    override fun getLayoutId(): Int = R.layout.act_mine_batch

    override fun createPresenter(): SearchPresenter = SearchPresenter(this)

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "批次查询"

        // initGoodsList and initBatchList must run before any presenter callback, since showGoods,
        // showGoodsDetail and showBatches use the adapters through !!.
        bindListeners()
        loadSearchHistory()
        initGoodsList()
        initBatchList()
    }

    /**
     * Bind all click / action listeners for this screen.
     */
    fun bindListeners() {
        iv_back.setOnClickListener { finish() }
        iv_scan.setOnClickListener {
            // Camera permission is requested on every tap, and the scanner opens only when every
            // requested permission is granted.
            PermissionRequester.init(activity)
                .permissions(Manifest.permission.CAMERA)
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(deniedList, "示例商城使用扫码时需要获取相机权限", "确定", "取消")
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(deniedList, "示例商城使用扫码时需要获取相机权限，请在应用设置中开启相机权限", "确定", "取消")
                }
                .request { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        // DEFAULT_DELAY is passed as the request code; onActivityResult ignores it
                        // and checks only the result code.
                        openActivityResout(ScanAct::class.java, DEFAULT_DELAY)
                    } else {
                        ToastUtil.show("您拒绝了权限")
                    }
                }
        }
        // Returning true consumes the search action; other IME actions return false and get their
        // default handling.
        et_content.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                // The keyword is trimmed, and an empty field still starts a search with an empty
                // string.
                presenter.searchGoods(et_content.text.toString().trim())
                true
            } else false
        }
        tv_cleanHistory.setOnClickListener {
            // Deletes every stored row with searchType "2", the same filter loadSearchHistory
            // reads; the panel is hidden but the adapter keeps its rows until the next load.
            LitePal.deleteAll(SearchHistory::class.java, "searchType = ?", "2")
            ll_history.visibility = View.GONE
        }
    }

    fun initGoodsList() {
        goodsAdapter = object : QuickAdapter<Goods, BaseViewHolder>(R.layout.item_goods_select, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: Goods) {
                // 图片
                val picUrl = if (item.picUrl.contains(",")) item.picUrl.split(",")[0] else item.picUrl
                // The URL is the picture base, the item number, "/" and the first name in picUrl,
                // so picUrl "a.jpg,b.jpg" for item "1001" loads base + "1001/a.jpg".
                Glide.with(activity)
                    .load(SupplierUrls.getItemInfoPicUrl() + item.itemNo + "/" + picUrl)
                    .placeholder(R.mipmap.loading_pic)
                    .error(R.mipmap.erro)
                    .into(holder.getView<ImageView>(R.id.iv_pic))

                // 库存类型
                GoodsItemBinder.bindStockType(activity, holder.getView<TextView>(R.id.tv_stockType), item)

                holder.setText(R.id.tv_itemName, item.itemName)
                holder.setText(R.id.tv_itemNo, item.itemNo)
                holder.setText(R.id.tv_itemSubNo, item.itemSubno)
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setText(R.id.tv_price, NumberFormatter.formatDouble(item.price))

                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    // The detail is filled before the popup created in showGoods is dismissed.
                    showGoodsDetail(item)
                    popupView?.dismiss()
                }
            }
        }
    }

    fun initBatchList() {
        // Layout and spacing are set once; later calls only swap the adapter's list and empty
        // view.
        RecyclerLayouts.setBaseVertical(activity, rcv_batch)
        RecyclerLayouts.setItemDecoration(rcv_batch, 5, 5, 0, 0)
        batchAdapter = BatchItemAdapter(ArrayList())
        rcv_batch.adapter = batchAdapter
    }

    fun loadSearchHistory() {
        // The result is copied into a MutableList because HistoryAdapter takes one and removes
        // rows from its data on delete.
        val historyList = LitePal.where("searchType = ?", "2").find(SearchHistory::class.java)
        val keywords = historyList.toMutableList()

        // With no stored keywords the panel is hidden and any earlier adapter is left as it was.
        if (CollectionUtils.isListEmpty(keywords)) {
            ll_history.visibility = View.GONE
            return
        }

        ll_history.visibility = View.VISIBLE
        RecyclerLayouts.setBaseVertical(activity, rcv_history)
        RecyclerLayouts.setItemDecoration(rcv_history, 5, 5, 0, 0)
        // A new adapter is built on every call, so each reload shows the current stored rows; it
        // gets this activity so it can search and hide the panel.
        rcv_history.adapter = HistoryAdapter(keywords, this)
    }

    // ── SearchView ──────────────────────────────

    override fun showGoods(goodsList: List<Goods>) {
        // An empty result hides the goods header and batch list and shows the stored keywords
        // again.
        if (CollectionUtils.isListEmpty(goodsList)) {
            ll_goods.visibility = View.GONE
            rcv_batch.visibility = View.GONE
            loadSearchHistory()
        } else if (goodsList.size == 1) {
            ll_history.visibility = View.GONE
            val goods = goodsList.first()
            showGoodsDetail(goods)
        } else {
            ll_history.visibility  = View.GONE
            // For several matches the shared adapter gets the whole list; the chosen row calls
            // showGoodsDetail and dismisses popupView.
            goodsAdapter!!.setList(goodsList)
            popupView = SelectPopup<Goods>(activity).show3("请选择", goodsAdapter!!)
        }
    }

    /** 点击单个商品：显示商品详情 + 加载批次 */
    fun showGoodsDetail(goods: Goods) {
        ll_goods.visibility = View.VISIBLE

        // Same first-picture rule as the popup rows.
        val picUrl = if (goods.picUrl.contains(",")) goods.picUrl.split(",")[0] else goods.picUrl
        Glide.with(activity)
            .load(SupplierUrls.getItemInfoPicUrl() + goods.itemNo + "/" + picUrl)
            .placeholder(R.mipmap.loading_pic)
            .error(R.mipmap.erro)
            .into(iv_pic)

        GoodsItemBinder.bindStockType(activity, tv_stockType, goods)
        tv_itemName.text = goods.itemName
        tv_itemNo.text = goods.itemNo
        tv_itemSubNo.text = goods.itemSubno
        tv_itemSize.text = goods.itemSize
        tv_price.text = NumberFormatter.formatDouble(goods.price)

        // 先显示商品信息 + loading 批次列表
        rcv_batch.visibility = View.VISIBLE
        // Clearing first drops the previous goods' batches while this goods' batches load.
        batchAdapter!!.setList(ArrayList())
        batchAdapter!!.setEmptyView(createLoadingView())

        // Batches are requested by item number, and the reply comes back in showBatches.
        presenter.loadBatches(goods.itemNo)
    }

    override fun showBatches(goodsBatchList: List<GoodsBatch>) {
        // The list is replaced first; only an empty reply swaps the loading view for the
        // empty-message view.
        batchAdapter!!.setList(goodsBatchList)
        if (CollectionUtils.isListEmpty(goodsBatchList)) {
            batchAdapter!!.setEmptyView(createEmptyView())
        }
    }

    override fun showLoading() {
        // Delegates to the base activity's loading indicator with a fixed querying message.
        bShowLoading("正在查询...")
    }

    override fun hideLoading() {
        bHideLoading()
    }

    // ── 扫码 ────────────────────────────────────

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only resultCode is checked, so any result returning LONG_DELAY starts a search.
        // Missing extras end here, and a missing "scanResult" key still searches with an empty
        // keyword.
        if (resultCode == LONG_DELAY) {
            val bundle = data?.extras ?: return
            val scanResult = bundle.getString("scanResult", "").trim()
            // The scanned text goes into the search field, as history clicks do, so the field
            // shows what was searched.
            et_content.setText(scanResult)
            presenter.searchGoods(scanResult)
        }
    }

    // ── 空视图 / 加载视图 ───────────────────────

    fun createEmptyView(hintText: String = "没有找到批次信息..."): View {
        // Inflated against rcv_batch without attaching, so it gets list layout params while the
        // adapter decides where it is placed.
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_batch, false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = hintText
        // The empty listener makes the view clickable, so it consumes taps.
        emptyView.setOnClickListener { }
        return emptyView
    }

    fun createLoadingView(hintText: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, rcv_batch, false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = hintText
        loadingView.setOnClickListener { }
        return loadingView
    }

}
