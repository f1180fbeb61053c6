/*
 * Receives a page of goods and the server total, or -1 on failure.
 */
package com.bradavia.bbl.ui.collectbills;

import com.bradavia.bbl.bean.Goods;

import java.util.List;

public interface ICollectBillsView {
    void setGoods(List<Goods> goodses,int allQty);
}
