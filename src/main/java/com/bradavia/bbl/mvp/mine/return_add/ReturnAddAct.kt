/*
 * Builds one return order, either by document or by individual goods, based on the stockType and
 * sheetType strings passed in the launching bundle. Goods chosen on the search screen come back
 * through onActivityResult and are added to goodsList. goodsList is the shared state: the active
 * adapter displays it, row handlers edit its Goods in place, updateTotals sums it, and the submit
 * step hands it to the presenter. initData must run first, because the title, adapter choice,
 * totals and validation all branch on sheetType.
 */
package com.bradavia.bbl.mvp.mine.return_add

import adapter.QuickAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.goods.promo.GoodsItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.return_search.ReturnSearchAct
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.net.SupplierUrls
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_mine_return_add.*
import com.bigkoo.pickerview.builder.TimePickerBuilder
import popup.XPopupHelper
import ui.RecyclerLayouts
import app.returns.GoodsReturnAdapter
import app.returns.ReturnPresenter
import app.returns.ReturnView
import toast.ToastUtil
import java.util.ArrayList

/**
 * 退货 - 新增单据退货/商品退货 页面
 * 支持单据退货（按单据明细展开）和按商品退货两种模式
 */
class ReturnAddAct : BaseMvpActivity<ReturnView, ReturnPresenter>(), ReturnView {

    /**
     * Set once in initData from the launching bundle, then forwarded unchanged to the search
     * screen and to submitReturn.
     */
    lateinit var stockType: String
    lateinit var sheetType: String  // 0-单据退货 1-商品退货

    /**
     * Both adapters receive this same list reference, so after changing the list the code only has
     * to notify the active adapter.
     */
    val goodsList: MutableList<Goods> = ArrayList()
    /**
     * Only one of these two adapters is assigned, chosen by sheetType in initRecyclerView; reading
     * the other one throws because it is still uninitialized lateinit.
     */
    lateinit var goodsAdapter: QuickAdapter<Goods, BaseViewHolder>        // 商品退货模式
    lateinit var sheetAdapter: GoodsReturnAdapter          // 单据退货模式（含子条目展开）

    /**
     * Working values only; updateTotals resets and rebuilds both on each call.
     */
    private var totalCount = 0.0
    private var totalMoney = 0.0

    override fun getLayoutId(): Int = R.layout.act_mine_return_add

    override fun createPresenter(): ReturnPresenter = ReturnPresenter(this)

    @SuppressLint("SetTextI18n")
    override fun initData(savedInstanceState: Bundle?) {
        // The launching intent must carry a "bundle" extra, or the non-null assertion throws here.
        val bundle = intent.getBundleExtra("bundle")!!
        stockType = bundle.getString("stockType", "0")  // 0-常温 2-冷藏 3-生鲜
        sheetType = bundle.getString("sheetType", "0")  // 0-单据 1-商品

        // clientNo=16 时 常温与中转 名称不同
        val title = when (stockType) {
            "0" -> if (SupplierUrls.getClientNo() == 16) "统配" else "常温"
            "1" -> if (SupplierUrls.getClientNo() == 16) "中转" else "冷藏"
            "2" -> "冷藏"
            "3" -> "生鲜"
            else -> ""
        }
        // The title is the stock label followed by the mode label; for example stockType "1" with
        // clientNo 16 and sheetType "0" gives "中转单据退货". Unknown codes contribute an empty string.
        val typeName = when (sheetType) {
            "0" -> "单据退货"
            "1" -> "商品退货"
            else -> ""
        }
        tv_topTitle.text = title + typeName
        ll_topRight.visibility = View.VISIBLE
        iv_topRight.visibility = View.VISIBLE
        iv_topRight.setImageResource(R.mipmap.search)
        initListeners()

        // Must come after sheetType is read, because it decides which adapter is created and which
        // list field is initialized.
        initRecyclerView()

        // 加载退货类型列表
        presenter.loadReturnTypes()
    }

    override fun hideLoading() { bHideLoading() }
    override fun showMessage(text: String) { ToastUtil.showMessage(text) }

