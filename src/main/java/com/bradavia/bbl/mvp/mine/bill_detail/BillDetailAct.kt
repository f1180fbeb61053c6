/*
 * Shows one bill: the header comes straight from the Bill passed in the intent, and the goods list
 * is filled later by the presenter. initData first fills the header fields. It then creates the
 * adapter with a loading placeholder, and only after that calls loadBillDetails. That order
 * matters because onDetailsLoaded dereferences billDetailAdapter with !!, so the adapter must
 * exist before any result arrives. The presenter answers through onDetailsLoaded, which either
 * shows the rows or swaps the placeholder for the empty view.
 */
package com.bradavia.bbl.mvp.mine.bill_detail

import com.chad.library.adapter.base.BaseQuickAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.billdetail.BillDetailPresenter
import app.billdetail.BillDetailView
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.net.SupplierUrls
import app.session.AppState

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Bill
import com.bradavia.bbl.bean.BillDetail
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity

import kotlinx.android.synthetic.main.act_mine_bill_detail.*

import com.lxj.xpopup.XPopup

import ui.GlideImageLoader
import ui.RecyclerLayouts


class BillDetailAct : BaseMvpActivity<BillDetailView, BillDetailPresenter>(), BillDetailView {
    private var billDetailAdapter: BaseQuickAdapter<BillDetail, BaseViewHolder>? = null

    @SuppressLint("SetTextI18n")
    override fun initData(bundle: Bundle?) {
        tv_topTitle.setText("对账单详情")
        initClickListeners()
        // Fails fast with an exception if the intent has no "bundle" extra or its "bill" entry is
        // not a Bill.
        val bill = intent.getBundleExtra("bundle")!!.get("bill") as Bill

        // 顶部
        tv_sheetNo.setText(bill.sheetNo)
        // workDate is split into separate date and time texts by DateUtils.
        tv_date.setText(DateUtils.getDatePart(bill.workDate))
        tv_time.setText(DateUtils.getTimePart(bill.workDate))
        tv_sheetMoney.setText(NumberFormatter.formatDouble(bill.sheetAmt))
        // When imgName is blank, the image entry keeps its layout visibility and gets no click
        // listener. Otherwise the viewer opens picUrl + imgName with the save button hidden.
        if (!StringUtils.isBlank(bill.imgName)) {
            ll_topRight.setVisibility(View.VISIBLE)
            tv_topRight.setText("欠款图片")
            ll_topRight.setOnClickListener {
                XPopup.Builder(activity)
                    .asImageViewer(
                        null, AppState.commonSetting.picUrl + bill.imgName,
                        GlideImageLoader(0)
                    )
                    .isShowSaveButton(false)
                    .show()
            }
        }
        // A status code other than "0", "1" or "2" leaves its part empty. For example, payStatus
        // "1" with receiptStatus "9" shows "已支付 " with a trailing space.
        var payStr = ""
        when (bill.payStatus) {
            "0" -> payStr = "未支付"
            "1" -> payStr = "已支付"
            "2" -> payStr = "部分支付"
        }
        var receiptStr = ""
        when (bill.receiptStatus) {
            "0" -> receiptStr = "未收款"
            "1" -> receiptStr = "已收款"
            "2" -> receiptStr = "部分收款"
        }
        tv_state.setText("$payStr $receiptStr")

        // 列表
        initRecyclerView()
        // 请求数据
        presenter.loadBillDetails(bill)
    }

    /**
     * An empty result replaces the loading placeholder with the empty view. A non-empty result
     * replaces the adapter's data, and the rows then take the place of the placeholder.
     */
    override fun onDetailsLoaded(billDetailList: List<BillDetail>) {
        if (CollectionUtils.isListEmpty(billDetailList)) {
            billDetailAdapter!!.setEmptyView(createEmptyView())
        } else {
            billDetailAdapter!!.setList(billDetailList)
        }
    }

    /**
     * Inflated against rcv_goods without attaching, so the view gets the list's layout params. The
     * empty click listener makes the placeholder clickable, so taps stop at it.
     */
    private fun createEmptyView(text: String = "没有数据..."): View {
        val view = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        val tv_notData = view.findViewById<TextView>(R.id.tv_notData)
        tv_notData.text = text
        view.setOnClickListener { }
        return view
    }

    /**
     * Set up the same way as the empty view. It stays visible until onDetailsLoaded runs.
     */
    private fun createLoadingView(text: String = "正在加载..."): View {
        val view = layoutInflater.inflate(R.layout.layout_loading, rcv_goods, false)
        val tv_loading = view.findViewById<TextView>(R.id.tv_loading)
        tv_loading.text = text
        view.setOnClickListener { }
        return view
    }

    private fun initRecyclerView() {
        val activity = this
        RecyclerLayouts.setBaseVertical(activity, rcv_goods)
        RecyclerLayouts.setItemDecoration(rcv_goods, 7, 7, 0, 0)
        val billDetailList = ArrayList<BillDetail>()
        // The adapter starts with an empty list, so the empty view set below is what shows at
        // first.
        billDetailAdapter = object : BaseQuickAdapter<BillDetail, BaseViewHolder>(
            R.layout.item_mine_sheet_goods, billDetailList
        ) {
            override fun convert(holder: BaseViewHolder, item: BillDetail) {
                // imgName may hold several comma-separated names, and only the first is loaded.
                // For example, "a.jpg,b.jpg" gives the URL base + itemNo + "/a.jpg".
                var imgName = if (item.imgName.contains(",")) {
                    item.imgName.split(",")[0]
                } else {
                    item.imgName
                }
                Glide.with(activity)
                    .load(SupplierUrls.getItemInfoPicUrl() + item.itemNo + "/" + imgName)
                    .placeholder(R.mipmap.loading_pic)
                    .error(R.mipmap.erro)
                    .into(holder.getView<ImageView>(R.id.iv_pic))

                // The item layout is shared with other screens, so the selection, gift, message
                // and quantity-difference parts are hidden on every bind.
                holder.setGone(R.id.iv_select, true)
                holder.setGone(R.id.tv_gift, true)

                holder.setText(R.id.tv_itemName, item.itemName)
                holder.setText(R.id.tv_itemSubNo, item.itemSubno)
                holder.setText(R.id.tv_itemNo, item.itemNo)
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setText(R.id.tv_itemPrice, NumberFormatter.formatDouble(item.validPrice))

                holder.setGone(R.id.ll_doMsg, true)
                holder.setGone(R.id.ll_diffQty, true)
            }
        }
        // The loading view stays in place until onDetailsLoaded replaces it.
        billDetailAdapter!!.setEmptyView(createLoadingView())
        rcv_goods.setAdapter(billDetailAdapter)
    }

    override fun createPresenter(): BillDetailPresenter {
        return BillDetailPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mine_bill_detail
    }

    private fun initClickListeners() {
        iv_back.setOnClickListener { finish() }
    }
}
