/*
 * Drives a goods catalogue screen with a category list (rcv_cls) beside a goods list (rcv_goods),
 * fed by GoodsPresenter. initView builds both adapters and asks the presenter for categories. The
 * presenter answers through showCategories, which picks the first- and second-level selection and
 * calls showFirstCls. showFirstCls sends the request to loadBranchGoods or loadCylaRio depending
 * on supplierNo, and results come back through showGoods. selectedClsSecond is shared by the
 * refresh handler and selectDefaultCls, while the tab bar and stock checkbox write sort and filter
 * state on the presenter before calling applyFilters.
 */
package com.bradavia.bbl.mvp.main.goods

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseMvpFragment
import app.common.CollectionUtils
import app.common.StringUtils
import app.goods.category.CartFlyAnimator
import app.goods.category.GoodsCategoryAdapter
import app.goods.category.GoodsView
import app.goods.promo.GoodsImageCallback
import app.session.AppState
import app.session.StatusChecker
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.permissionx.guolindev.PermissionX
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsClsFirst
import com.bradavia.bbl.bean.GoodsClsSecond
import com.bradavia.bbl.dialog.BrandPopup
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.mvp.goods.goods_ofen.GoodsOfenAct
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.bbl.mvp.goods.search_goods.SearchGoodsAct
import com.bradavia.bbl.mvp.main.MainAct
import toast.ToastUtil
import kotlinx.android.synthetic.main.fragment_goods.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import kotlinx.android.synthetic.main.layout_loading.view.*
import ui.ListAnimations
import ui.RecyclerLayouts

class GoodsFragment : BaseMvpFragment<GoodsView, GoodsPresenter>(), GoodsView, GoodsImageCallback {

    /**
     * The last second-level category given to showFirstCls; pull-to-refresh reloads it, and while
     * it is null refresh reloads the whole category tree instead.
     */
    private var selectedClsSecond: GoodsClsSecond? = null
    private var firstStart = true
    /**
     * Mirrors onHiddenChanged so that onStart does not rebind the goods list while the fragment is
     * hidden.
     */
    private var hidden = false

    lateinit var clsAdapter: GoodsCategoryAdapter
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>
    lateinit var mainAct: MainAct

    /**
     * The empty click listener makes the placeholder clickable, so taps on it are absorbed rather
     * than reaching the views beneath.
     */
    private fun createLoadingView(msg: String = "正在加载...") =
        layoutInflater.inflate(R.layout.layout_loading, rcv_goods, false).apply {
            tv_loading.text = msg
            setOnClickListener { }
        }