    /** 退货提交成功 → 刷新待退货列表 + 关闭页面 */
    override fun onSubmitSuccess() {
        // Subscribers listening for this plain string event refresh their lists before this page
        // finishes.
        EventBus.getDefault().post("refresh_return")
        ToastUtil.showSuccess("退货单提交成功！")
        finish()
    }

    /**
     * Inflated against rcv_goods for layout params but not attached; the adapter shows it while
     * goodsList is empty.
     */
    fun createEmptyView(emptyText: String = "点击添加商品..."): View {
        val view = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        view.findViewById<TextView>(R.id.tv_notData).text = emptyText
        // 空列表时整个 View 可点击 → 跳转退货搜索页
        view.setOnClickListener { openSearchFromEmpty(it) }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both search openers use DEFAULT_DELAY as the request code, so only their results are
        // handled here.
        if (requestCode == DEFAULT_DELAY) {
            if (data == null) return
            // A missing or null "goods" extra gives null, and then nothing is added.
            val goods = data.getSerializableExtra("goods") as Goods?
            goods?.let {
                // 去重：已存在同 itemNo 的商品不重复添加
                if (goodsList.none { existing -> existing.itemNo == it.itemNo }) {
                    // New goods go to the top of the list; only the adapter for the current mode
                    // is notified.
                    goodsList.add(0, it)
                    if (sheetType == "0") sheetAdapter.notifyDataSetChanged()
                    else goodsAdapter.notifyDataSetChanged()
                } else {
                    ToastUtil.showWarning("当前列表已存在此商品")
                }
            }
        }
    }

    /**
     * With no goods the page closes at once; otherwise it closes only when the dialog reports
     * status 1.
     */
    override fun onBackPressed() {
        if (CollectionUtils.isListEmpty(goodsList)) {
            finish()
        } else {
            // 已添加商品但未提交，提示确认退出
            val confirmDialog = ConfirmDialog(activity2, object : DismissCallback {
                override fun onDismiss(status: Int) {
                    if (status == 1) finish()
                }
            })
            confirmDialog.showDownLeftRight("您已添加商品，确定退出退货？", "再想想", "确定退出", 1)
        }
    }

