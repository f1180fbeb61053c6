package com.bradavia.bbl.utils.text;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bradavia.bbl.bean.Goods;

import app.goods.promo.GoodsItemBinder;
import app.goods.promo.PromotionHelper;

/**
 * The goods-row helpers of the older Java screens, over the goods binders the app's lists use.
 */
public class StringUtil {

    /** Makes the picture of a grid row as tall as its column is wide. */
    public static void intLayoutParams(Context context, ImageView imageView, int position, CardView cardView, int margin) {
        imageView.getLayoutParams().height = context.getResources().getDisplayMetrics().widthPixels / 2;
    }

    /** The "being restocked" cover shows while the goods has no stock. */
    public static void setReplenishing(FrameLayout cover, Goods goods) {
        cover.setVisibility(goods.getStockQty() <= 0 ? View.VISIBLE : View.GONE);
    }

    public static void setStockType(TextView textView, Goods goods, Context context) {
        GoodsItemBinder.INSTANCE.bindStockType(context, textView, goods);
    }

    public static void setEnReutnGoods(TextView textView, ImageView imageView, Goods goods) {
        GoodsItemBinder.INSTANCE.hideReturnTag(textView, goods);
        imageView.setVisibility(textView.getVisibility());
    }

    public static void setGoodsPic(ImageView imageView, Goods goods, Context context) {
        GoodsItemBinder.INSTANCE.loadGoodsPicture(context, imageView, goods);
    }

    public static void setOldAndNewPrice(Goods goods, TextView price, TextView oldPrice) {
        PromotionHelper.INSTANCE.bindPrice(goods, price, oldPrice);
    }
}
