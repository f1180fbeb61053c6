/*
 * Shows the user's invoice entries, each a taxpayer and tax number, and in type 1 mode acts as a
 * picker that returns the chosen Receipt to the calling screen. initData reads the mode and
 * preselection, builds the list with a loading view, and then asks ReceiptPresenter to load; the
 * presenter answers through onReceiptsLoaded. Selection lives only in the selectId field, and the
 * adapter recomputes each row's check state from it whenever rows are bound. Add, edit and delete
 * actions go from popups or row views to the presenter, and blank input is rejected before any
 * presenter call.
 */
package com.bradavia.bbl.mvp.mine.receipt

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Receipt
import com.bradavia.bbl.dialog.ReceiptPopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity


import compat.ResourceUtils

import toast.ToastUtil

import receipt.ReceiptPresenter
import receipt.ReceiptView

import adapter.QuickAdapter

import app.common.CollectionUtils
import app.common.StringUtils

import ui.RecyclerLayouts

/**
 * 我的发票
 */
class ReceiptAct : BaseMvpActivity<ReceiptView, ReceiptPresenter>(), ReceiptView {
    override fun getLayoutId(): Int {
        return R.layout.act_mine_receipt
    }

    override fun createPresenter(): ReceiptPresenter {
        return ReceiptPresenter(this)
    }

