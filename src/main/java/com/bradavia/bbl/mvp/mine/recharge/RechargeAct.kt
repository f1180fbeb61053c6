/*
 * Runs the recharge screen, which shows the balance and a two-column grid of recharge packages,
 * then sends the chosen package through RechargePopup to a payment activity. initData sets up the
 * click handlers, the adapter and balanceLabel before it asks the presenter for data. The
 * presenter answers through showBalance and showRecharges. balanceLabel is shared by the binding
 * code and both popup calls, and is read each time a row binds. Each row's isSelect flag holds the
 * selection that the recharge button reads later.
 */
package com.bradavia.bbl.mvp.mine.recharge

import adapter.QuickAdapter
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Recharge
import com.bradavia.bbl.dialog.RechargePopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.wxapi.WXEntryActivity
import com.bradavia.bbl.wxapi.WXPayEntryActivity
import app.common.CollectionUtils
import app.common.StringUtils
import app.net.SupplierUrls
import kotlinx.android.synthetic.main.act_mine_recharge.*
import app.recharge.RechargePresenter
import app.recharge.RechargeView
import compat.ResourceUtils
import app.session.AppState
import toast.ToastUtil
import ui.RecyclerLayouts

/**
 * 充值界面
 */
class RechargeAct: BaseMvpActivity<RechargeView, RechargePresenter>(),RechargeView {

    var balanceLabel: String = "余额"
    var rechargeAdapter : QuickAdapter<Recharge, BaseViewHolder>?=null

    override fun getLayoutId(): Int =
           R.layout.act_mine_recharge

    override fun createPresenter(): RechargePresenter {return RechargePresenter(this)}


    override fun initData(savedInstanceState: Bundle?) {
        initStatusBar(true, R.color.white)
        tv_topTitle.text = "充值"
        initClickListeners()
        initRecyclerView()
        // A blank rechargeName setting falls back to the default label, so the label views are
        // never empty.
        balanceLabel =
            if (StringUtils.instance.isBlank(AppState.instance.commonSetting.rechargeName)) {
                "余额"
            }else{
                AppState.instance.commonSetting.rechargeName
            }
        findViewById<TextView>(R.id.tv_balanceName).text = balanceLabel
        findViewById<TextView>(R.id.tv_rechargeName).text = balanceLabel
        // Both loads are requested after the adapter exists, so showRecharges always has an
        // adapter to fill.
        presenter.loadBalance()
        presenter.loadRechargeList()
    }

    override fun showBalance(balance: String) {
        tv_balance.text = balance
    }

    override fun showRecharges(rechargeList: MutableList<Recharge>) {
        //  首项为任意金额入口，用户可手动输入充值金额
        if (SupplierUrls.instance.getClientNo()!=23 || CollectionUtils.instance.isListEmpty(rechargeList)) {
            rechargeList!!.add(0, Recharge())
        }
        rechargeAdapter?.setList(rechargeList)
    }

    fun initRecyclerView() {
        RecyclerLayouts.setGridBase(activity2,rcv_recharge,2)
        RecyclerLayouts.setItemDecoration(rcv_recharge,20,20,20,20)
        rechargeAdapter  = object : QuickAdapter<Recharge, BaseViewHolder>(R.layout.item_mine_recharge,ArrayList()){
            override fun convert(holder: BaseViewHolder, item: Recharge) {
                // A blank id marks the any-amount entry, so it shows prompt text instead of
                // amounts.
                if (StringUtils.instance.isBlank(item.id)) {
                    holder.setText(R.id.tv_recharge, "任意金额")
                    holder.setText(R.id.tv_pay,"点击输入")
                }else{
                    holder.setText(R.id.tv_recharge, item.rechargeAmt.toString()+balanceLabel)
                    holder.setText(R.id.tv_pay,"¥${item.payAmt}")
                }
                // isSelect alone decides the filled or outlined style, so every row has to be
                // rebound when the selection changes.
                if (item.isSelect) {
                    holder.setBackgroundResource(R.id.ll_item,R.drawable.bg_theme_round_5)
                    holder.setTextColor(R.id.tv_recharge, ResourceUtils.getColor(activity2,R.color.white))
                    holder.setTextColor(R.id.tv_pay,ResourceUtils.getColor(activity2,R.color.white))
                } else {
                    holder.setBackgroundResource(R.id.ll_item,R.drawable.bg_theme_line_5)
                    holder.setTextColor(R.id.tv_recharge, ResourceUtils.getColor(activity2,baseThemeResId))
                    holder.setTextColor(R.id.tv_pay,ResourceUtils.getColor(activity2,R.color.gray_6))
                }

                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    // All flags are cleared first so that at most one row stays selected. map is
                    // used here only for its side effect.
                    rechargeAdapter?.data?.map { it.isSelect = false }
                    // Position 0 opens the dialog directly and is never marked selected, whichever
                    // item sits there.
                    if (holder.layoutPosition == 0) {
                        RechargePopup(this@RechargeAct).showRechargeDialog(balanceLabel,item)
                    }else{
                        item?.isSelect = true
                    }

                    // The whole list is redrawn because clearing flags can change the style of any
                    // row.
                    rechargeAdapter?.notifyDataSetChanged()
                }
            }

        }
        rcv_recharge.adapter = rechargeAdapter
    }

    fun initClickListeners() {
        iv_back.setOnClickListener{finish()}
        bt_recharge.setOnClickListener{
            // Only the first selected row counts. The any-amount entry is reached by tapping it,
            // not through this button.
            val item =rechargeAdapter?.data?.firstOrNull { it.isSelect }
            if (item == null) {
                ToastUtil.show("请选择充值套餐")
                return@setOnClickListener
            }

            RechargePopup(this).showRechargeDialog(balanceLabel,item)

        }
    }

    fun startPay(item: Recharge,payTypeString: String) {//  去支付
        var map = HashMap<String,String>()
        map["payAmt"] = item.payAmt.toString()
        // Any value other than "WX" is treated as Alipay, here and in the payWay int below.
        map["payWay"] = if(payTypeString == "WX")"微信" else "支付宝"
        val bundle = Bundle().apply {
            putDouble("payAmt",item.payAmt)
            putSerializable("recharge",item)
            putInt("payWay",if(payTypeString == "WX") 42 else 43)
        }

        // `or` on Booleans evaluates both sides. WX qualifies if wxPayWay is "1" or its platform
        // is one of two names.
        val wxPaySet = ( (payTypeString == "WX") && ( (AppState.instance.commonSetting.wxPayWay == "1")
                       or (AppState.instance.commonSetting.wxpayPlatform == "MYTPAY")
                       or (AppState.instance.commonSetting.wxpayPlatform == "yeewx") ) )
        val aliPaySet = ( (payTypeString == "ZFB") && ( (AppState.instance.commonSetting.zfbPayWay == "1")
                       or (AppState.instance.commonSetting.zfbpayPlatform == "MYTPAY")
                       or (AppState.instance.commonSetting.zfbpayPlatform == "yeewx")) )

        // Either flag sends the user to WXEntryActivity. For example, "ZFB" with zfbpayPlatform
        // "yeewx" goes there, while any other case goes to WXPayEntryActivity.
        if(wxPaySet or aliPaySet ) {
            openActivity(WXEntryActivity::class.java,bundle)
        }else {
            openActivity(WXPayEntryActivity::class.java,bundle)
        }

    }
}
