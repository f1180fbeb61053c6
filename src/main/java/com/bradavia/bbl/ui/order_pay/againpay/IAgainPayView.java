/*
 * Callbacks the presenter uses to update the re-payment screen: loading state, balance, prepay
 * amount and order outcome.
 */
package com.bradavia.bbl.ui.order_pay.againpay;

public interface IAgainPayView {

  void showLoading(String content);

  void hideLoading();

  void setBalance(double balance);

  void setPrepayMoney(double money);

  void orderFail(String msg);

  void toOrderOK();

  void setInvoiceData(int tag);
}
