/*
 * Shows the goods of one ShareHistory and lets the user delete a row, step its quantity or type a
 * new one; each change is written straight to the ScanGoods table and the totals bar is
 * recalculated. The export button requests storage permissions through PermissionX and, once they
 * are granted, exports the current adapter data and shares the file. Any edit sets modified, so
 * onStop posts "refresh_share_history" and ShareHistoryAct regroups its list. setupRecyclerView
 * must run before initData fills the adapter.
 */
package com.bradavia.bbl.mvp.goods.share_history

import android.Manifest
import android.content.ContentValues
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.permissionx.guolindev.PermissionX
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.ScanGoods
import com.bradavia.bbl.bean.ShareHistory
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import toast.ToastUtil
import kotlinx.android.synthetic.main.act_goods_share_history_detail.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal
import app.common.CollectionUtils
import app.common.GoodsExcelExporter
import app.common.NumberFormatter
import app.common.WeChatShare
import ui.RecyclerLayouts

class ShareHistoryDetailAct: BaseActivity() {
    override fun getLayoutId(): Int {
        return  R.layout.act_goods_share_history_detail
    }

    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "分享记录详情"
        setupListeners()
        setupRecyclerView()

        val bundle = intent.getBundleExtra("bundle")
        // The non-null assertion and the cast throw if the caller did not put a ShareHistory under
        // "shareHistory".
        val history = bundle!!["shareHistory"] as ShareHistory
        adapter.setNewData(history.goodsList)
        updateSummary()
    }

    fun createEmptyView(message: String = "没有找到自采商品，请选择日期或去扫码..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        emptyView.tv_notData.text = message
        return emptyView
    }

    lateinit var adapter: BaseQuickAdapter<ScanGoods,BaseViewHolder>
    fun setupRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity,rcv_goods)
        adapter = object : BaseQuickAdapter<ScanGoods, BaseViewHolder>(R.layout.item_scan_goods, ArrayList<ScanGoods>()
        ) {
            override fun convert(holder: BaseViewHolder, item: ScanGoods) {
                holder.setText(R.id.tv_itemName,item.itemName)
                holder.setText(R.id.tv_itemSubNo,item.itemSubno)
                holder.setText(R.id.tv_salePrice,item.salePrice.toString())
                holder.setText(R.id.tv_count,item.realQty.toInt().toString())

                holder.getView<TextView>(R.id.tv_delete).setOnClickListener {
                    modified = true
                    // Matches on itemId and itemSubno, so every row of this SKU within the share
                    // is deleted, not only this object.
                    LitePal.deleteAll(ScanGoods::class.java, "itemId = ? and itemSubno = ?", item.itemId, item.itemSubno)
                    remove(item)
                    if(CollectionUtils.isListEmpty(data)){
                        setEmptyView(createEmptyView())
                        // The bottom bar is hidden once the list is empty, and nothing on this
                        // screen shows it again.
                        ll_bottom.visibility = View.GONE
                    } else {
                        updateSummary()
                    }
                }


                holder.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                    // realQty can be fractional; the display truncates it with toInt.
                    item.realQty += 1
                    saveQuantity(item, holder)
                }

                holder.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                    // Never goes below zero: 2.5 becomes 1.5, while 0.4 drops straight to 0.
                    if (item.realQty > 0) {
                        if (item.realQty >= 1) {
                            item.realQty -= 1
                        } else {
                            item.realQty -= item.realQty
                        }
                        saveQuantity(item, holder)
                    }
                }


                // The popup is prefilled with the truncated quantity; NumberFormatter.scaleString
                // converts the entered text.
                holder.getView<TextView>(R.id.tv_count).setOnClickListener {
                    InputPopup(activity, object : InputPopup.IInput {
                        override fun onInput(text: String, type: Int) {
                            item.realQty = NumberFormatter.scaleString(text)
                            saveQuantity(item,holder)
                        }
                    }).show("请输入采购数量", 1,item.realQty.toInt().toString())
                }
            }
        }
        rcv_goods.adapter = adapter
    }


    fun setupListeners() {
        iv_back.setOnClickListener {
            finish()
        }

        tv_exportShare.setOnClickListener {
            // Returning early skips the permission request when there is nothing to export.
            if(CollectionUtils.isListEmpty(adapter.data)){
                ToastUtil.showShort("未找到自采购商品")
                return@setOnClickListener
            }

            // PermissionX explains the reason before asking and offers the settings dialog for
            // permissions that were permanently denied.
            PermissionX.init(activity)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(deniedList, "导出要获取存储权限", "确定", "取消")
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(deniedList, "请在应用设置中开启存储权限", "确定", "取消")
                }
                .request { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        // Exports adapter.data, so quantity edits and deletions made here are
                        // included.
                        val file = GoodsExcelExporter.exportGoods(adapter.data,"自采清单")
                        WeChatShare.shareFile(activity,file)
                    } else {
                        ToastUtil.showLong("您拒绝了存储权限")
                    }
                }
        }

    }

    /**
     * Stays true once set, so every later onStop posts the event, including when the app goes to
     * the background.
     */
    var modified = false
    override fun onStop() {
        super.onStop()
        if(modified){
            // Must equal the string ShareHistoryAct checks for.
            EventBus.getDefault().post("refresh_share_history")
        }

    }

    fun updateSummary() {
        tv_sku.text = adapter.data.size.toString()
        // Summed before truncation, matching the list screen's quantity column.
        tv_count.text = adapter.data.sumOf { it.realQty }.toInt().toString()
    }

    /**
     * Updates the totals and only this row's count text, not the whole adapter, then writes
     * realQty to every row with the same itemSubno and itemId.
     */
    fun saveQuantity(item: ScanGoods, holder: BaseViewHolder) {
        modified = true
        updateSummary()
        holder.setText(R.id.tv_count,item.realQty.toInt().toString())
        val updateValues = ContentValues().apply {
            put("realQty", item.realQty)
        }
        LitePal.updateAll(ScanGoods::class.java,updateValues,
            "itemSubno = ? and itemId = ?", item.itemSubno,item.itemId)
    }
}