    private fun createEmptyView(msg: String = "没有数据...") =
        layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false).apply {
            tv_notData.text = msg
            setOnClickListener { }
        }

    override fun initView(savedInstanceState: Bundle?, view: View) {
        // This cast requires the host activity to be MainAct and throws otherwise.
        mainAct = activity as MainAct
        initListeners()
        clsAdapter = GoodsCategoryAdapter(this)
        rcv_cls.layoutManager = LinearLayoutManager(hostActivity)
        rcv_cls.adapter = clsAdapter
        // Stays hidden until showCategories receives a non-empty list.
        rcv_cls.visibility = View.GONE
        if (AppState.currentAddress == "1") {
            wmv.visibility = View.VISIBLE
            wmv.setMarkText(AppState.admin.branchNo)
        }
        RecyclerLayouts.setBaseVertical(hostActivity, rcv_goods)
        RecyclerLayouts.setItemDecoration(rcv_goods, 2, 2, 0, 0)
        goodsAdapter = GoodsAdapter.createGoodsAdapter(hostActivity,1, this)
        // The loading view acts as the empty view until showGoods replaces it with real rows or
        // the "no data" view.
        goodsAdapter.setEmptyView(createLoadingView())
        val footerView = LayoutInflater.from(hostActivity).inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.addFooterView(footerView)
        rcv_goods.adapter = goodsAdapter
        presenter.searchGoodsClassification()
    }

    override fun createPresenter(): GoodsPresenter = GoodsPresenter(this)

    override fun getLayoutId(): Int = R.layout.fragment_goods

    @SuppressLint("SetTextI18n")
    public fun showFirstCls(firstCls: GoodsClsFirst, secondCls: GoodsClsSecond?,withGoods:Boolean = true) {
        selectedClsSecond = secondCls
        if (StringUtils.isBlank(firstCls.supplierName) && StringUtils.isBlank(firstCls.customDescription)) {
            ll_clsMsg.visibility = View.GONE
        } else {
            ll_clsMsg.visibility = View.VISIBLE
            if (StringUtils.isBlank(firstCls.supplierName)) {
                tv_clsMsg.visibility = View.GONE
            } else {
                tv_clsMsg.visibility = View.VISIBLE
                tv_clsMsg.text = "${firstCls.supplierName}    起送价:${firstCls.minDeliveryMomey}"
            }
            if (StringUtils.isBlank(firstCls.customDescription)) {
                tv_memo.visibility = View.GONE
            } else {
                tv_memo.visibility = View.VISIBLE
                tv_memo.text = firstCls.customDescription
            }
        }
        if (secondCls == null || StringUtils.isBlank(secondCls.clsNo)) {
            ToastUtil.showInfo("未找到类别")
            return
        }
        // A blank supplierNo routes to loadBranchGoods, any other value to loadCylaRio; withGoods
        // is passed through unchanged.
        if (StringUtils.isBlank(secondCls.supplierNo)) {
            presenter.loadBranchGoods(secondCls,withGoods)
        } else {
            presenter.loadCylaRio(secondCls,withGoods)
        }
    }

    /**
     * An empty list shows the empty view and leaves the category list hidden.
     */
    override fun showCategories(goodsClsList: List<GoodsClsFirst>) {
        if (CollectionUtils.isListEmpty(goodsClsList)) {
            goodsAdapter.setEmptyView(createEmptyView("未找到类别信息"))
            return
        }
        // The adapter's remembered indexes are reused when still in range, otherwise the first
        // entry is taken. For example, firstIndex 3 against a two-item list falls back to index 0,
        // and secondIndex is checked against that entry's own second-level list in the same way.
        if (goodsClsList.size > clsAdapter.firstIndex) {
            rcv_cls.visibility = View.VISIBLE
            rcv_cls.animation = ListAnimations.moveToRightVisible()
            // The chosen first-level category is expanded or collapsed according to
            // StatusChecker.isOrderClosed() each time the list is shown.
            goodsClsList[clsAdapter.firstIndex].isExpanded = StatusChecker.isOrderClosed()
            clsAdapter.selectedFirst = goodsClsList[clsAdapter.firstIndex]
            val clsList = clsAdapter.selectedFirst!!.goodsClsSecondList
            // When the chosen first-level entry has no second-level list, selectedSecond is left
            // as it was.
            if (!CollectionUtils.isListEmpty(clsList)) {
                if (clsList.size > clsAdapter.secondIndex) {
                    clsAdapter.selectedSecond = clsList[clsAdapter.secondIndex] as GoodsClsSecond
                } else {
                    clsAdapter.selectedSecond = clsList.first() as GoodsClsSecond
                }
            }
        } else {
            rcv_cls.visibility = View.VISIBLE
            rcv_cls.animation = ListAnimations.moveToRightVisible()
            goodsClsList.first().isExpanded = StatusChecker.isOrderClosed()
            clsAdapter.selectedFirst = goodsClsList.first()
            val clsList = clsAdapter.selectedFirst!!.goodsClsSecondList
            if (!CollectionUtils.isListEmpty(clsList)) {
                if (clsList.size > clsAdapter.secondIndex) {
                    clsAdapter.selectedSecond = clsList[clsAdapter.secondIndex] as GoodsClsSecond
                } else {
                    clsAdapter.selectedSecond = clsList.first() as GoodsClsSecond
                }
            }
        }
        clsAdapter.data.clear()
        clsAdapter.setList(goodsClsList)
        // A pending selection from MainAct is applied only when both numbers are non-blank, then
        // cleared so later calls fall back to the remembered selection.
        if (!StringUtils.isBlank(mainAct.pendingClsNo) && !StringUtils.isBlank(mainAct.pendingSourceNo)) {
            selectCls(mainAct.pendingClsNo, mainAct.pendingSourceNo)
            mainAct.pendingClsNo = ""
            mainAct.pendingSourceNo = ""
        } else {
            if (clsAdapter.selectedFirst != null && clsAdapter.selectedSecond != null) {
                showFirstCls(clsAdapter.selectedFirst!!, clsAdapter.selectedSecond!!)
            }else{
                // No usable second-level selection, so the goods list is emptied and shows the
                // empty view.
                showGoods(arrayListOf())
            }
        }
    }

    override fun showLoading() {
        bShowLoading()
    }

    override fun hideLoading() {
        bHideLoading(200)
    }

    /**
     * An empty result clears the rows and shows the empty view; a non-empty one scrolls back to
     * the top so a newly loaded category starts at its first item.
     */
    override fun showGoods(goodsList: List<Goods>) {
        if (CollectionUtils.isListEmpty(goodsList)) {
            goodsAdapter.setList(arrayListOf())
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            goodsAdapter.setList(goodsList)
            rcv_goods.scrollToPosition(0)
        }
    }

    override fun onImageAttached(iv_pic: ImageView) {
        if (mainAct != null) {
            // Animates the tapped item image flying toward MainAct's target view inside its
            // content view.
            CartFlyAnimator.startFly(hostActivity, iv_pic, mainAct.contentView, mainAct.tartgetView)
        }
    }

    private fun initListeners() {
        // ScanOrderAct opens only once the camera permission is granted. A reason dialog is shown
        // before requesting, and a settings dialog when the request is forwarded there.
        ll_scanOrder.setOnClickListener {
            PermissionX.init(hostActivity)
                .permissions("android.permission.CAMERA")
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(deniedList, "快购宝使用扫码时需要获取相机权限", "确定", "取消")
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(deniedList, "快购宝使用扫码时需要获取相机权限，请在应用设置中开启相机权限", "确定", "取消")
                }
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        openActivity(ScanOrderAct::class.java)
                    } else {
                        ToastUtil.d("您拒绝了权限")
                    }
                }
        }
        tv_searchGoods.setOnClickListener { openActivity(SearchGoodsAct::class.java) }
        ll_ofen.setOnClickListener { openActivity(GoodsOfenAct::class.java) }
        // The refresh indicator is finished immediately rather than after the reload. The reload
        // follows the same supplierNo routing as showFirstCls, with the presenter's default for
        // withGoods.
        refreshLayout.setOnRefreshListener { layout ->
            layout.finishRefresh()
            AppState.lastRequestTimes.clear()
            if (selectedClsSecond == null) {
                presenter.searchGoodsClassification()
            } else {
                if (StringUtils.isBlank(selectedClsSecond!!.supplierNo)) {
                    presenter.loadBranchGoods(selectedClsSecond!!)
                } else {
                    presenter.loadCylaRio(selectedClsSecond!!)
                }
            }
        }
        tab_layout.configTabLayoutConfig {
            // Index 2 opens the brand popup instead of sorting: it records sortType 2, passes the
            // checked brand numbers to applyFilters, greys the price tab and returns early. Index
            // 1 (price) is handled even when tapped again, and isRevertSelect then flips
            // priceAscending. For example, a second tap on price switches the icon between sort_up
            // and sort_dwon. Other indexes are handled only when they differ from the current
            // sortType.
            onSelectIndexChange = h@{ position, selectIndexList, isRevertSelect, isSelectItem ->
                if (selectIndexList.first() == 2) {
                    presenter.sortType = selectIndexList.first()
                    if (CollectionUtils.isListEmpty(presenter.brandList)) {
                        ToastUtil.showInfo("该类别没有品牌信息")
                    } else {
                        XPopup.Builder(hostActivity)
                            .atView(tab_layout)
                            .hasShadowBg(false)
                            .asCustom(BrandPopup(hostActivity, presenter.brandList, object :
                                BrandPopup.ICheckBrand {
                                override fun onBrandsChecked(brandNos: String) {
                                    presenter.applyFilters(brandNos)
                                }
                            })).show()
                    }
                    tvSortPrice.setTextColor(mainAct.inactiveColor)
                    ivSortPrice.setColorFilter(mainAct.inactiveColor)
                    return@h
                }
                if (selectIndexList.first() == 1 || presenter.sortType != selectIndexList.first()) {
                    if (isRevertSelect) {
                        presenter.priceAscending = !presenter.priceAscending
                    }
                    presenter.sortType = selectIndexList.first()
                    presenter.applyFilters()
                    tvSortPrice.setTextColor(if (selectIndexList.first() == 1) mainAct.activeColor else mainAct.inactiveColor)
                    ivSortPrice.setImageResource(if (presenter.priceAscending) R.mipmap.sort_up else R.mipmap.sort_dwon)
                    ivSortPrice.setColorFilter(if (selectIndexList.first() == 1) mainAct.activeColor else mainAct.inactiveColor)
                }
            }
        }
        // Stores the stock filter on the presenter and re-applies all filters at once.
        cb_hasStock.setOnCheckedChangeListener { _, isChecked ->
            presenter.stockFilter = isChecked
            presenter.applyFilters()
        }

    }

    override fun onImageReset() {
        mainAct.onGoodsUpdated()
    }

    /**
     * When the fragment becomes visible, every row is rebound so its displayed values are redrawn.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        this.hidden = hidden
        if (!hidden) {
            goodsAdapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Rebinds the goods rows on each start unless the fragment is hidden.
     */
    override fun onStart() {
        super.onStart()
        firstStart = false
        if (!hidden) {
            goodsAdapter.notifyDataSetChanged()
        }
    }

    fun selectCls(clsNo: String,sourceNo: String) {
        clsAdapter.selectCategoryByNo(clsNo,sourceNo)
    }

    /**
     * Runs only when nothing is selected or the current category belongs to a supplier. It
     * switches to the first top-level category with a blank supplierNo, passing an empty sourceNo,
     * and does nothing if there is no such category.
     */
    fun selectDefaultCls() {
        if (selectedClsSecond == null || !StringUtils.isBlank(selectedClsSecond!!.supplierNo)) {
            for (cls in presenter.firstClsList) {
                if (StringUtils.isBlank(cls.supplierNo)) {
                    selectCls(cls.clsNo,"")
                    break
                }
            }
        }
    }
}
