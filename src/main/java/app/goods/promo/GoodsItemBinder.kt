/*
 * Fills list-row views from a Goods bean: its picture, stock count, prohibit tag, storage-type tag
 * and production-date row. Each method works on its own and keeps no state. Each reads the global
 * AppState.commonSetting flags and the StatusChecker status on every call, so the same goods can
 * bind differently once those globals change. Callers pass in the row's views, and the methods
 * only set text, colour, visibility or an image request on them.
 */
package app.goods.promo

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import app.common.StringUtils
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker

/**
 * filename: GoodsItemBinder
 *
 * description：商品列表项通用绑定工具
 */
object GoodsItemBinder {

    /**
     * 绑定商品图片，优先取图片列表第一张
     */
    fun loadGoodsPicture(context: Context, iv_pic: ImageView, goods: Goods) {
        // Only the first entry of a comma-separated picUrl is used, e.g. "a.jpg,b.jpg" gives
        // "a.jpg"; a leading comma gives an empty name.
        val pic = if (goods.picUrl.contains(",")) {
            val pics = goods.picUrl.split(",")
            pics.first()
        } else {
            goods.picUrl
        }
        // Branches are checked in order, so giftType "0" wins over every other field and is the
        // only URL without an itemNo folder. E.g. giftType "1", sourceType "0" and isBind "1" fall
        // through to the bind-item URL, which is the path BD bundles built by PromotionCache take
        // unless their giftType is "0".
        val url = when {
            goods.giftType == "0" -> SupplierUrls.getWximagePicUrl() + pic
            goods.sourceType == "1" -> SupplierUrls.getSupplierItemPicUrl() + goods.itemNo + "/" + pic
            // The item-info URL needs both isBind not "1" and type not "2"; failing either one
            // sends the goods to the bind-item URL.
            goods.isBind != "1" && goods.type != "2" -> SupplierUrls.getItemInfoPicUrl() + goods.itemNo + "/" + pic
            else -> SupplierUrls.getBindItemPicUrl() + goods.itemNo + "/" + pic
        }
        // Glide shows loading_pic while the request runs and erro if it fails.
        Glide.with(context)
            .load(url)
            .placeholder(R.mipmap.loading_pic)
            .error(R.mipmap.erro)
            .into(iv_pic)
    }

    /**
     * 绑定商品库存，按配置和规格类型控制显示
     */
    fun bindStockQty(goods: Goods, tv_stockQty: TextView) {
        // Stock is shown only when the global isShowStock setting is "1" and the goods is not
        // specType "2"; otherwise the view is removed from layout.
        if (AppState.commonSetting.isShowStock == "1" && goods.specType != "2") {
            // The shown count is truncated by toInt, e.g. a stockQty of 12.7 shows as 库存:12.
            tv_stockQty.visibility = View.VISIBLE
            // Stock above StatusChecker.getMaxConcreteValue() shows empty text while the view stays
            // visible.
            tv_stockQty.text = if (goods.stockQty > StatusChecker.getMaxConcreteValue())
                ""
            else
                "库存:" + goods.stockQty.toInt()
        } else {
            tv_stockQty.visibility = View.GONE
        }
    }

    /**
     * 绑定是否禁售标签
     */
    fun bindProhibitTag(tv_isProhibit: TextView, goods: Goods) {
        // A completed status hides the tag whatever isProhibit holds; otherwise only isProhibit
        // "1" shows it.
        if (StatusChecker.isStatusCompleted()) {
            tv_isProhibit.visibility = View.GONE
        } else {
            tv_isProhibit.visibility = if (goods.isProhibit == "1") View.VISIBLE else View.GONE
        }
    }

    /**
     * 隐藏"可退货"标签
     */
    fun hideReturnTag(tv_enReturnGoods: TextView, goods: Goods) {
        // Hidden on every call, whatever the goods.
        tv_enReturnGoods.visibility = View.GONE
    }

    /**
     * 绑定常温/冷藏/冷冻/生鲜标签，按状态决定是否显示
     */
    fun bindStockType(context: Context, tv_stockType: TextView, goods: Goods) {
        // Outside the special status the tag is hidden and neither its text nor its colour is set.
        if (!StatusChecker.isSpecialStatus()) {
            tv_stockType.visibility = View.GONE
            return
        }
        // Status sixteen uses a two-way label instead of storage types: stockType "0" gets the
        // normal colour, and any other value gets the cold-storage colour.
        if (StatusChecker.isStatusSixteen()) {
            if (goods.stockType == "0") {
                tv_stockType.text = "统配"
                tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.normal))
            } else {
                tv_stockType.text = "中转"
                tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.coldStorage))
            }
            return
        }
        // Any stockType other than "1", "2" or "3", including an empty or null one, falls to the
        // 常温 label.
        when (goods.stockType) {
            "1" -> {
                tv_stockType.text = "冷藏"
                tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.coldStorage))
            }
            "2" -> {
                tv_stockType.text = "冷冻"
                tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.freezing))
            }
            "3" -> {
                tv_stockType.text = "生鲜"
                tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.fresh))
            }
            else -> {
                tv_stockType.text = "常温"
                tv_stockType.setTextColor(ContextCompat.getColor(context, R.color.normal))
            }
        }
    }

    /**
     * 绑定生产日期标签，根据 productionDateFlag 配置决定展示内容
     */
    @SuppressLint("SetTextI18n")
    fun bindProductionDate(goods: Goods, ll_productionDate: LinearLayout, tv_productionDate: TextView) {
        // Visibility is reset first because each branch below can only hide the row or set its
        // text; without this step, a row hidden once would stay hidden when the view is bound to
        // another goods.
        ll_productionDate.visibility = View.VISIBLE
        // Flag "1" shows productionDate, flag "2" shows newProductionDate and flag "3" shows both
        // as a range; any other flag hides the row.
        when (AppState.commonSetting.productionDateFlag) {
            "1" -> {
                if (StringUtils.isBlank(goods.productionDate)) ll_productionDate.visibility = View.GONE
                else tv_productionDate.text = goods.productionDate
            }
            "2" -> {
                if (StringUtils.isBlank(goods.newProductionDate)) ll_productionDate.visibility = View.GONE
                else tv_productionDate.text = goods.newProductionDate
            }
            "3" -> {
                if (StringUtils.isBlank(goods.newProductionDate) && StringUtils.isBlank(goods.productionDate)) {
                    ll_productionDate.visibility = View.GONE
                } else if (!StringUtils.isBlank(goods.newProductionDate) && !StringUtils.isBlank(goods.productionDate)) {
                    // When both are present they form a range, e.g. "A" and "B" show as "A 至 B".
                    tv_productionDate.text = goods.productionDate + " 至 " + goods.newProductionDate
                } else {
                    // Reached when exactly one of the two dates is blank; the two are joined with
                    // no separator.
                    tv_productionDate.text = goods.productionDate + goods.newProductionDate
                }
            }
            else -> ll_productionDate.visibility = View.GONE
        }
    }
}
