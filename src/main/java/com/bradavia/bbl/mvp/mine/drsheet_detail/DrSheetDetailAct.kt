/*
 * Shows the details of one return sheet that the launching intent passes in as a Sheet under the
 * key "drSheet". initData fills the header fields from that sheet. It then hands the sheet's
 * detail lines to setupGoodsList. setupGoodsList binds them to a vertical RecyclerView through
 * DrSheetGoodsAdapter, which fills one row per Goods.
 */
package com.bradavia.bbl.mvp.mine.drsheet_detail

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.activity.ActivityPresenter


import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity

import adapter.QuickAdapter

import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils

import app.goods.promo.GoodsItemBinder as BblGlide

import ui.RecyclerLayouts

class DrSheetDetailAct:BaseMvpActivity<Any, ActivityPresenter>(){

    override fun getLayoutId(): Int {
        return R.layout.act_mine_drsheet_detail
    }

    override fun createPresenter(): ActivityPresenter {
        return ActivityPresenter(this)
    }

    override fun initData(bundle: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).setText("退货单详情")
        setBackListener()

        // Reads the launching intent's "bundle" extra rather than the initData parameter. The !!
        // throws if the extra is absent, and the cast below throws if "drSheet" is not a Sheet.
        val bundle = intent.getBundleExtra("bundle")!!
        val sheet:Sheet = bundle.get("drSheet") as Sheet
        findViewById<TextView>(R.id.tv_sheetNo).setText(sheet.sheetNo)
        findViewById<TextView>(R.id.tv_date).setText(DateUtils.getDatePart(sheet.createDate))
        findViewById<TextView>(R.id.tv_time).setText(DateUtils.getTimePart(sheet.createDate))
        // Map the sheet's operation state code to its display text
        var operTypStr = "";
        // Any code outside "2" to "9", including null, matches no branch, so the label stays
        // empty.
        when(sheet.operType){
            "2"
            -> operTypStr = "已保存";
            "3"
            -> operTypStr = "申请提交";
            "4"
            -> operTypStr = "申请驳回";
            "5"
            -> operTypStr = "申请通过";
            "6"
            -> operTypStr = "指配司机";
            "7"
            -> operTypStr = "退货回收中";
            "8"
            -> operTypStr = "退货完成";
            "9"
            -> operTypStr = "退货取消";

        }
        findViewById<TextView>(R.id.tv_operType).setText(operTypStr)
        findViewById<TextView>(R.id.tv_refundState).setText(sheet.refundState)
        // toInt truncates the quantity, so 3.7 is shown as "3".
        findViewById<TextView>(R.id.tv_count).setText(sheet.sheetQty.toInt().toString()+"")
        findViewById<TextView>(R.id.tv_sheetAmt).setText(NumberFormatter.formatDouble(sheet.sheetAmt)+"")
        // The memo row is shown only for non-blank text, so an empty memo leaves no blank row.
        if(StringUtils.isBlank(sheet.memo)){
            findViewById<LinearLayout>(R.id.ll_memo).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.ll_memo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_memo).setText(sheet.memo)
        }

        setupGoodsList(sheet.details)

    }

    /**
     * Sets the vertical layout manager before attaching the adapter. Both steps find the same
     * view, so they rely on the layout being inflated first.
     */
    fun setupGoodsList(goodsList:List<Goods>){
        RecyclerLayouts.setBaseVertical(getActivity2(),findViewById<RecyclerView>(R.id.rcv_goods))
        findViewById<RecyclerView>(R.id.rcv_goods).setAdapter(DrSheetGoodsAdapter(goodsList))
    }

    fun setBackListener() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }
    /**
     * Each row reuses the shared sheet-goods item layout. Controls that do not apply to a return
     * line are hidden on every bind.
     */
    class DrSheetGoodsAdapter(list: List<Goods>) : QuickAdapter<Goods, BaseViewHolder>(
        R.layout.item_mine_sheet_goods,
        list
    ) {
        override fun convert(holder: BaseViewHolder, goods: Goods) {
            holder.setGone(R.id.iv_select,true)
            holder.setGone(R.id.tv_gift,true)
            holder.setGone(R.id.ll_doMsg,true)
            holder.setGone(R.id.ll_diffQty,true)
            // Loads the goods picture into the row's image view.
            BblGlide.loadGoodsPicture(context,holder.getView(R.id.iv_pic),goods);
            holder.setText(R.id.tv_itemName,goods.itemName)
            holder.setText(R.id.tv_itemSubNo,goods.itemSubno)
            holder.setText(R.id.tv_itemNo,goods.itemNo)
            holder.setText(R.id.tv_itemSize,goods.itemSize)
            holder.setText(R.id.tv_itemPrice, NumberFormatter.formatDouble(goods.avgPrice)+"")

            holder.setText(R.id.tv_qytTye,"退货数量：")
            holder.setText(R.id.tv_amtType,"退货小计：")
            // When measureFlag is "1", a quantity of 2.5 is shown as "2.5". Otherwise it is
            // truncated to "2".
            holder.setText(R.id.tv_yhQty,if(goods.measureFlag=="1") goods.realQty.toString()else goods.realQty.toInt().toString())
            // The subtotal multiplies the untruncated quantity: for example, 12.5 × 2.0 gives 25.0
            // before formatting.
            holder.setText(R.id.tv_yhAmt, NumberFormatter.formatDouble(goods.avgPrice*goods.realQty))
            // Both branches set the memo row's visibility because rows are recycled. A row hidden
            // for one item would otherwise stay hidden for the next.
            if(StringUtils.isBlank(goods.memo)){
                holder.setGone(R.id.ll_memo,true)
            }else{
                holder.setGone(R.id.ll_memo,false)
                holder.setText(R.id.tv_memo,goods.memo)
            }

        }
    }

}
