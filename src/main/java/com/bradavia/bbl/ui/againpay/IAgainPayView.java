/*
 * Callbacks a payment screen implements so its presenter can push balance, prepay amount, loading
 * state and order results.
 */
package com.bradavia.bbl.ui.againpay;

public interface IAgainPayView {

  /**
   * 设置余额
   */
  void setBalance(double balance);

  /**
   * 设置是否开发票
   */
  void setInvoiceData(int data);

  /**
   * 设置预存款金额
   */
  void setPrepayMoney(double money);

  void showLoading(String msg);

  void hideLoading();

  void toOrderOK();

  void orderFail(String message);
}
