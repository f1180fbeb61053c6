/*
 * Fetches one page of 20 goods for a promotion number, reads the server total, builds each Goods,
 * applies promotions, and passes the list and total to the view. Both failure callbacks report a
 * total of -1.
 */
package com.bradavia.bbl.ui.collectbills;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.bradavia.bbl.api.BaseBean;
import app.base.BasePresenter;
import com.bradavia.bbl.bean.Goods;
import app.goods.promo.PromotionApplier;
import com.bradavia.bbl.goods_utils.GoodsUtil;
import org.json.JSONArray;
import app.net.ApiObserver;
import app.net.ApiClient;
import app.net.SupplierUrls;
import app.common.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CollectBillsPresenter extends BasePresenter<ICollectBillsView> {
    private List<Goods> goodses = new ArrayList<>();
    private RxAppCompatActivity activity;

    public CollectBillsPresenter(RxAppCompatActivity activity) {
        this.activity = activity;
    }

    public void searchItemByPromotionNo(String promotionNo, int pageIndex) {
        // The list is reused and cleared for each request; the activity copies its elements with
        // addAll, so clearing here does not empty what it shows.
        goodses.clear();
        Map map = SupplierUrls.INSTANCE.getCommonParams();
        map.put("promotionNo", promotionNo);
        map.put("pageIndex", pageIndex + "");
        map.put("pageSize", "20");
        ApiClient.onPost(activity, SupplierUrls.INSTANCE.searchItemByPromotionNoUrl(), map, new ApiObserver() {
            @Override
            public void onSucceed(BaseBean baseBean) {
                // Stays 0 if parsing fails before the total is read; the activity then treats any
                // loaded count as complete.
                int allQty = 0;
                try {
                    JSONObject jsonObject = new JSONObject(ApiClient.RequestHelper.getGson().toJson(baseBean.getData()));
                    // itemClsQty is the total count that the activity compares against its loaded
                    // size.
                    allQty = jsonObject.getInt("itemClsQty");
                    //设置商品
                    JSONArray items = jsonObject.getJSONArray("itemData");
                    for (int i = 0; i < items.length(); i++) {
                        // Each item is converted back to text, parsed by Gson into a Goods, and
                        // initialised by GoodsUtil.
                        goodses.add(GoodsUtil.INSTANCE.initGoods(ApiClient.RequestHelper.getGson().fromJson(items.get(i).toString(), Goods.class)));
                    }
                } catch (Exception e) {
                    // Goods parsed before the error are kept, and they still get promotions and
                    // are delivered.
                    e.printStackTrace();
                    Logger.INSTANCE.info("获取商品解析错误");
                }
                //设置促销活动
                PromotionApplier.INSTANCE.applyAllPromotionsToList(goodses);
                //赋值
                getAttachedView().setGoods(goodses, allQty);
            }

            @Override
            public void onBizError(BaseBean baseBean) {
                // Passing -1 makes the activity mark loading as finished.
                getAttachedView().setGoods(goodses, -1);
            }

            @Override
            public void onFailed(int i, String s) {
                getAttachedView().setGoods(goodses, -1);
            }
        });
    }
}
