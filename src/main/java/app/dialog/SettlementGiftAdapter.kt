/*
 * Shows gift-package choices as an expandable list. Each group is one inner list of SettlementSZBF
 * packages, drawn as a header with the group's ordinal, one row per package and a footer. Tapping
 * a row clears isChoose across its group, marks that package, sets chosen to true and refreshes
 * the group. Selection therefore lives on the shared package objects, and each tap leaves exactly
 * one chosen package in that group. The footer lists the chosen package's giftList in a nested
 * RecyclerView.
 */
package app.dialog

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import grouped.ExpandableAdapter
import viewholder.GoodsViewHolder
import adapter.QuickAdapter
import app.common.StringUtils
import app.goods.promo.GoodsItemBinder
import compat.ResourceUtils
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.SettlementSZBF
import ui.RecyclerLayouts

class SettlementGiftAdapter(
    var activity: RxAppCompatActivity,
    var szbfList: List<List<SettlementSZBF>>,//外层list是 赠品套餐的分组 内层list是一组里可选的套餐，每个套餐带有自己的赠品列表
    var chosen: Boolean
) : ExpandableAdapter(activity) {

    var selectedColor: Int
    var normalColor: Int

    init {

        // Resolves the theme attribute into a TypedValue and passes its resourceId to getColor.
        // Both colours are computed once, at construction.
        selectedColor =
            ResourceUtils.getColor(activity, TypedValue().also {
                activity.theme.resolveAttribute(R.attr.baseTheme, it, true)
            }.resourceId)
        normalColor = ResourceUtils.getColor(activity, TypedValue().also {
            activity.theme.resolveAttribute(R.attr.tvSS, it, true)
        }.resourceId)

    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return szbfList[groupPosition].size
    }

    override fun getGroupCount(): Int {
        return szbfList.size
    }

    override fun getChildLayout(groupPosition: Int): Int {
        return R.layout.popup_item_szbfgift
    }

    override fun getFooterLayout(groupPosition: Int): Int {
        return R.layout.popup_item_szbfgift_footer
    }

    override fun getHeaderLayout(groupPosition: Int): Int {
        return R.layout.popup_item_szbfgift_header
    }

    /**
     * Every group gets both a header and a footer, matching the layouts above.
     */
    override fun hasHeader(groupPosition: Int): Boolean {
        return true
    }

    override fun hasFooter(groupPosition: Int): Boolean {
        return true
    }

    override fun onBindChildViewHolder(holder: GoodsViewHolder, groupPosition: Int, childPosition: Int) {
        val szbf = szbfList[groupPosition][childPosition]
        // Chosen packages show the check mark and both texts in selectedColor; others hide it and
        // use normalColor.
        if (szbf.isChoose) {
            holder.setVisibility(R.id.iv_checked, View.VISIBLE)
            holder.setTextColor(R.id.tv_condition, selectedColor)
            holder.setTextColor(R.id.tv_giftCount, selectedColor)
        } else {
            holder.setVisibility(R.id.iv_checked, View.GONE)
            holder.setTextColor(R.id.tv_condition, normalColor)
            holder.setTextColor(R.id.tv_giftCount, normalColor)
        }

        holder.setText(R.id.tv_condition, "满" + szbf.reachVal)
        holder.setText(R.id.tv_giftCount, "赠送赠品${szbf.giftList.size}样")

        (holder.getView(R.id.rl_item) as RelativeLayout).setOnClickListener {
            // Tapping the already chosen package does nothing, so a choice can be switched here
            // but never cleared.
            if (szbf.isChoose) return@setOnClickListener
            //设置分组的choose状态
            szbfList[groupPosition].forEach {
                it.isChoose = false
            }
            // chosen is only ever set to true here; nothing in this adapter resets it.
            chosen = true
            szbf.isChoose = true
            // Both refreshes are needed because the row highlights and the footer's gift list are
            // all derived from isChoose at bind time.
            notifyGroupChanged(groupPosition)
            //刷新
            notifyChildrenChanged(groupPosition)
        }
    }

    override fun onBindFooterViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        // find takes the first chosen package. Null means none is chosen yet, which gives the
        // prompt text and a hidden gift list.
        val find = szbfList[groupPosition].find { it.isChoose }
        if (find == null) {
            holder.setText(R.id.tv_giftDetail, "请选择一个赠品套餐")

            holder.setVisibility(R.id.rcv_gift, View.GONE)
        } else {
            holder.setText(R.id.tv_giftDetail, "套餐详情：")

            holder.setVisibility(R.id.rcv_gift, View.VISIBLE)
            val rcv_gift = holder.getView(R.id.rcv_gift) as RecyclerView

            // A new layout manager and adapter are attached on every footer bind, built over the
            // chosen package's own giftList.
            RecyclerLayouts.setBaseVertical(activity, rcv_gift)

            val goodsGiftList = find.giftList
            val dialogGoodsAdapter = object :
                QuickAdapter<Goods, BaseViewHolder>(R.layout.popup_item_szbfgift_detail, goodsGiftList) {
                override fun convert(holder: BaseViewHolder, item: Goods) {

                    val imageView = holder.getView<ImageView>(R.id.iv_pic)
                    GoodsItemBinder.loadGoodsPicture(activity, imageView, item)

                    holder.setText(R.id.tv_itemName, item.itemName)
                    holder.setText(R.id.tv_itemNo, item.itemNo)
                    holder.setText(R.id.tv_count, item.realQty.toInt().toString())
                    holder.setText(R.id.tv_unit, item.unit)
                }
            }
            rcv_gift.adapter = dialogGoodsAdapter
        }
    }

    override fun onBindHeaderViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        // groupPosition is zero-based, so the first group is numbered 1 before conversion.
        holder.setText(R.id.tv_group, "赠品套餐第" + StringUtils.numberToChinese(groupPosition + 1) + "组")
    }
}
