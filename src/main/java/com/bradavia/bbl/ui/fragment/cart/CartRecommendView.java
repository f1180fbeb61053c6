/*
 * A plain View that only keeps the recommended goods list passed to its constructor. Nothing shown
 * here lays out or draws those goods.
 */
package com.bradavia.bbl.ui.fragment.cart;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.bradavia.bbl.bean.Goods;

import java.util.List;

/**
 * <p>
 * 描  述：购物车推荐
 *
 * </p>
 */

public class CartRecommendView extends View {

    private List<Goods> goodses;
    private GridView gridView;

    public CartRecommendView(Context context, List<Goods> goodses) {
        super(context);
        this.goodses = goodses;
    }
}
