/*
 * Callbacks a cart presenter makes on its screen: loading on and off, an empty result, grouped
 * cart data keyed by string, recommendations with a source code, order count, goods and message
 * dialogs, PDA goods, order number changes and replenishment settings.
 */
package com.bradavia.bbl.ui.fragment.cart;

import com.bradavia.bbl.bean.Goods;

import java.util.List;
import java.util.Map;

public interface ICartView {

    void showLoding();

    void hideLoging();

    void noFind();

    void setData(Map<String, List<Goods>> map);

    void setRecommendGoods(List<Goods> goodses,int source);

    void setOrderCount(int count);

    void showGoodsDialog(List<Goods> curGoodsList, String orderType);

    void showCartMsgDialog(String msg);

    void addPDAGoods(List<Goods> goodses);

    void changeOrderNumber();

    void setCouldReplenishment(String couldReplenishment,String replenishmentTime,String replenishmentHint);
}
