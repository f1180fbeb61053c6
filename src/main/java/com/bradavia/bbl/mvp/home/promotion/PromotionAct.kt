/*
 * Shows the list of promotion sheets and routes a tap on a sheet to the matching screen.
 * `initData` sets up the back button and tab listener, builds the adapter, then asks
 * `PromotionPresenter` to load tab 0. The presenter replies through `showGoods`, which fills or
 * empties the list. Each row's label and its tap action are both chosen from the two-letter prefix
 * of `sheetNo`. The `adapter` field is shared between `setupRecyclerView`, which assigns it, and
 * `showGoods`, which writes to it.
 */
package com.bradavia.bbl.mvp.home.promotion

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import org.greenrobot.eventbus.EventBus
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.home.promotion_goods.PromotionGoodsAct
import com.bradavia.bbl.mvp.home.seckill.SeckillOriginAct
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.StringUtils
import app.goods.promo.PromotionCache
import kotlinx.android.synthetic.main.act_promotion.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import promotion2.PromotionListCallback
import promotion2.PromotionPresenter
import adapter.QuickAdapter
import ui.RecyclerLayouts

class PromotionAct : BaseMvpActivity<PromotionListCallback, PromotionPresenter>(), PromotionListCallback {
    override fun getLayoutId() = R.layout.act_promotion

