/*
 * Declares the callbacks a payment view implements to receive loading state, coupon and exchange
 * lists, balance, goods and gift lists, buy-gift or full-gift prompts, the sheet amount and the
 * result of placing an order.
 */
package com.bradavia.bbl.ui.pay;

import com.bradavia.bbl.bean.BfOrSzGoods;
import com.bradavia.bbl.bean.Coupon;
import com.bradavia.bbl.bean.Exchange;
import com.bradavia.bbl.bean.Goods;

import java.util.List;

public interface IPayView {
    void showLoding(String msg);
    void initCoupon(List<Coupon> coupons);
    void initExchange(List<Exchange> exchanges);
    void setBalance(double balance);
    void orderFail(String msg);
    void setPromptMsg(String msg, List<List<BfOrSzGoods>> data, boolean position);
    void toOrderOK(String orderNo);
    void setPrepayMoney(double prepayMoney);
    void hideLoging();
    void initGoods();
    void setGoodses(List<Goods>goodses);
    void initBfOrSzList(List<List<BfOrSzGoods>> bfDatas, boolean isBF);
    void setBuyGifts(List<Goods> buyGifts);
    void setSheetAmt(double sheetAmt);
    /*刷新营销单促销数据*/
    void onRefreshPromotion();
}