    override fun initData(bundle: Bundle?) {
        // Resolves theme attributes to colour resources, which are later used to tint the selected
        // and unselected check icons.
        baseColor = ResourceUtils.getColor(activity, TypedValue().let { theme.resolveAttribute(R.attr.baseTheme, it, true); it.resourceId })
        grayColor = ResourceUtils.getColor(activity, TypedValue().let { theme.resolveAttribute(R.attr.gray_bf, it, true); it.resourceId })
        // The caller must supply a "bundle" extra, because the !! throws a NullPointerException if
        // it is missing.
        var bundle = intent.getBundleExtra("bundle")!!
        // Type 1 means picker mode. Any other value, including the default 0, hides the bottom
        // cancel and confirm bar.
        type = bundle.getInt("type", 0)
        // The id to preselect. It defaults to an empty string when the extra is absent.
        selectId = bundle.getString("selectId", "")!!
        if (type == 1) findViewById<TextView>(R.id.tv_topTitle).text = "选择发票"
        else {
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
            findViewById<TextView>(R.id.tv_topTitle).text = "我的发票"
        }
        findViewById<ImageView>(R.id.iv_topRight).setImageResource(R.mipmap.add)
        findViewById<ImageView>(R.id.iv_topRight).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_topRight).visibility = View.VISIBLE
        setListeners()
        initRecycler()
        // The recycler must be built before loading starts, since onReceiptsLoaded dereferences
        // adapter with !!.
        presenter.loadReceipts()
    }

    /**
     * Tint applied to the check icon of the selected row. grayColor below tints the unselected
     * rows.
     */
    var baseColor = 0
    var grayColor = 0
    var type = 0
    var adapter: QuickAdapter<Receipt, BaseViewHolder>? = null
    var selectId = ""
    fun setListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.ll_topRight).setOnClickListener {
            // Mode 0 opens the popup for a new entry. A blank taxpayer or tax number shows a toast
            // instead of calling the presenter.
            ReceiptPopup(activity, object : ReceiptPopup.ReceiptListener {
                override fun onSave(type: Int, taxpayer: String, taxNumber: String) {
                    if (StringUtils.isBlank(taxpayer) || StringUtils.isBlank(taxNumber))
                        ToastUtil.showLong("单位和税务号不能为空")
                    else presenter.saveReceipt(taxpayer, taxNumber)
                }
            }).showReceiptDialog(0)
        }
        // Cancel still returns a result, using an empty Receipt, so the caller always gets a
        // "receipt" extra with the MEDIUM_DELAY result code.
        findViewById<Button>(R.id.bt_cancel).setOnClickListener {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putSerializable("receipt", Receipt())
            intent.putExtras(bundle)
            setResult(MEDIUM_DELAY, intent)
            finish()
        }
        findViewById<Button>(R.id.bt_sure).setOnClickListener {
            var receipt: Receipt? = null
            // Takes the first item whose id matches selectId.
            for (re in adapter!!.data)
                if (re.id == selectId) {
                    receipt = re
                    break
                }
            // If selectId matches no loaded item, for example the empty default, the user stays on
            // the screen and sees a toast.
            if (receipt == null) {
                ToastUtil.showShort("请选择发票")
                return@setOnClickListener
            }
            val intent = Intent()
            val bundle = Bundle()
            bundle.putSerializable("receipt", receipt)
            intent.putExtras(bundle)
            setResult(MEDIUM_DELAY, intent)
            finish()
        }
    }

    override fun onReceiptsLoaded(receiptList: MutableList<Receipt>?) {
        // 更新发票列表
        adapter!!.setList(receiptList)
        // setList replaces the whole list. A null or empty result swaps the initial loading view
        // for the "no data" view.
        if (CollectionUtils.isListEmpty(receiptList)) adapter!!.setEmptyView(createEmptyView())
    }

    override fun hideLoading() {
        bHideLoading()
    }

    override fun showLoading(text: String?) {
        // A null message is passed on as an empty string.
        bShowLoading(text ?: "")
    }

    // 该方法用于创建一个空视图，参数text为可选参数，默认值为"没有数据..."
    fun createEmptyView(text: String = "没有数据..."): View {
        // 通过布局填充器将布局文件R.layout.layout_empty填充为View对象view
        val view =
            layoutInflater.inflate(R.layout.layout_empty, findViewById<RecyclerView>(R.id.rcv_receipt), false)
        // 给view中的textView(id为R.id.tv_notData)设置文本为text
        view.findViewById<TextView>(R.id.tv_notData).setText(text)
        // 给view默认的点击事件
        view.setOnClickListener { }
        return view
    }

    // 该方法用于创建一个加载视图，参数text为要显示的文本，默认为"正在加载..."
    fun createLoadingView(text: String = "正在加载..."): View {
        // 通过布局填充器将布局文件R.layout.layout_loading填充为View对象
        val view = layoutInflater.inflate(R.layout.layout_loading, findViewById<RecyclerView>(R.id.rcv_receipt), false)
        // 将文本设置为tv_loading的文本内容
        view.findViewById<TextView>(R.id.tv_loading).setText(text)
        // 为view设置默认点击事件
        view.setOnClickListener { }
        return view
    }

    fun initRecycler() {
        RecyclerLayouts.setBaseVertical(activity, findViewById<RecyclerView>(R.id.rcv_receipt))
        RecyclerLayouts.setItemDecoration(
            findViewById<RecyclerView>(R.id.rcv_receipt),
            2, 2,0, 0
        )
        // The adapter starts empty. Its convert reads the live type and selectId fields, so
        // changing selectId and calling notifyDataSetChanged re-evaluates every row.
        adapter = object :
            QuickAdapter<Receipt, BaseViewHolder>(R.layout.item_mine_receipt, ArrayList()) {
            override fun convert(helper: BaseViewHolder, item: Receipt) {
                helper.setText(R.id.tv_taxpayer, item.taxpayer)
                helper.setText(R.id.tv_taxNumber, item.taxNumber)
                // Example: with selectId "7" and rows "3" and "7", row "7" gets check_on tinted
                // baseColor and row "3" gets check_off tinted grayColor. item.select is rewritten
                // on every bind.
                if (type == 1) {
                    helper.setGone(R.id.iv_select, false)
                    item.select = item.id == selectId
                    if (item.select) {
                        helper.setImageResource(R.id.iv_select, R.mipmap.check_on)
                        helper.getView<ImageView>(R.id.iv_select).setColorFilter(baseColor)
                    } else {
                        helper.setImageResource(R.id.iv_select, R.mipmap.check_off)
                        helper.getView<ImageView>(R.id.iv_select).setColorFilter(grayColor)
                    }
                } else helper.setGone(R.id.iv_select, true)
                val editIcon = helper.getView<ImageView>(R.id.iv_edit)
                editIcon.setOnClickListener {
                    // Mode 1 opens the popup prefilled with the row's current values, and
                    // submitReceipt receives the original item along with the edited text.
                    ReceiptPopup(activity, object : ReceiptPopup.ReceiptListener {
                        override fun onSave(type: Int, taxpayer: String, taxNumber: String) {
                            if (StringUtils.isBlank(taxpayer) || StringUtils.isBlank(taxNumber))
                                ToastUtil.showLong("单位和税务号不能为空")
                            else presenter.submitReceipt(item, taxpayer, taxNumber)
                        }
                    }).showReceiptDialog(1, item.taxpayer, item.taxNumber)
                }
                val llItem = helper.getView<LinearLayout>(R.id.ll_item)
                llItem.setOnClickListener {
                    // Tapping the row that is already selected does nothing. Any other row takes
                    // over the selection, and all rows are rebound.
                    if (item.select) return@setOnClickListener
                    selectId = item.id
                    notifyDataSetChanged()
                }
                val deleteIcon = helper.getView<TextView>(R.id.tv_delete)
                deleteIcon.setOnClickListener {
                    // 删除发票
                    presenter.deleteReceipt(item)
                }
            }
        }
        // The loading placeholder shows until onReceiptsLoaded supplies the data or the empty
        // view.
        adapter!!.setEmptyView(createLoadingView())
        findViewById<RecyclerView>(R.id.rcv_receipt).adapter = adapter
    }
}
