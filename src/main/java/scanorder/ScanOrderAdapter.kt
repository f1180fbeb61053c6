/*
 * Binds a list of GoodsGroup into a grouped RecyclerView, where each group gets a header showing
 * source name, type icon and colored line, and one horizontal goods row per entry, with no
 * footers. Child binding refreshes the cart count through GoodsUtil and fills tags, stock, dates
 * and prices via GoodsItemBinder and PromotionHelper. It also wires plus, minus and typed-quantity
 * controls that redraw only the count widgets, and only when GoodsUtil returns a changed count.
 * Rows that are refilling or short on stock hide those controls, and when the whole list holds
 * exactly one such item, binding writes a ScanGoods record to LitePal and shows a toast.
 */
package scanorder

import com.donkingliang.groupedadapter.holder.BaseViewHolder
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
import androidx.core.content.ContextCompat
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.ScanGoods
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct

import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionHelper
import viewholder.GoodsViewHolder
import app.common.DateUtils
import app.common.NumberFormatter
import toast.ToastUtil

import org.litepal.LitePal

/**
 * activity serves as the context for colors, image loading, popups and detail screens; groups is
 * indexed directly by group and child positions on every bind.
 */
class ScanOrderAdapter(
    var activity: ScanOrderAct,
    var groups: List<GoodsGroup>,
    var isEditable: Boolean
) :
    GroupedRecyclerViewAdapter(activity) {
    /**
     * baseColor and grayColor are assigned only in init, from the theme attributes baseTheme and
     * gray_bf.
     */
    var baseColor: Int
    var grayColor: Int

    /**
     * Lightweight redraw used by the click handlers instead of a full rebind. When measureFlag is
     * "1" the count shows as a double (1.5 gives "1.5", 2.0 gives "2.0"); otherwise it is
     * truncated to an integer (2.7 gives "2").
     */
    fun updateCountViews(item: Goods, holder: BaseViewHolder) {
        holder.setText(
            R.id.tv_count,
            if (item.measureFlag == "1") item.count.toString() else "" + item.count.toInt()
        )
        // A count of zero or below hides minus and count and shows the minimum-order label, so an
        // item not in the cart offers only plus; onBindChildViewHolder applies the same rule.
        if (item.count > 0) {
            holder.setVisible(R.id.iv_minus, View.VISIBLE)
            holder.setVisible(R.id.tv_count, View.VISIBLE)
            holder.setVisible(R.id.tv_minSupplyQty, View.GONE)
        } else {
            holder.setVisible(R.id.iv_minus, View.GONE)
            holder.setVisible(R.id.tv_count, View.GONE)
            holder.setVisible(R.id.tv_minSupplyQty, View.VISIBLE)
        }
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return groups.get(groupPosition).goodsList.size
    }


    override fun getEmptyView(parent: ViewGroup): View {
        return LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false)
    }


    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(holder: BaseViewHolder, groupPosition: Int, childPosition: Int) {
        val group = groups.get(groupPosition)
        // Entries of goodsList are cast to Goods; any other element type throws ClassCastException
        // here.
        val goods = group.goodsList.get(childPosition) as Goods
        // Runs before the visibility checks so they and the count text reflect the current cart
        // state.
        GoodsUtil.refreshCount(goods) //刷新商品购物车数量
        if (goods.count > 0) {
            holder.setVisible(R.id.iv_minus, View.VISIBLE)
            holder.setVisible(R.id.tv_count, View.VISIBLE)
            holder.setVisible(R.id.tv_minSupplyQty, View.GONE)
        } else {
            holder.setVisible(R.id.iv_minus, View.GONE)
            holder.setVisible(R.id.tv_count, View.GONE)
            holder.setVisible(R.id.tv_minSupplyQty, View.VISIBLE)
        }
        // appNote is prepended to the name with no separator.
        holder.setText(R.id.tv_itemName, goods.appNote + goods.itemName)
        holder.setText(R.id.tv_itemSize, goods.itemSize)
        holder.setText(R.id.tv_unit, "/" + goods.unit)
        holder.setText(R.id.tv_price, "" + goods.price)
        // minSupplyQty is truncated, so 2.5 displays as "起订2".
        holder.setText(R.id.tv_minSupplyQty, "起订" + goods.minSupplyQty.toInt())

        // 商品图片
        val ivPic = holder.get<View>(R.id.iv_pic) as ImageView
        GoodsItemBinder.loadGoodsPicture(activity, ivPic, goods)

        // 退标签
        val tvEnReturnGoods = holder.get<TextView>(R.id.tv_enReturnGoods)
        GoodsItemBinder.hideReturnTag(tvEnReturnGoods, goods)

        // 禁售标签
        GoodsItemBinder.bindProhibitTag(
            holder.get<TextView>(R.id.tv_isProhibit),
            goods
        )

        // 库存类型
        GoodsItemBinder.bindStockType(
            activity,
            holder.get<TextView>(
                R.id.tv_stockType
            ), goods
        )

        // 效期
        GoodsItemBinder.bindProductionDate(
            goods,
            holder.get<LinearLayout>(R.id.ll_productionDate),
            holder.get<TextView>(
                R.id.tv_productionDate
            )
        )

        // 库存
        GoodsItemBinder.bindStockQty(
            goods, holder.get<TextView>(
                R.id.tv_stockQty
            )
        )


        // The label text is always set; only its visibility depends on the check below.
        holder.setText(R.id.tv_state, "补货中")
        // A row counts as refilling if fillState is "1" or stock is below the minimum order, e.g.
        // stockQty 3 with minSupplyQty 5, and then its quantity controls are hidden.
        if (goods.fillState == "1" || goods.stockQty < goods.minSupplyQty) {
            holder.setVisible(R.id.tv_state, View.VISIBLE)
            holder.setVisible(R.id.ll_changeCount, View.GONE)
            // Only when the list is exactly one group holding one item; this runs on every bind of
            // that row, not just the first.
            if (groups.size == 1 && group.goodsList.size == 1) {
                val scan = ScanGoods()
                scan.itemSubno = goods.itemSubno
                scan.itemName = goods.itemName
                scan.salePrice = NumberFormatter.scaleDouble(goods.salePrice)
                scan.unit = goods.unit
                // The saved record always carries a quantity of 1.0 and the current date from
                // DateUtils.
                scan.realQty = 1.0
                scan.date = DateUtils.now()

                // Deleting any record with the same itemSubno and date before saving keeps
                // repeated binds from piling up duplicates for that pair.
                LitePal.deleteAll(
                    ScanGoods::class.java,
                    "itemSubno = ? and date = ?",
                    scan.itemSubno,
                    scan.date
                )
                scan.save()
                ToastUtil.showToast("补货商品已保存到自采商品列表")
            }
        } else {
            holder.setVisible(R.id.tv_state, View.GONE)
            holder.setVisible(R.id.ll_changeCount, View.VISIBLE)
        }

        val tv_price = holder.get<View>(R.id.tv_price) as TextView
        val tv_oldPrice = holder.get<View>(R.id.tv_oldPrice) as TextView
        // Strike-through, hidden old price and hidden corner tag are reset on every bind so a
        // recycled row does not keep the previous item's state.
        tv_oldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        tv_oldPrice.visibility = View.GONE
        holder.setVisible(
            R.id.tv_imgTopRight, View.GONE
        )
        // specType "2" takes priority over isBind "1"; a multi-spec item shows its tag, hides the
        // promotion row and shows no old price.
        if (goods.specType == "2") {
            holder.setVisible(R.id.tv_imgTopRight, View.VISIBLE)
            holder.setText(R.id.tv_imgTopRight, "多规格")
            holder.setVisible(R.id.ll_promotion, View.GONE)
        } else if (goods.isBind == "1") {
            //组合商品价格
            tv_oldPrice.text = "¥" + goods.bdPsPrice
            tv_oldPrice.visibility = View.VISIBLE
            holder.setVisible(R.id.tv_imgTopRight, View.VISIBLE)
            holder.setText(
                R.id.tv_imgTopRight,
                "组合促销"
            )
            holder.setVisible(R.id.ll_promotion, View.GONE)
        } else {
            //促销信息
            PromotionHelper.bindPromotionVisibility(GoodsViewHolder(holder.itemView), goods)
            PromotionHelper.bindPrice(goods, tv_price, tv_oldPrice)
        }
        val tv_count = holder.get<View>(R.id.tv_count) as TextView
        tv_count.text = if (goods.measureFlag == "1") goods.count.toString() else "" + goods.count.toInt()
        // Listeners are replaced on every bind, and each closure captures this row's goods and
        // holder.
        ivPic.setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            // Goods are passed serialized under "goods" inside a "bundle" extra; isBind "1" opens
            // the bundle detail screen, anything else the regular one.
            bundle.putSerializable("goods", goods)
            if (goods.isBind == "1") {
                //组合商品
                val intent = Intent(activity, BDGoodsDetailAct::class.java)
                intent.putExtra("bundle", bundle)
                activity.startActivity(intent)
            } else { //普通商品//规格商品
                val intent = Intent(activity, GoodsDetailAct::class.java)
                intent.putExtra("bundle", bundle)
                activity.startActivity(intent)
            }
        })
        // 数量：加
        (holder.get<View>(R.id.iv_plus) as ImageView).setOnClickListener(View.OnClickListener {
            // goods.count is read before the call, so this compares the pre-click count with the
            // returned one and skips the redraw when nothing changed.
            if (goods.count != GoodsUtil.increaseCount(
                    goods,
                    false
                )
            ) {
                updateCountViews(goods, holder)
            }
        })

        // 数量：减
        (holder.get<View>(R.id.iv_minus) as ImageView).setOnClickListener(View.OnClickListener {
            if (goods.count != GoodsUtil.reduceCount(
                    goods,
                    false
                )
            ) {
                updateCountViews(goods, holder)
            }
        })


        // 购买数量（点击弹出输入框输入）
        tv_count.setOnClickListener(View.OnClickListener {
            InputPopup(
                activity
            ) { input: String, groupType: Int ->
                val buyCount = NumberFormatter.scaleString(input)
                // Same before-and-after comparison as the plus and minus handlers.
                if (goods.count != GoodsUtil.applyQuantity(
                        goods,
                        buyCount
                    )
                ) {
                    updateCountViews(goods, holder)
                }
            }
                .show(
                    "请输入购买数量", if (goods.measureFlag == "1") 2 else 1,
                    if (goods.measureFlag == "1") goods.count.toString() else "" + goods.count.toInt()
                )
        })
    }

    override fun onBindHeaderViewHolder(helper: BaseViewHolder, groupPosition: Int) {
        val group = groups[groupPosition]
        // The starting-amount row is always hidden in this list.
        helper.setVisible(R.id.ll_startMoney, View.GONE)
        helper.setText(R.id.tv_souceName, group.sourceName)
        val goodsType = group.goodsType
        // "0" gives the normal style, "1" the refrigerated style, and any other value, including
        // null, falls to the fresh style.
        if ((goodsType == "0")) {   //普通商品
            helper.setImageResource(
                R.id.iv_groupType,
                R.mipmap.cart_normal
            )
            helper.setBackgroundColor(
                R.id.v_line,
                ContextCompat.getColor(activity, R.color.normal)
            )
        } else if (goodsType == "1") {
            //冷藏商品
            helper.setImageResource(
                R.id.iv_groupType,
                R.mipmap.cart_refrigeration
            )
            helper.setBackgroundColor(
                R.id.v_line,
                ContextCompat.getColor(
                    activity,
                    R.color.coldStorage
                )
            )
        } else {
            helper.setImageResource(
                R.id.iv_groupType,
                R.mipmap.cart_rection
            )
            helper.setBackgroundColor(
                R.id.v_line, ContextCompat.getColor(
                    activity, R.color.fresh
                )
            )
        }
    }

    /**
     * Never has anything to bind, since hasFooter returns false for every group.
     */
    override fun onBindFooterViewHolder(helper: BaseViewHolder, groupPosition: Int) {
    }

    override fun getChildLayout(viewType: Int): Int {
        return R.layout.item_goods_horizontal
    }

    override fun getHeaderLayout(groupViewType: Int): Int {
        return R.layout.item_cart_group_header
    }


    override fun getFooterLayout(groupPosition: Int): Int {
        return 0
    }

    override fun hasFooter(groupPosition: Int): Boolean {
        return false
    }

    override fun hasHeader(groupPosition: Int): Boolean {
        // Every group gets a header, bound by onBindHeaderViewHolder.
        return true
    }

    init {
        var value = TypedValue()
        // With resolveRefs true, resourceId must point to a color resource for getColor to
        // succeed.
        activity.theme.resolveAttribute(R.attr.baseTheme, value, true)
        baseColor = ContextCompat.getColor(activity, value.resourceId)
        // A new TypedValue keeps the second lookup from reading data left over from the first.
        value = TypedValue()
        activity.theme.resolveAttribute(R.attr.gray_bf, value, true)
        grayColor = ContextCompat.getColor(activity, value.resourceId)
    }
}