    /**
     * `setupRecyclerView` must run before `loadGoods(0)`. If a result reached `showGoods` while
     * the lateinit `adapter` was still unassigned, reading it would throw
     * `UninitializedPropertyAccessException`.
     */
    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "促销活动"
        onClick()
        setupRecyclerView()
        // Index 0 is the same kind of value the tab listener later passes, so this first load
        // matches the tab selected on entry.
        presenter.loadGoods(0)
    }

    override fun createPresenter() = PromotionPresenter(this)

    /**
     * Assigned only in `setupRecyclerView`. Every later read depends on that having run first.
     */
    lateinit var adapter: QuickAdapter<PromotionGoods, BaseViewHolder>

    /**
     * An empty result replaces the rows with a fresh empty list, so rows from a previously loaded
     * tab disappear, and then attaches the empty view. A non-empty result simply replaces the
     * rows.
     */
    override fun showGoods(promotionList: List<PromotionGoods>) {
        if (CollectionUtils.isEmpty(promotionList)) {
            adapter.setList(arrayListOf())
            adapter.setEmptyView(createEmptyView("没有数据..."))
        } else {
            adapter.setList(promotionList)
        }
    }

    /**创建空布局*/
    fun createEmptyView(msg: String): View {
        // Passing `rcv` as the parent with attachToRoot false lets the inflater compute layout
        // params for the list while leaving it to the adapter to attach the view.
        val view = layoutInflater.inflate(R.layout.layout_empty, rcv, false)
        view.tv_notData.text = msg
        // 点击空布局不做处理
        view.setOnClickListener { }
        return view
    }

    fun setupRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity, rcv)
        RecyclerLayouts.setItemDecoration(rcv, 10, 10, 0, 0)
        adapter = object : QuickAdapter<PromotionGoods, BaseViewHolder>(R.layout.item_promotion, arrayListOf()) {
            override fun convert(holder: BaseViewHolder, item: PromotionGoods) {
                // The first prefix that matches wins. For example, "SD0012" shows "限购\n特价" on two
                // lines, and an unknown prefix leaves the label empty.
                // `PromotionGoodsAct.bindPromotionHeader` repeats this table, so change both
                // together.
                holder.setText(
                    R.id.tvPromitonName, when {
                        item.sheetNo.startsWith("MS") -> "秒杀"
                        item.sheetNo.startsWith("FS") -> "首单\n特价"
                        item.sheetNo.startsWith("SD") -> "限购\n特价"
                        item.sheetNo.startsWith("ZK") -> "折扣"
                        item.sheetNo.startsWith("SZ") -> "首单\n赠送"
                        item.sheetNo.startsWith("BG") -> "买赠"
                        item.sheetNo.startsWith("BF") -> "买满赠"
                        item.sheetNo.startsWith("MJ") -> "金额\n满减"
                        item.sheetNo.startsWith("MQ") -> "数量\n满减"
                        item.sheetNo.startsWith("BD") -> "组合"
                        else -> ""
                    }
                )
                holder.setText(R.id.tvSheetNo, item.sheetNo)
                holder.setText(R.id.tvStartDate, DateUtils.getBeforeDot(item.startDate))
                holder.setText(R.id.tvEndDate, DateUtils.getBeforeDot(item.endDate))
                holder.setText(R.id.tvExplain, item.explain)
                // The explanation row is hidden when `explain` is blank, so the text set above is
                // only seen when it has content.
                holder.setGone(R.id.llExplain, StringUtils.isBlank(item.explain))

                val llItem = holder.getView<LinearLayout>(R.id.llItem)
                // Views are recycled, so the listener is set on every bind. `setOnClickListener`
                // replaces the previous one, which keeps the lambda tied to the item currently
                // shown.
                llItem.setOnClickListener {
                    when {
                        //秒杀
                        item.sheetNo.startsWith("MS") -> {
                            // Seckill sheets open their own screen, and no item data is passed.
                            openActivity(SeckillOriginAct::class.java)
                        }
                        //限购特价
                        item.sheetNo.startsWith("SD") -> {
                            // This mutates the list item itself. `filterValue` is reset before
                            // building so that repeated taps do not keep appending. The value
                            // becomes each matching cached `itemNo` followed by a comma, in the
                            // map's iteration order. For example, items A1 and B2 give "A1,B2,".
                            item.filterType = "3"
                            item.filterValue = ""
                            PromotionCache.sdGoods.values.filter { it.sheetNo == item.sheetNo }.forEach { item.filterValue += "${it.itemNo}," }

                            val bundle = Bundle()
                            // The item travels serialized under "promotion", the key
                            // `PromotionGoodsAct` reads back.
                            bundle.putSerializable("promotion", item)
                            openActivity(PromotionGoodsAct::class.java, bundle)
                        }
                        //组合活动
                        item.sheetNo.startsWith("BD") -> {
                            // Combo sheets go through unchanged, because `PromotionGoodsAct` picks
                            // their goods from `PromotionCache.bdGoods` instead of searching.
                            val bundle = Bundle()
                            bundle.putSerializable("promotion", item)
                            openActivity(PromotionGoodsAct::class.java, bundle)
                        }

                        // When `filterType` is "0", this screen closes and posts the plain string
                        // "to_goods" on the default `EventBus` for a String subscriber to act on.
                        // Any other value opens `PromotionGoodsAct`, which searches with the
                        // item's `filterType` and `filterValue`.
                        item.sheetNo.startsWith("FS") -> {
                            if (item.filterType == "0") {
                                finish()
                                EventBus.getDefault().post("to_goods")
                            } else {
                                val bundle = Bundle()
                                bundle.putSerializable("promotion", item)
                                openActivity(PromotionGoodsAct::class.java, bundle)
                            }
                        }
                        // Same "0" check and routing as the "FS" branch.
                        item.sheetNo.startsWith("ZK") -> {
                            if (item.filterType == "0") {
                                finish()
                                EventBus.getDefault().post("to_goods")
                            } else {
                                val bundle = Bundle()
                                bundle.putSerializable("promotion", item)
                                openActivity(PromotionGoodsAct::class.java, bundle)
                            }
                        }
                        item.sheetNo.startsWith("SZ") -> {
                            if (item.filterType == "0") {
                                finish()
                                EventBus.getDefault().post("to_goods")
                            } else {
                                val bundle = Bundle()
                                bundle.putSerializable("promotion", item)
                                openActivity(PromotionGoodsAct::class.java, bundle)
                            }
                        }
                        item.sheetNo.startsWith("BG") -> {
                            if (item.filterType == "0") {
                                finish()
                                EventBus.getDefault().post("to_goods")
                            } else {
                                val bundle = Bundle()
                                bundle.putSerializable("promotion", item)
                                openActivity(PromotionGoodsAct::class.java, bundle)
                            }
                        }
                        // Same routing again. The seven branches from "FS" to "MQ" are identical
                        // apart from the prefix, so changing one usually means changing all seven.
                        item.sheetNo.startsWith("BF") -> {
                            if (item.filterType == "0") {
                                finish()
                                EventBus.getDefault().post("to_goods")
                            } else {
                                val bundle = Bundle()
                                bundle.putSerializable("promotion", item)
                                openActivity(PromotionGoodsAct::class.java, bundle)
                            }
                        }
                        item.sheetNo.startsWith("MJ") -> {
                            if (item.filterType == "0") {
                                finish()
                                EventBus.getDefault().post("to_goods")
                            } else {
                                val bundle = Bundle()
                                bundle.putSerializable("promotion", item)
                                openActivity(PromotionGoodsAct::class.java, bundle)
                            }
                        }
                        // Last routed prefix. Sheets with an unlisted prefix fall into the empty
                        // `else` and do nothing when tapped.
                        item.sheetNo.startsWith("MQ") -> {
                            if (item.filterType == "0") {
                                finish()
                                EventBus.getDefault().post("to_goods")
                            } else {
                                val bundle = Bundle()
                                bundle.putSerializable("promotion", item)
                                openActivity(PromotionGoodsAct::class.java, bundle)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        // Attaching the adapter here means rows appear as soon as `showGoods` sets a list.
        rcv.adapter = adapter
    }

    /**初始化返回按钮和顶部标签*/
    fun onClick() {
        iv_back.setOnClickListener { finish() }
        tab_layout.configTabLayoutConfig {
            // A reload happens only when the change is reported with `fromClick` true and
            // `fromUser` false. It passes the last entry of the selection list as the tab index.
            // Every other flag combination leaves the list unchanged.
            onSelectIndexChange = { itemCount, selectIndexList, fromUser, fromClick ->
                if (fromClick && !fromUser) {
                    presenter.loadGoods(selectIndexList.last())
                }
            }
        }
    }
}
