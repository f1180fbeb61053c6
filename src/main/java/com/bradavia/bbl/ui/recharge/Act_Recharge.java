/*
 * Recharge screen that lists recharge options from RechargePresenter in a grid and lets the user
 * pick one. A tap on a card clears the choice on every option, marks the tapped one and copies its
 * pay amount, recharge amount, branch number and id into fields; the confirm button then uses
 * those fields to launch payment through the presenter. Views and click handling are wired by
 * Act_Recharge_ViewBinding, which routes both the back and confirm clicks to onViewClicked.
 */
package com.bradavia.bbl.ui.recharge;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradavia.bbl.R;
import com.bradavia.bbl.base.BaseMvpActivity;
import com.bradavia.bbl.bean.RechargeBean;
import com.bradavia.bbl.constant.AppSetting;
import com.bradavia.bbl.constant.Constant;
import com.bradavia.bbl.utils.text.ArrayUtil;
import com.bradavia.bbl.utils.text.StringUtil;
import com.bradavia.bbl.utils.view.BaseRecyclerAdapter;
import com.bradavia.bbl.utils.view.BaseRecyclerHolder;
import com.bradavia.bbl.utils.view.RecyManager;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class Act_Recharge extends BaseMvpActivity<IRechargeView, RechargePresenter>  implements IRechargeView {

    /**
     * These view fields are filled by Act_Recharge_ViewBinding, so they stay package-visible.
     */
    ImageView ivBack;
    TextView tvBalance;
    RecyclerView rcyRecharge;
    TextView tvSure;

    private BaseRecyclerAdapter<RechargeBean> adapter;
    //普通颜色
    private int normalColor = R.color.gray_666;
    //选中颜色
    private int chooseColor = R.color.themeCorlor;
    /**
     * Replaced by setRechargeData; the click handler clears selection on whichever list this field
     * holds at tap time.
     */
    private List<RechargeBean> rechargeBeanList = new ArrayList<>();
    private String rechargeName;
    //需支付金额
    private double payAmt;
    //获得充值额度
    private double rechargeAmt;
    private String dcBranchNo;
    private String id;
    TextView tv_balanceText;

    @Override
    public RechargePresenter initPresenter() {
        return new RechargePresenter(this);
    }

    @Override
    protected int initViewId() {
        return R.layout.act_recharge;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The configured recharge name becomes the title prefix, the balance label and the unit
        // suffix on each card.
        if (!StringUtil.isEmpty(Constant.getCommonSetting().getRechargeName())){
            rechargeName = Constant.getCommonSetting().getRechargeName();
            setTitle(Constant.getCommonSetting().getRechargeName()+"充值");
            tv_balanceText.setText(rechargeName);
        }else {
            setTitle("充值");
        }
        initRcy();
        presenter.getRechargeSetting();
    }

    //初始化充值列表
    private void initRcy() {
        RecyManager.setGridBase(this, rcyRecharge, 1, 2);
        adapter = new BaseRecyclerAdapter<RechargeBean>(this, R.layout.item_recharge) {
            @Override
            public void convert(BaseRecyclerHolder holder, final RechargeBean item, int position, boolean isScrolling) {
                LinearLayout llRecharge = (LinearLayout) holder.getView(R.id.ll_recharge);
                if (item.isChoose()) {
                    llRecharge.setBackground(Act_Recharge.this.getResources().getDrawable(R.drawable.bt_bg_choose));
                    holder.setTextColor(R.id.tv_rechargeMoney, chooseColor);
                    holder.setTextColor(R.id.tv_needMoney, chooseColor);
                } else {
                    llRecharge.setBackground(Act_Recharge.this.getResources().getDrawable(R.drawable.bt_bg_nochoose));
                    holder.setTextColor(R.id.tv_rechargeMoney, normalColor);
                    holder.setTextColor(R.id.tv_needMoney, normalColor);
                }
                // Selection is exclusive: every option is unset before the tapped one is set, then
                // the whole list is redrawn so only one card shows the chosen style.
                llRecharge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (RechargeBean rechargeBean : rechargeBeanList) {
                            rechargeBean.setChoose(false);
                        }
                        item.setChoose(true);
                        payAmt = item.getPayAmt();
                        rechargeAmt = item.getRechargeAmt();
                        dcBranchNo = item.getDcBranchNo();
                        Act_Recharge.this.id = item.getId();   //充值规则的id
                        notifyDataSetChanged();
                    }
                });

                // Card text is the recharge amount plus the name, or "?" when no name is set, e.g.
                // 100 with no name shows "100?".
                holder.setText(R.id.tv_rechargeMoney, StringUtil.getIntOrDoubleString(item.getRechargeAmt()) + StringUtil.getNotNullDefaultText(rechargeName, "?"))
                        .setText(R.id.tv_needMoney, "￥" + StringUtil.getIntOrDoubleString(item.getPayAmt()));
            }
        };
        rcyRecharge.setAdapter(adapter);
        adapter.setData(rechargeBeanList);
    }

    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_sure:
                // Both amounts still at 0 mean no card has been tapped, so a toast asks the user
                // to pick one.
                if (payAmt > 0 && rechargeAmt > 0) {
                    //预存金额
                    AppSetting.PAY_STATE = "1";
                    //wxmini
                    if("1".equals(Constant.getCommonSetting().getWxPayWay())){
                        presenter.wxMiniPay(dcBranchNo, payAmt, id);
                    }
                } else {
                    ToastUtil.showToast("请选择充值金额");
                }
                break;
        }
    }

    //充值列表
    @Override
    public void setRechargeData(List<RechargeBean> rechargeBeanList) {
        // The field is replaced even when the new list is empty, but the adapter is only given
        // lists that have data.
        this.rechargeBeanList = rechargeBeanList;
        if (ArrayUtil.isHaveData(this.rechargeBeanList)) {
            adapter.setData(this.rechargeBeanList);
        }
    }
}
