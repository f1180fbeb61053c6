/*
 * Loads the current branch's collected goods in two chained requests. searchCollectByBranch
 * fetches the collected item numbers, stores them in the shared Constant collect list and joins
 * them with commas. itemSearch then posts that string to fetch the full goods, which get cart
 * quantities and promotions, are sorted and are handed to the view. The two-argument itemSearch
 * fetches the spec variants of one parent item for a dialog, and setMoreSiseGoodsBuyCount sums
 * cart quantities of child items into their parent. Each request outcome ends with hideLoading.
 */
package com.bradavia.bbl.ui.collect;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.bradavia.bbl.base.BaseBean;
import com.bradavia.bbl.base.BasePresenter;
import com.bradavia.bbl.bean.Goods;
import com.bradavia.bbl.constant.Constant;
import com.bradavia.bbl.constant.MatchGoods;
import com.bradavia.bbl.constant.RequestGoods;
import com.bradavia.bbl.request.DefaultObserver;
import com.bradavia.bbl.request.OpickLoader;
import com.bradavia.bbl.request.RequestsURL;
import com.bradavia.bbl.utils.system.LogUtils;
import com.bradavia.bbl.utils.system.Tools;
import com.bradavia.bbl.utils.text.ArrayUtil;
import com.bradavia.bbl.utils.text.StringUtil;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectPresenter extends BasePresenter<ICollectView> {
    //分页
    private int pageIndex = 1;
    //商品
    private List<Goods> goodses = new ArrayList<>();
    //商品(规格)
    private List<Goods> spaceGoodses = new ArrayList<>();
    /**
     * Passed as the first argument to every OpickLoader.onPost call in this class.
     */
    private RxAppCompatActivity activity;

    public CollectPresenter(RxAppCompatActivity activity) {
        this.activity = activity;
    }

    //获取收藏
    public void searchCollectByBranch(boolean isShowLoading) {
        // The loading indicator is shown only on request, but every outcome below still calls
        // hideLoading, so a silent refresh is harmless to the view.
        if (isShowLoading)
            mView.showLoading();
        //清空收藏商品编号
        Constant.getCollectItemNo().clear();
        // Only the base parameters are sent, with no extra filters.
        Map<String,String> map = RequestsURL.getBaseMap();
        OpickLoader.onPost(activity, RequestsURL.searchCollectByBranch(), map, new DefaultObserver<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                // Builds a comma-separated list, e.g. itemNo values "A1", "B2", "C3" become
                // "A1,B2,C3"; the separator is skipped after the last index.
                StringBuffer stringBuffer = new StringBuffer();
                try {
                    // If parsing fails midway, the numbers read before the bad element are dropped
                    // and no search is sent.
                    JSONArray jsonArray = new JSONArray(Tools.getGson().toJson(baseBean.getData()));
                    for (int i=0; i < jsonArray.length(); i++) {
                        // getString throws JSONException when an element has no itemNo, which
                        // jumps to the catch block below.
                        String itemNo = jsonArray.getJSONObject(i).getString("itemNo");
                        // The shared collect list was cleared before the request, so repeated
                        // calls do not pile up duplicate numbers.
                        Constant.getCollectItemNo().add(itemNo);
                        stringBuffer.append(itemNo);
                        if (i < jsonArray.length() -1)
                            stringBuffer.append(",");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.i("获取收藏商品解析失败");
                    // Clearing here stops the shared list from keeping the partial set of numbers
                    // added before the failure.
                    Constant.getCollectItemNo().clear();
                    mView.noFind();
                    mView.hideLoading();
                    return;
                }
                //空
                if (StringUtil.isEmpty(stringBuffer.toString())) {
                    // An empty string (no collections) ends here without a search request.
                    mView.noFind();
                    mView.hideLoading();
                    return;
                }
                //搜索
                itemSearch(stringBuffer.toString());
            }

            @Override
            public void onFail(BaseBean baseBean) {
                // A business error is shown the same way as an empty collection.
                LogUtils.i("获取收藏商品错误");
                mView.noFind();
                mView.hideLoading();
            }

            @Override
            public void onException(int i, String s) {
                // A network or transport failure is also shown as "nothing found".
                LogUtils.i("获取收藏商品失败");
                mView.noFind();
                mView.hideLoading();
            }
        });
    }

    //收藏商品搜索
    public void itemSearch(String collectItemNo) {
        // The list is cleared before the request so each search replaces the previous result
        // instead of appending to it; RequestGoods fills this same list.
        goodses.clear();
        Map map = RequestsURL.getBaseMap();
        //搜索条件
        map.put("searchItemNos", collectItemNo);
        //分页
        map.put("pageIndex", pageIndex + "");
        // pageIndex is never changed in this class, so this fetches a single page of up to 1000
        // goods.
        map.put("pageSize", "1000");
        OpickLoader.onPost(activity, RequestsURL.itemSearch(), map, new DefaultObserver<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                // On a parse error the view is told nothing was found.
                try {
                    // Gson re-serializes the response data to JSON text so that org.json can parse
                    // it.
                    JSONObject jsonObject = new JSONObject(Tools.getGson().toJson(baseBean.getData()));
                    //设置商品
                    RequestGoods.getRequestGoods(jsonObject, goodses);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.i("获取商品解析错误");
                    mView.noFind();
                    mView.hideLoading();
                    return;
                }
                //设置购物车中数量
                goodses = MatchGoods.setBuyCount(Constant.getAdmin().getDbBranchNo(), goodses);
                //设置促销活动
                goodses = MatchGoods.setPromotion(goodses);
                //排序
                goodses = MatchGoods.sortGoods(goodses, false);
                //赋值
                mView.setGoods(goodses);
                mView.hideLoading();
            }

            @Override
            public void onFail(BaseBean baseBean) {
                ToastUtil.showToast(baseBean.getMsg());
                mView.noFind();
                mView.hideLoading();
                LogUtils.i("获取商品错误");
            }

            @Override
            public void onException(int i, String s) {
                mView.noFind();
                mView.hideLoading();
                LogUtils.i("获取商品失败");
            }
        });
    }

    //收藏商品搜索 (有规格)
    public void itemSearch(String collectItemNo, String parentItemNoName) {
        // Unlike the one-argument search, this overload shows the loading indicator itself.
        spaceGoodses.clear();
        mView.showLoading();
        Map map = RequestsURL.getBaseMap();
        //搜索条件
        map.put("parentItemNo", collectItemNo);
        //分页
        map.put("pageIndex", pageIndex + "");
        map.put("pageSize", "1000");
        OpickLoader.onPost(activity, RequestsURL.itemSearch(), map, new DefaultObserver<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                try {
                    JSONObject jsonObject = new JSONObject(Tools.getGson().toJson(baseBean.getData()));
                    //设置商品
                    RequestGoods.getRequestGoods(jsonObject, spaceGoodses);
                } catch (Exception e) {
                    // A parse error is only logged; control continues, and the empty check below
                    // shows the "not found" toast.
                    e.printStackTrace();
                    LogUtils.i("获取商品解析错误");
                }
                // Empty results get a toast instead of a dialog; the dialog is shown only when at
                // least one variant parsed.
                if (ArrayUtil.isEmpty(spaceGoodses))
                    ToastUtil.showToast("对不起，没有找到子商品···");
                else {
                    //设置购物车中数量
                    spaceGoodses = MatchGoods.setBuyCount(Constant.getAdmin().getDbBranchNo(), spaceGoodses);
                    //设置促销活动
                    spaceGoodses = MatchGoods.setPromotion(spaceGoodses);
                    //排序
                    spaceGoodses = MatchGoods.sortGoods(spaceGoodses, true);
                    //显示规格
                    mView.showGoodsDialog(spaceGoodses, parentItemNoName);
                }
                // Runs on both branches, so the indicator shown at the start is always hidden.
                mView.hideLoading();
            }

            @Override
            public void onFail(BaseBean baseBean) {
                ToastUtil.showToast(baseBean.getMsg());
                // Two toasts in a row: first the server's message, then the fixed "not found"
                // text.
                ToastUtil.showToast("对不起，没有找到子商品···");
                mView.hideLoading();
                LogUtils.i("获取商品错误");
            }

            @Override
            public void onException(int i, String s) {
                ToastUtil.showToast("对不起，没有找到子商品···");
                mView.hideLoading();
                LogUtils.i("获取商品失败");
            }
        });
    }

    //购物车中子商品数量合计到父商品
    public void setMoreSiseGoodsBuyCount(Goods g) {
        // Cart goods are grouped by source number; a missing or empty group leaves g's quantity
        // unchanged.
        List<Goods> mGoodsList = Constant.getCartGoodsesMap().get(g.getSourceNo());
        if (ArrayUtil.isEmpty(mGoodsList))
            return;
        int buyCount = 0;
        for (int j = 0; j < mGoodsList.size(); j++) {
            Goods mGoods = mGoodsList.get(j);
            //拿到父商品编号
            if (g.getItemNo().equals(mGoods.getParentItemNo())) {
                buyCount += mGoods.getRealQty();
            }
        }
        // The sum overwrites rather than adds, so repeated calls give the same value; when the
        // group has no matching children it becomes 0.
        g.setRealQty(buyCount);
    }
}
