/*
 * Drives a two-level category list: groups from the presenter's firstClsList expand to show their
 * subcategories, and picking one asks the fragment to load its goods through showFirstCls. The
 * adapter keeps the current group and subcategory both as objects and as indices, and the two
 * providers read that state to colour rows and update it on taps. selectCategoryByNo resolves
 * codes to indices and hands off to selectCategory, which rebuilds the list with only the chosen
 * group expanded.
 */
package app.goods.category

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.entity.node.BaseNode
import android.view.View
import androidx.core.content.ContextCompat
import app.session.AppState
import toast.ToastUtil
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.GoodsClsFirst
import com.bradavia.bbl.bean.GoodsClsSecond
import com.bradavia.bbl.mvp.main.goods.GoodsFragment
import com.bradavia.bbl.mvp.main.goods.GoodsPresenter

class GoodsCategoryAdapter(val goodsFragment: GoodsFragment) : BaseNodeAdapter() {

    /**
     * Current selection, shared by both providers for highlighting; firstIndex also decides
     * whether a group tap or a selectCategory call does anything.
     */
    var selectedFirst: GoodsClsFirst? = null
    var selectedSecond: GoodsClsSecond? = null
    var firstIndex = 0
    var secondIndex = 0

    init {
        addNodeProvider(FirstClsProvider())
        addNodeProvider(SecondClsProvider())
    }

    /**
     * Types 1 and 2 match the itemViewType of FirstClsProvider and SecondClsProvider, which is how
     * each row is routed to its provider.
     */
    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val item = data[position]
        return when (item) {
            is GoodsClsFirst -> 1
            is GoodsClsSecond -> 2
            else -> -1
        }
    }

    /**
     * Does nothing unless fi differs from firstIndex. A subcategory index past the end of the
     * group gives a null selectedSecond rather than an error.
     */
    fun selectCategory(fi: Int, si: Int) {
        if (fi >= ((goodsFragment.presenter) as GoodsPresenter).firstClsList.size) {
            ToastUtil.show("未找到类别")
            return
        }
        if (firstIndex != fi) {
            firstIndex = fi
            secondIndex = si
            ((goodsFragment.presenter) as GoodsPresenter).firstClsList.forEach { it.isExpanded = false }
            val first = ((goodsFragment.presenter) as GoodsPresenter).firstClsList[fi]
            first.isExpanded = true
            val second = first.goodsClsSecondList.getOrNull(si) as GoodsClsSecond?
            selectedFirst = first
            selectedSecond = second
            goodsFragment.showFirstCls(selectedFirst!!, selectedSecond)
            // All groups except the chosen one were collapsed above, so after the list is reset
            // only its children are shown.
            data.clear()
            setList(((goodsFragment.presenter) as GoodsPresenter).firstClsList)
        }
    }

    fun selectCategoryByNo(clsNo: String, sourceNo: String) {
        var fIndex = -1
        var sIndex = -1
        val firstClsList = ((goodsFragment.presenter) as GoodsPresenter).firstClsList
        for (fi in firstClsList.indices) {
            val firstCls = firstClsList[fi]
            // Other suppliers' categories only match when the source is the own branch
            if (sourceNo != AppState.instance.admin.dbBranchNo && firstCls.supplierNo != sourceNo) {
                continue
            }
            // Besides an exact match, a code starting with the group's code also matches. For
            // example, "0102" matches group "01".
            if (firstCls.clsNo == clsNo || clsNo.startsWith(firstCls.clsNo)) {
                fIndex = fi
                break
            }
        }
        if (fIndex < 0) {
            ToastUtil.show("未找到类别")
            return
        }
        // Forcing firstIndex to -1 makes the selectCategory call below go ahead even when the
        // group found is already the current one.
        firstIndex = -1
        val secondCls = firstClsList[fIndex]
        for (si in secondCls.goodsClsSecondList.indices) {
            val second = secondCls.goodsClsSecondList[si] as GoodsClsSecond
            val secondClsNo = second.clsNo
            if (secondClsNo == clsNo) {
                sIndex = si
                break
            }
        }
        // When no subcategory code equals clsNo exactly, the first subcategory of the group is
        // chosen.
        selectCategory(fIndex, if (sIndex >= 0) sIndex else 0)
    }

    inner class FirstClsProvider : BaseNodeProvider() {
        override val itemViewType: Int get() = 1

        override val layoutId: Int get() = R.layout.item_goods_cls

        override fun convert(helper: BaseViewHolder, data: BaseNode) {
            val item = data as GoodsClsFirst
            helper.setText(R.id.tv_clsName, item.clsName)
            // A group row is drawn white with gray text when expanded or selected, and with the
            // colours swapped otherwise.
            if (item.isExpanded || item == selectedFirst) {
                helper.setBackgroundColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.hostActivity, R.color.white))
                helper.setTextColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.hostActivity, R.color.gray_3))
            } else {
                helper.setBackgroundColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.hostActivity, R.color.gray_3))
                helper.setTextColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.hostActivity, R.color.white))
            }
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            val item = data as GoodsClsFirst
            selectedFirst = item
            // Tapping the expanded group toggles it; any other group first collapses the row at
            // the position kept in firstIndex, then looks up this group's own position.
            if (item.isExpanded) {
                getAdapter()!!.expandOrCollapse(position)
            } else {
                val preIndex = firstIndex
                getAdapter()!!.collapse(preIndex)
                val newIndex = getAdapter()!!.getItemPosition(item)
                if (firstIndex != newIndex) {
                    firstIndex = newIndex
                    secondIndex = 0
                    val objSecond = item.goodsClsSecondList.firstOrNull()
                    // A group with no subcategories clears the goods list instead of loading one.
                    if (selectedFirst == null || objSecond == null) {
                        goodsFragment.showGoods(ArrayList())
                    } else {
                        selectedSecond = objSecond as GoodsClsSecond
                        goodsFragment.showFirstCls(selectedFirst!!, selectedSecond)
                    }
                }
                // The group is expanded even when its position already equals firstIndex, so its
                // children show again after it was collapsed.
                getAdapter()!!.expand(newIndex)
            }
        }
    }

    inner class SecondClsProvider : BaseNodeProvider() {
        override val itemViewType: Int get() = 2

        override val layoutId: Int get() = R.layout.item_goods_cls

        override fun convert(helper: BaseViewHolder, data: BaseNode) {
            val item = data as GoodsClsSecond
            helper.setText(R.id.tv_clsName, item.clsName)
            helper.setBackgroundColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.hostActivity, R.color.gray_ee))
            // Matching by clsNo rather than by object highlights the row whenever the selected
            // code appears, in the tab colour from AppState.
            if (selectedSecond?.clsNo == item.clsNo) {
                helper.setTextColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.hostActivity, AppState.instance.selectedTab))
            } else {
                helper.setTextColor(R.id.tv_clsName, ContextCompat.getColor(goodsFragment.hostActivity, R.color.gray_3))
            }
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            val item = data as GoodsClsSecond
            // Repeated taps on the same child do nothing. Because a group change already resets
            // this to 0 and loads the first child, tapping that child does not reload.
            val inGroupIndex = position - this@GoodsCategoryAdapter.findParentNode(item) - 1
            if (secondIndex != inGroupIndex) {
                secondIndex = inGroupIndex
                selectedSecond = item
                // Redrawing every row clears the old highlight and shows the new one before the
                // goods load.
                this@GoodsCategoryAdapter.notifyDataSetChanged()
                goodsFragment.showFirstCls(selectedFirst!!, selectedSecond)
            }
        }
    }
}