    fun initRecyclerView() {
        // sheetType "0" uses the document adapter; any other value falls into the goods-mode
        // branch.
        if (sheetType == "0") {
            // 单据退货：使用 GoodsReturnAdapter
            rcv_goods.layoutManager = LinearLayoutManager(activity2)
            sheetAdapter = GoodsReturnAdapter(this, goodsList)
            rcv_goods.adapter = sheetAdapter
        } else {
            // 商品退货
            RecyclerLayouts.setBaseVertical(activity2, rcv_goods)
            RecyclerLayouts.setItemDecoration(rcv_goods, 7, 7, 0, 0)
            // Each row binds directly to the Goods object in goodsList, so count, return type and
            // date edits made here are what the submit step sends.
            goodsAdapter = object : QuickAdapter<Goods, BaseViewHolder>(R.layout.item_mine_return_goods, goodsList) {
                @SuppressLint("SetTextI18n")
                override fun convert(holder: BaseViewHolder, item: Goods) {
                    // picUrl is overwritten from imgName before the image loader reads the item.
                    item.picUrl = item.imgName
                    GoodsItemBinder.loadGoodsPicture(context, holder.getView<ImageView>(R.id.iv_pic), item)
                    holder.setText(R.id.tv_itemName, item.itemName)
                    holder.setText(R.id.tv_itemSubNo, item.itemSubno)
                    holder.setText(R.id.tv_itemNo, item.itemNo)
                    holder.setText(R.id.tv_itemSize, item.itemSize)
                    holder.setText(R.id.tv_itemPrice, "¥" + NumberFormatter.formatDouble(item.price))
                    holder.setText(R.id.tv_returnCount, item.maxSupplyQty.toInt().toString())
                    GoodsItemBinder.bindStockType(context, holder.getView<TextView>(R.id.tv_stockType), item)

                    val tvMoney = holder.getView<TextView>(R.id.tv_money)
                    val tvCount = holder.getView<TextView>(R.id.tv_count)
                    // measureFlag "1" shows the raw decimal; otherwise the count is truncated,
                    // e.g. 2.5 shows "2.5" or "2". The same rule is repeated in each handler
                    // below.
                    tvCount.text = if (item.measureFlag == "1") {
                        item.count.toString()
                    } else {
                        item.count.toInt().toString()
                    }
                    // Line money is count × price through multiplyDouble, e.g. 3 × 4.5 shows "¥"
                    // plus the formatted 13.5.
                    tvMoney.text = "¥" + NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.count, item.price))

                    holder.setText(R.id.tv_productionDate, item.productionDate)
                    holder.setText(R.id.tv_returnType, presenter.getReturnTypeName(item.returnType))

                    // Names are built in presenter.returnTypes order, so the tapped position
                    // indexes the same entry whose keyId is stored.
                    holder.getView<TextView>(R.id.tv_returnType).setOnClickListener { view ->
                        val allTypeNames = Array(presenter.returnTypes.size) { i ->
                            presenter.returnTypes[i].keyCnValue
                        }
                        XPopupHelper.Builder(activity2)
                            .atView(view)
                            .asAttachList(allTypeNames, intArrayOf()) { position, text ->
                                holder.setText(R.id.tv_returnType, text)
                                item.returnType = presenter.returnTypes[position].keyId
                            }.show()
                    }

                    holder.getView<TextView>(R.id.tv_productionDate).setOnClickListener {
                        TimePickerBuilder(activity2, { date, _ ->
                            if (date.time <= System.currentTimeMillis()) {
                                val dateStr = DateUtils.formatDate(date, DateUtils.datePattern)
                                holder.setText(R.id.tv_productionDate, dateStr)
                                item.productionDate = dateStr
                            } else {
                                ToastUtil.showWarning("日期不能超过今天")
                            }
                        }).build().show()
                    }

                    // No-op at zero; the clamp keeps fractional counts from going negative, e.g.
                    // 0.4 becomes 0.0, not -0.6.
                    holder.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                        if (item.count > 0) {
                            item.count = (item.count - 1).coerceAtLeast(0.0)
                            tvCount.text = if (item.measureFlag == "1") {
                                item.count.toString()
                            } else {
                                item.count.toInt().toString()
                            }
                            tvMoney.text = "¥" + NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.count, item.price))
                            updateTotals()
                        }
                    }
                    holder.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                        // The step is refused when it would pass the maximum, e.g. count 4.5 with
                        // maxSupplyQty 5 stays at 4.5.
                        if (item.count + 1 > item.maxSupplyQty) {
                            ToastUtil.showWarning("不能超过最大退货数量")
                            return@setOnClickListener
                        }
                        item.count += 1
                        tvCount.text = if (item.measureFlag == "1") {
                            item.count.toString()
                        } else {
                            item.count.toInt().toString()
                        }
                        tvMoney.text = "¥" + NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.count, item.price))
                        updateTotals()
                    }
                    holder.getView<TextView>(R.id.tv_count).setOnClickListener {
                        // Passes type 2 for measured goods and 1 otherwise, with the current
                        // displayed count as the initial text.
                        val inputType = if (item.measureFlag == "1") 2 else 1
                        InputPopup(activity2, object : InputPopup.IInput {
                            override fun onInput(text: String, type: Int) {
                                // Blank input sets the count to 0, while text that does not parse
                                // as a number ends the callback without changing anything.
                                val count = if (StringUtils.isBlank(text)) 0.0 else text.toDoubleOrNull() ?: return
                                if (count > item.maxSupplyQty) {
                                    ToastUtil.showWarning("不能超过最大退货数量")
                                    return
                                }
                                item.count = count
                                tvCount.text = if (item.measureFlag == "1") {
                                    item.count.toString()
                                } else {
                                    item.count.toInt().toString()
                                }
                                tvMoney.text = "¥" + NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.count, item.price))
                                updateTotals()
                            }
                        }).show("请输入退货数量", inputType, if (item.measureFlag == "1") {
                            item.count.toString()
                        } else {
                            item.count.toInt().toString()
                        })
                    }
                }
            }
            // The empty view opens the search screen, which is how the first goods get into an
            // empty list.
            goodsAdapter.setEmptyView(createEmptyView())
            rcv_goods.adapter = goodsAdapter
            goodsAdapter.setEmptyView(createEmptyView())
        }
    }

    /** 计算所有商品的汇总数量和金额（支持子条目汇总） */
    fun updateTotals() {
        // Totals are rebuilt from the whole list on every call rather than adjusted by a delta.
        totalCount = 0.0
        totalMoney = 0.0
        for (goods in goodsList) {
            if (sheetType == "0") {
                // 单据退货：累加子条目数量和金额
                for (child in goods.childGoodsList) {
                    totalCount += child.count
                    // Document mode prices children by avgPrice, while goods mode uses each item's
                    // price.
                    totalMoney += NumberFormatter.multiplyDouble(child.count, child.avgPrice)
                }
            } else {
                totalCount += goods.count
                totalMoney += NumberFormatter.multiplyDouble(goods.count, goods.price)
            }
        }
        // The count is shown truncated, e.g. child counts 1.5 and 2 total 3.5 and display "3";
        // money keeps its decimals.
        tv_allCount.text = totalCount.toInt().toString()
        tv_allMoney.text = NumberFormatter.formatDouble(totalMoney)
    }

    /**
     * Connects the back icon, the top-right search area and the submit button to their handlers.
     */
    fun initListeners() {
        iv_back.setOnClickListener { onBackClick(it) }
        ll_topRight.setOnClickListener { openSearchFromTop(it) }

        // 提交退货按钮
        tv_submit.setOnClickListener { onSubmitClick(it) }
    }

    /** 空列表区域点击 → 跳转退货搜索页 */
    private fun openSearchFromEmpty(view: View) {
        val bundle = Bundle()
        bundle.putString("stockType", stockType)
        bundle.putString("sheetType", sheetType)
        // Same bundle and request code as the top search icon, so either entry point returns
        // through onActivityResult.
        openActivityResout(ReturnSearchAct::class.java, DEFAULT_DELAY, bundle)
    }

    /** 顶部搜索图标点击 → 跳转退货搜索页 */
    private fun openSearchFromTop(view: View) {
        val bundle = Bundle()
        bundle.putString("stockType", stockType)
        bundle.putString("sheetType", sheetType)
        openActivityResout(ReturnSearchAct::class.java, DEFAULT_DELAY, bundle)
    }

    /** 返回按钮 → 同 onBackPressed（有商品时提示确认） */
    private fun onBackClick(view: View) {
        // Routes the toolbar back icon through the same confirm-on-unsaved logic as the system
        // back key.
        onBackPressed()
    }

    /** 一键提交退货单，校验后弹出 InputPopup 填写退货备注后提交 */
    private fun onSubmitClick(view: View) {
        // First check: an empty list is rejected before any count or type check.
        if (CollectionUtils.isListEmpty(goodsList)) {
            ToastUtil.showWarning("请录入退货商品")
            return
        }

        // 校验1：商品数量不能为0（单据退货校验子条目）
        val hasValidCount = if (sheetType == "0") {
            // Passes if at least one child anywhere has a positive count; other entries may still
            // be zero.
            goodsList.any { it.childGoodsList.any { child -> child.count > 0 } }
        } else {
            goodsList.any { it.count > 0 }
        }
        if (!hasValidCount) {
            ToastUtil.showWarning("请录入退货数量")
            return
        }

        // 校验2：须录入退货类型
        val hasReturnType = if (sheetType == "0") {
            // The check passes only when every item, or every child, with a count above zero has a
            // non-blank returnType.
            goodsList.all { it.childGoodsList.all { child -> child.count <= 0 || !StringUtils.isBlank(child.returnType) } }
        } else {
            // Same rule in goods mode: an item with count 0 and a blank returnType does not block
            // submission.
            goodsList.all { it.count <= 0 || !StringUtils.isBlank(it.returnType) }
        }
        if (!hasReturnType) {
            ToastUtil.showWarning("还有商品没有录入退货类型， 请全部录入后再提交")
            return
        }
        // 弹出输入框填写退货备注
        val inputPopup = InputPopup(activity2, object : InputPopup.IInput {
            override fun onInput(text: String, type: Int) {
                // The whole goodsList is passed unfiltered, so zero-count entries are included,
                // along with the remark text entered.
                presenter.submitReturn(sheetType, stockType, goodsList, text)
            }
        })
        inputPopup.showWithType("请输入退货备注", 0, "", 3)
    }
}
