/*
 * Callbacks a presenter uses to drive the goods-class screen: it shows class and goods data, shows
 * or hides loading indicators, shows an empty-result message, refreshes goods counts and exposes
 * the class list view.
 */
package com.bradavia.bbl.ui.main.fragment.unified;

import android.widget.ExpandableListView;

import com.bradavia.bbl.bean.BGGoods;
import com.bradavia.bbl.bean.Goods;

import java.util.List;

public interface IUnifiedView {
    void showClsMsg(List<BGGoods> bgGoods);
    void showGoodsDialog(List<Goods> goodses, String clsNo);
    void setAdapter(List<Goods> goods, boolean isMore);
    void showLoding();
    void hideLoging();
    /**
     * 获取分类展开列表
     */
    ExpandableListView getExpandableListView();
    /**
     * 一级分类选择
     */
    void groupClick();

    /**
     * 显示无商品信息
     * @param nofindMsg
     */
    void nofind(String nofindMsg);
    void hideNewLoading();
    void showNewLoading();

    /**
     * 刷新商品数量
     */
    void freshGoods();

}
