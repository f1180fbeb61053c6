/*
 * Callbacks that CollectPresenter drives: loading state, empty result, the goods list, and the
 * spec-variant dialog.
 */
package com.bradavia.bbl.ui.collect;

import com.bradavia.bbl.bean.Goods;

import java.util.List;

public interface ICollectView {

    void showLoading();

    void hideLoading();

    void noFind();

    void setGoods(List<Goods> goodses);

    void showGoodsDialog(List<Goods> spaceGoodses,String itemName);
}
