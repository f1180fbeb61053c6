package com.bradavia.bbl.ui.collectbills;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.bradavia.bbl.R;
import com.bradavia.bbl.base.BaseMvpActivity;
import com.bradavia.bbl.bean.Goods;
import com.bradavia.bbl.bean.PromotionNew;
import com.bradavia.bbl.ui.goodsdetail.Act_GoodsDetailNew;
import com.bradavia.bbl.ui.main.MainAct;
import com.bradavia.bbl.utils.system.AnimationUtils;
import com.bradavia.bbl.utils.system.ChangeCountUtils;
import com.bradavia.bbl.utils.text.StringUtil;
import com.bradavia.bbl.utils.view.BaseRecyclerAdapter;
import com.bradavia.bbl.utils.view.BaseRecyclerHolder;
import com.bradavia.bbl.utils.view.RecyManager;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the goods of one promotion in a grid, requested 20 per page through the presenter.
 */
public class Act_CollectBills extends BaseMvpActivity<ICollectBillsView, CollectBillsPresenter> implements ICollectBillsView {

    @BindView(R.id.tv_promotionText)
    TextView tvPromotionText;//文本
    @BindView(R.id.rcy_collectBills)
    RecyclerView rcyCollectBills;//集包
    @BindView(R.id.swipeRefresh_collectBills)
    SwipeRefreshLayout swipeRefreshCollectBills;//刷新
    private PromotionNew curPromotionNew;//活动
    private String curPromotionNo;//活动编号
    private BaseRecyclerAdapter<Goods> adapter;//适配器
    private List<Goods> goodsList = new ArrayList<>();//商品
    private RotateAnimation animation;//动画
    private int pageIndex = 1;//分页
    private int allGoodsNum = -1;//总商品数量
    private boolean isEnd = false;
    private boolean isOnLoad = false;

    @Override
    public CollectBillsPresenter initPresenter() {
        return new CollectBillsPresenter(this);
    }

    @Override
    protected int initViewId() {
        return R.layout.act_collect_bills;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Needs a "bundle" extra holding curPromotionNo and curPromotionNew. Without it this
        // throws a NullPointerException.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        curPromotionNo = (String) bundle.get("curPromotionNo");
        curPromotionNew =(PromotionNew)bundle.get("curPromotionNew");
        presenter.searchItemByPromotionNo(curPromotionNo,pageIndex);
        initSwipe();
    }

    private void initSwipe() {
        swipeRefreshCollectBills.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts from page 1. setGoods clears the old list only while the
                // refresh spinner is showing.
                isEnd = false;
                pageIndex = 1;
                presenter.searchItemByPromotionNo(curPromotionNo,pageIndex);
                isOnLoad = true;
            }
        });
    }

    private void initRcy() {
        // Footer views are inflated anew on every call, so each add receives a fresh instance.
        View footView = LayoutInflater.from(this).inflate(R.layout.item_activity_bottom, null);
        ImageView pbSmallLoading = (ImageView) footView.findViewById(R.id.iv_small_loading);
        View alreadyFootView = LayoutInflater.from(this).inflate(R.layout.item_activity_alreadybottom, null);
        // The grid and adapter are created only once. Later calls only swap footers and data.
        if(adapter==null) {
            animation = AnimationUtils.initRotate(animation);
            RecyManager.setGridBase(this, rcyCollectBills, 0, 2);
            adapter = new BaseRecyclerAdapter<Goods>(Act_CollectBills.this, R.layout.item_activity) {
                @Override
                public void convert(BaseRecyclerHolder holder, final Goods goods, final int position, boolean isScrolling) {
                    CardView cardItemActivity = holder.getView(R.id.card_activity);
                    ImageView imgItem = holder.getView(R.id.iv_goodsPic);
                    StringUtil.intLayoutParams(Act_CollectBills.this, imgItem, position, cardItemActivity, 1);
                    StringUtil.setReplenishing((FrameLayout) holder.getView(R.id.fl_replenishing), goods);
                    cardItemActivity.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Once the end is reached, the last entry is the blank placeholder
                            // Goods added below, so taps on it are ignored.
                            if (isEnd && position == goodsList.size() - 1)
                                return;
                            //商品详情
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goods", goods);
                            bundle.putInt("goodsType", 0);
                            openActivity(Act_GoodsDetailNew.class, bundle);
                        }
                    });
                    //商品名字
                    holder.setText(R.id.tv_goodsName, goods.getItemName());
                    holder.getView(R.id.iv_cart).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cart badge and toast update only when add reports a positive
                            // result.
                            if (ChangeCountUtils.add(goods, Act_CollectBills.this) > 0) {
                                //购物车数量角标
                                MainAct.instance.setCartCount();
                                ToastUtil.showSelfToast(Act_CollectBills.this, "", null);
                            }
                        }
                    });
                    //库存警告
                    StringUtil.setStockType((TextView) holder.getView(R.id.tv_stockType), goods, Act_CollectBills.this);
                    //支持退货
                    StringUtil.setEnReutnGoods((TextView) holder.getView(R.id.tv_returnGoods), (ImageView) holder.getView(R.id.iv_returnGoods), goods);
                    //商品图片
                    StringUtil.setGoodsPic((ImageView) holder.getView(R.id.iv_goodsPic), goods, Act_CollectBills.this);
                    //商品价格
                    StringUtil.setOldAndNewPrice(goods, (TextView) holder.getView(R.id.tv_price), (TextView) holder.getView(R.id.tv_oldPrice));
                }
            };
            if (goodsList.size() > 0)
                adapter.addFootView(footView);

            rcyCollectBills.setAdapter(adapter);
        }
        // With an empty list the adapter data is not replaced, so rows already shown stay.
        if (goodsList.size() > 0) {
            if (isEnd) {
                if (pbSmallLoading != null && animation != null) {
                    pbSmallLoading.clearAnimation();
                }
                // Appends a blank Goods as the last element for the "already bottom" footer. The
                // click guard above relies on it being last.
                goodsList.add(new Goods());
                adapter.addAlreadyFootView(alreadyFootView);
                adapter.setData(goodsList);
            } else {
                if (pbSmallLoading != null && animation != null) {
                    pbSmallLoading.startAnimation(animation);
                }
                adapter.addFootView(footView);
                adapter.setData(goodsList);
            }
        }
    }

    @Override
    public void setGoods(List<Goods> goodses,int allQty) {
        allGoodsNum = allQty;
        isOnLoad = false;
        // Without an active refresh, new goods are appended to the current list.
        if (swipeRefreshCollectBills.isRefreshing()) {
            swipeRefreshCollectBills.setRefreshing(false);
            goodsList.clear();
        }
        goodsList.addAll(goodses);
        //是否显示加载完成
        if(goodsList.size()>= allQty)
            isEnd = true;
        initRcy();
    }
}
