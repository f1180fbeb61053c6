/*
 * Callback through which the recharge option list reaches the view.
 */
package com.bradavia.bbl.ui.recharge;

import com.bradavia.bbl.bean.RechargeBean;

import java.util.List;

public interface IRechargeView {
    //充值列表
    void setRechargeData(List<RechargeBean> data);
}
