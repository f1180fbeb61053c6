package com.bradavia.bbl.ui.fragment.cart_new;

import com.bradavia.bbl.bean.PromotionNew;

/**
 * Callback for opening the collect-bill page for one promotion.
 */
public interface CartCollectBillListener {

    /**
     * 设置集单接口
     * @param collectionMark        集单类型
     * @param currentPromotionNo    当前促销NO
     * @param promotionNew          当前促销
     */
    void setCartCollectBillInterface(int collectionMark, String currentPromotionNo, PromotionNew promotionNew);
}
