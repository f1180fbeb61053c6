/*
 * Shows a two-level return form. Each goods entry is a group: its header shows the picture,
 * identifiers, stock type and summed totals, and its children are the individual sheets for that
 * item. Child rows let the user change the return type, production date and count, and each change
 * is written straight into the child object. After a count change, the row's count and money texts
 * are set in place and the activity is asked to update its totals. The group header is then
 * rebound so its sums use the new count. Return type names and menu choices come from the
 * activity's presenter.
 */
package app.returns

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.donkingliang.groupedadapter.holder.BaseViewHolder
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.goods.promo.GoodsItemBinder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.mvp.mine.return_add.ReturnAddAct
import toast.ToastUtil
import com.lxj.xpopup.XPopup

/**
 * The activity supplies the presenter, the empty view and the totals callback. goodsList is read
 * on every bind, and edits change its children in place rather than replacing them.
 */
class GoodsReturnAdapter(
    var activity: ReturnAddAct,
    var goodsList: List<Goods>
) : GroupedRecyclerViewAdapter(activity) {

    override fun getHeaderLayout(groupPosition: Int): Int {
        return R.layout.item_mine_return_goods_group
    }

    override fun getChildLayout(childPosition: Int): Int {
        return R.layout.item_mine_return_goods_child
    }

    override fun hasFooter(groupPosition: Int): Boolean {
        return false
    }

    override fun hasHeader(groupPosition: Int): Boolean {
        return true
    }

    override fun getEmptyView(parent: ViewGroup): View {
        return activity.createEmptyView()
    }

    override fun getGroupCount(): Int {
        return goodsList.size
    }

    /**
     * Children come from the group's childGoodsList, so a group with an empty list shows only its
     * header.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return goodsList.get(groupPosition).childGoodsList.size
    }

    override fun getFooterLayout(groupPosition: Int): Int {
        // Never used for layout, since hasFooter is false for every group.
        return 0
    }

    override fun onBindHeaderViewHolder(holder: BaseViewHolder, groupPosition: Int) {
        val goods = goodsList.get(groupPosition)
        val imageIv = holder.get<View>(R.id.iv_pic) as ImageView
        GoodsItemBinder.loadGoodsPicture(activity, imageIv, goods)
        holder.setText(R.id.tv_itemName, goods.itemName)
        holder.setText(R.id.tv_itemSubNo, goods.itemSubno)
        holder.setText(R.id.tv_itemNo, goods.itemNo)
        holder.setText(R.id.tv_itemSize, goods.itemSize)
        val stockTypeTv = holder.get<View>(R.id.tv_stockType) as TextView
        GoodsItemBinder.bindStockType(activity, stockTypeTv, goods)
        // Sums over all children: totalPrice adds count times avgPrice and total adds counts. For
        // example, counts 2 and 1.5 at prices 10.0 and 4.0 give 26.0 and 3.5.
        var total = 0.0
        var totalPrice = 0.0
        goods.childGoodsList.forEach { child ->
            totalPrice += NumberFormatter.multiplyDouble(child.count, child.avgPrice)
            total += child.count
        }
        holder.setText(R.id.tv_itemPrice, NumberFormatter.formatDouble(totalPrice))
        // The count is truncated for display, so the 3.5 above shows as 3 even when children hold
        // decimal counts.
        holder.setText(R.id.tv_returnCount, total.toInt().toString())
    }

    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(
        holder: BaseViewHolder,
        groupPosition: Int,
        childPosition: Int
    ) {
        val child = goodsList.get(groupPosition).childGoodsList.get(childPosition)
        holder.setText(R.id.tv_sheetNo, child.sheetNo)
        holder.setText(R.id.tv_date, DateUtils.getDatePart(child.createDate))
        // A measureFlag of "1" shows the quantity with its decimals, as 2.5; any other flag
        // truncates it, so 2.7 shows as 2. The same rule is used for every count text below.
        holder.setText(
            R.id.tv_realQty,
            if ("1" == child.measureFlag) child.realQty.toString() else child.realQty.toInt()
                .toString()
        )
        holder.setText(R.id.tv_itemPrice, NumberFormatter.formatDouble(child.avgPrice))
        holder.setText(
            R.id.tv_count,
            if ("1" == child.measureFlag) child.count.toString() else child.count.toInt().toString()
        )
        holder.setText(
            R.id.tv_money,
            NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(child.count, child.avgPrice))
        )
        holder.setText(R.id.tv_productionDate, child.productionDate)
        // Shows an empty string when the child's returnType matches no loaded type, for example
        // before the presenter's list has been filled.
        holder.setText(R.id.tv_returnType, activity.presenter.getReturnTypeName(child.returnType))

        val typeTv = holder.get<View>(R.id.tv_returnType) as TextView
        // Listeners are set on every bind and capture this holder and child, so a recycled row
        // gets new listeners that point at its new child.
        typeTv.setOnClickListener {
            val typeKeyValues = activity.presenter.returnTypes.map { item ->
                item.keyCnValue
            }
            // The menu lists names in returnTypes order, and the chosen position indexes that same
            // list, so the list has to keep its order while the menu is open.
            XPopup.Builder(activity).atView(it)
                .asAttachList(
                    typeKeyValues.toTypedArray(),
                    intArrayOf()
                ) { position, text ->
                    holder.setText(R.id.tv_returnType, text)
                    val type = activity.presenter.returnTypes.get(position)
                    // Only keyId is stored on the child; the shown name is the menu text itself.
                    child.returnType = type.keyId
                }.show()
        }

        val dateTv = holder.get<View>(R.id.tv_productionDate) as TextView
        dateTv.setOnClickListener {
            // A picked date is accepted only if it is not later than the current moment; a later
            // date shows a toast and leaves productionDate unchanged.
            TimePickerBuilder(activity) { date, view ->
                if (date.time <= System.currentTimeMillis()) {
                    val dateStr = DateUtils.formatDate(date, DateUtils.datePattern)
                    holder.setText(R.id.tv_productionDate, dateStr)
                    // The stored value is the formatted string, the same text shown in the row and
                    // later sent by submitReturn.
                    child.productionDate = dateStr
                } else {
                    ToastUtil.showShort("日期不能超过今天")
                }
            }.build().show()
        }

        val minusIv = holder.get<View>(R.id.iv_minus) as ImageView
        minusIv.setOnClickListener {
            // At count 0 the tap does nothing, and a decimal count below 1 goes to 0.
            if (child.count > 0) {
                child.count = if (child.count >= 1) child.count - 1 else 0.0
                holder.setText(
                    R.id.tv_count,
                    if ("1" == child.measureFlag) child.count.toString() else child.count.toInt()
                        .toString()
                )
                holder.setText(
                    R.id.tv_money,
                    NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(child.count, child.avgPrice))
                )
                // The child is changed before these calls, so the activity's totals and the
                // rebound header both read the new count.
                activity.updateTotals()
                notifyHeaderChanged(groupPosition)
            }
        }
        val plusIv = holder.get<View>(R.id.iv_plus) as ImageView
        plusIv.setOnClickListener {
            // The cap is realQty. With realQty 5, a count of 4 goes to 5, but a count of 4.5 is
            // refused because 5.5 would exceed it.
            if (child.count + 1 > child.realQty) {
                ToastUtil.showShort("不能超过最大退货数量")
                return@setOnClickListener
            }
            child.count += 1
            holder.setText(
                R.id.tv_count,
                if ("1" == child.measureFlag) child.count.toString() else child.count.toInt()
                    .toString()
            )
            holder.setText(
                R.id.tv_money,
                NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(child.count, child.avgPrice))
            )
            activity.updateTotals()
            // Rebinding the header recomputes its sums over all children of this group.
            notifyHeaderChanged(groupPosition)
        }
        val countTv = holder.get<View>(R.id.tv_count) as TextView
        countTv.setOnClickListener {
            // 2 allows decimal input, 1 whole numbers only
            val exactFlag = if ("1" == child.measureFlag) 2 else 1
            // The popup is prefilled with the current count in the same display form as the row.
            InputPopup(activity, object : InputPopup.IInput {
                override fun onInput(text: String, id: Int) {
                    // A blank entry sets the count to 0; otherwise the text is parsed as a double.
                    val newCount: Double = if (StringUtils.isBlank(text)) 0.0 else text.toDouble()
                    // A value above realQty is refused with a toast, and the count stays as it
                    // was.
                    if (newCount > child.realQty) {
                        ToastUtil.showShort("不能超过最大退货数量")
                        return
                    }
                    child.count = newCount
                    holder.setText(
                        R.id.tv_count,
                        if ("1" == child.measureFlag) child.count.toString() else child.count.toInt()
                            .toString()
                    )
                    holder.setText(
                        R.id.tv_money,
                        NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(child.count, child.avgPrice))
                    )
                    activity.updateTotals()
                    // Same update order as the plus and minus buttons: child first, then row
                    // texts, activity totals and header.
                    notifyHeaderChanged(groupPosition)
                }
            }).show(
                "请输入退货数量",
                exactFlag,
                if ("1" == child.measureFlag) child.count.toString() else child.count.toInt()
                    .toString()
            )
        }
    }

    /**
     * No group has a footer, so nothing is bound here.
     */
    override fun onBindFooterViewHolder(holder: BaseViewHolder, groupPosition: Int) {
    }
}
