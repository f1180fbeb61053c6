/*
 * Lists past shares: every ScanGoods row with a non-empty itemId is loaded, grouped by that itemId
 * into ShareHistory entries, sorted newest first and shown in a RecyclerView. Each row can delete
 * the whole share from the database, pass its goods to GoodsExcelExporter and send the returned
 * file through WeChatShare, or open ShareHistoryDetailAct with the entry. setupRecyclerView must
 * run before loadShareHistory, because loading writes into the lateinit adapter. The screen
 * listens on EventBus and reloads when the detail screen posts "refresh_share_history" after
 * edits.
 */
package com.bradavia.bbl.mvp.goods.share_history

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.ScanGoods
import com.bradavia.bbl.bean.ShareHistory
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import kotlinx.android.synthetic.main.act_goods_share_history.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.litepal.LitePal
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.GoodsExcelExporter
import app.common.WeChatShare
import ui.RecyclerLayouts

class ShareHistoryAct: BaseActivity() {
    override fun getLayoutId(): Int {
        return  R.layout.act_goods_share_history
    }

    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "分享历史"
        // Registered here and unregistered in onDestroy, so refresh events only arrive while this
        // screen exists.
        EventBus.getDefault().register(this)
        setupListeners()
        setupRecyclerView()
        loadShareHistory()
    }

    fun createEmptyView(message: String = "没有分享记录..."): View {
        // Inflated against rcv_history for layout params but not attached; the adapter attaches it
        // as its empty view.
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_history, false)
        emptyView.tv_notData.text = message
        return emptyView
    }

    /**
     * Set in setupRecyclerView; any earlier access throws.
     */
    lateinit var adapter: BaseQuickAdapter<ShareHistory,BaseViewHolder>
    fun setupRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity,rcv_history)
        adapter = object : BaseQuickAdapter<ShareHistory, BaseViewHolder>(R.layout.item_goods_share_history, ArrayList<ShareHistory>()
        ) {
            override fun convert(holder: BaseViewHolder, item: ShareHistory) {
                // The date string holds epoch millis, so toLong throws if it is not numeric.
                holder.setText(R.id.tv_shareDate,DateUtils.formatMillis(item.date.toLong(), DateUtils.getDateTimePattern()))
                holder.setText(R.id.tv_sku,item.goodsList.size.toString())
                // Quantities are summed first and then truncated, e.g. 1.5 + 2 gives 3.5 and shows
                // 3.
                holder.setText(R.id.tv_qty,item.goodsList.sumOf { it.realQty }.toInt().toString())

                holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
                    ConfirmDialog(activity, object : DismissCallback {
                        override fun onDismiss(type: Int) {
                            if(type == 1){
                                // Type 1 matches the last argument of showDownLeftRight; the
                                // delete removes every ScanGoods whose itemId equals this share's
                                // date, i.e. the whole share.
                                LitePal.deleteAll(ScanGoods::class.java, "itemId = ?", item.date)
                                // adapterPosition is read at click time because earlier removals
                                // shift positions after binding.
                                remove(holder.adapterPosition)
                                if(CollectionUtils.isListEmpty(data)){
                                    setEmptyView(createEmptyView())
                                }
                            }
                        }
                    }).showDownLeftRight("删除后不可恢复，确定删除？","再想想","立即删除",1)
                }

                holder.getView<ImageView>(R.id.iv_share).setOnClickListener {
                    val file = GoodsExcelExporter.exportGoods(item.goodsList,"自采清单")
                    WeChatShare.shareFile(activity,file)
                }

                holder.getView<TextView>(R.id.tv_detail).setOnClickListener {
                    val bundle = Bundle()
                    // The detail screen reads this key from its "bundle" intent extra.
                    bundle.putSerializable("shareHistory",item)
                    openActivity(ShareHistoryDetailAct::class.java, bundle)
                }
            }
        }
        rcv_history.adapter = adapter
    }

    fun loadShareHistory() {
        // Comparing with "" excludes rows whose itemId is empty, and in SQL also rows where it is
        // NULL.
        val result = LitePal.where("itemId != ?", "")
            .find(ScanGoods::class.java)
        if (CollectionUtils.isListEmpty(result)) {
            adapter.setEmptyView(createEmptyView())
        } else {
            // Goods of one share carry the share's timestamp as itemId
            val historyMap = LinkedHashMap<String, MutableList<ScanGoods>>()
            for (goods in result) {
                val itemId = goods.itemId
                if (!historyMap.containsKey(itemId)) {
                    historyMap[itemId] = ArrayList<ScanGoods>()
                }
                // E.g. rows with itemIds A, B, A give A to [row1, row3] and B to [row2].
                historyMap[itemId]!!.add(goods)
            }
            val list = ArrayList<ShareHistory>()
            for (entry in historyMap.entries) {
                val history = ShareHistory()
                history.date = entry.key
                history.goodsList.addAll(entry.value)
                list.add(history)
            }

            // A single entry needs no sorting.
            if(list.size > 1) {
                list.sortWith(DateDescComparator<ShareHistory>())
            }
            // Replaces the whole list, so a reload after an event shows the regrouped data.
            adapter.setNewData(list)
        }
    }

    fun setupListeners() {
        iv_back.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no event reaches a destroyed screen.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Receives every String posted on the default bus; only the refresh string triggers a reload.
     */
    @Subscribe
    fun onGetEventBus(event: String) {
        if ("refresh_share_history" == event) {
            loadShareHistory()
        }
    }


}
