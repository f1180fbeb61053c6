package com.bradavia.bbl.ui.collectbills;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.bradavia.bbl.base.BaseBean;
import com.bradavia.bbl.base.BasePresenter;
import com.bradavia.bbl.bean.Goods;
import com.bradavia.bbl.constant.MatchGoods;
import com.bradavia.bbl.constant.RequestGoods;
import com.bradavia.bbl.request.DefaultObserver;
import com.bradavia.bbl.request.OpickLoader;
import com.bradavia.bbl.request.RequestsURL;
import com.bradavia.bbl.utils.system.LogUtils;
import com.bradavia.bbl.utils.system.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the goods of one promotion, 20 per page.
 */
public class CollectBillsPresenter extends BasePresenter<ICollectBillsView> {
    private List<Goods> goodses = new ArrayList<>();
    private RxAppCompatActivity activity;

    public CollectBillsPresenter(RxAppCompatActivity activity) {
        this.activity = activity;
    }

    public void searchItemByPromotionNo(String promotionNo, int pageIndex) {
        // Cleared on every call. The view copies the goods with addAll, so clearing here does not
        // empty the screen list.
        goodses.clear();
        Map map = RequestsURL.getBaseMap();
        map.put("promotionNo", promotionNo);
        map.put("pageIndex", pageIndex + "");
        map.put("pageSize", "20");
        OpickLoader.onPost(activity, RequestsURL.searchItemByPromotionNo(), map, new DefaultObserver<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                // Stays 0 if parsing fails before itemClsQty is read. The view then treats the
                // list as complete.
                int allQty = 0;
                try {
                    JSONObject jsonObject = new JSONObject(Tools.getGson().toJson(baseBean.getData()));
                    // getInt throws if itemClsQty is missing, which skips parsing the goods for
                    // this page.
                    allQty = jsonObject.getInt("itemClsQty");
                    //设置商品
                    RequestGoods.getRequestGoods(jsonObject, goodses);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.i("获取商品解析错误");
                }
                //设置促销活动
                goodses = MatchGoods.setPromotion(goodses);
                //赋值
                mView.setGoods(goodses, allQty);
            }

            @Override
            public void onFail(BaseBean baseBean) {
                // -1 tells the view the request failed. The list passed is empty because it was
                // cleared above.
                mView.setGoods(goodses, -1);
            }

            @Override
            public void onException(int i, String s) {
                mView.setGoods(goodses, -1);
            }
        });
    }
}
