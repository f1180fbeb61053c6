/*
 * Shows the goods of one promotion in a two-column grid with paged loading. initData reads the
 * promotion number from the launch bundle and requests page 1, and a scroll listener asks for the
 * next page at the bottom. Pull-to-refresh restarts from page 1. Every response arrives through
 * setGoods, which appends the goods (or replaces them after a refresh), marks the end once the
 * loaded count reaches the server total, and calls initRcy to update the footer and data. isOnLoad
 * blocks duplicate page requests, and isEnd stops paging.
 */
package com.bradavia.bbl.ui.collectbills;

import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.bradavia.bbl.R;
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity;
import com.bradavia.bbl.bean.Goods;
import com.bradavia.bbl.bean.PromotionGoods;
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct;
import org.greenrobot.eventbus.EventBus;
import android.view.animation.Animation;
import com.bradavia.bbl.goods_utils.GoodsUtil;
import com.bradavia.bbl.utils.text.StringUtil;
import com.bradavia.bbl.utils.view.BaseRecyclerAdapter;
import com.bradavia.bbl.utils.view.BaseRecyclerHolder;
import ui.RecyclerLayouts;
import butterknife.ButterKnife;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class Act_CollectBills extends BaseMvpActivity<ICollectBillsView, CollectBillsPresenter> implements ICollectBillsView {

    @BindView(R.id.tv_promotionText)
    TextView tvPromotionText;//文本
    @BindView(R.id.rcy_collectBills)
    RecyclerView rcyCollectBills;//集包
    @BindView(R.id.swipeRefresh_collectBills)
    SwipeRefreshLayout swipeRefreshCollectBills;//刷新
    private PromotionGoods curPromotionNew;//活动
    private String curPromotionNo;//活动编号
    private BaseRecyclerAdapter<Goods> adapter;//适配器
    private List<Goods> goodsList = new ArrayList<>();//商品
    /**
     * Created once, together with the adapter, and spun on the loading footer's image while more
     * pages remain.
     */
    private RotateAnimation animation;//动画
    private int pageIndex = 1;//分页
    /**
     * Holds the server total from the last response; the presenter passes -1 when a request fails.
     */
    private int allGoodsNum = -1;//总商品数量
    /**
     * Becomes true once the loaded count reaches the total and stays true until a refresh resets
     * it.
     */
    private boolean isEnd = false;
    /**
     * True while a page or refresh request is pending; setGoods clears it.
     */
    private boolean isOnLoad = false;

    @Override
    public CollectBillsPresenter createPresenter() {
        return new CollectBillsPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_collect_bills;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Views must be bound before the swipe layout and RecyclerView are used below.
        ButterKnife.bind(this);
        // The launching intent must carry a "bundle" extra holding curPromotionNo; the promotion
        // object is read from it as well.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        curPromotionNo = (String) bundle.get("curPromotionNo");
        curPromotionNew =(PromotionGoods)bundle.get("curPromotionNew");
        // Page 1 is requested before the listeners are attached; its result builds the adapter
        // through setGoods.
        presenter.searchItemByPromotionNo(curPromotionNo,pageIndex);
        initSwipe();
        rcyCollectBills.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Requests the next page once the bottom is reached and no request is pending.
                if (dy > 0 && !isEnd && !isOnLoad && !recyclerView.canScrollVertically(1)) {
                    // Set before the request so further scroll events cannot fire a second request
                    // for the same page.
                    isOnLoad = true;
                    // Each page request advances the index. Because a failed request reports -1
                    // and any size is at least -1, a failure sets isEnd and stops further paging.
                    pageIndex++;
                    presenter.searchItemByPromotionNo(curPromotionNo, pageIndex);
                }
            }
        });
    }

    private void initSwipe() {
        swipeRefreshCollectBills.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh re-enables paging and restarts from page 1. The old goods are dropped
                // in setGoods only when the response arrives, while the refresh indicator is still
                // spinning.
                isEnd = false;
                pageIndex = 1;
                presenter.searchItemByPromotionNo(curPromotionNo,pageIndex);
                // Blocks scroll-triggered loading while the refresh is pending.
                isOnLoad = true;
            }
        });
    }

    private void initRcy() {
        // Both footers are inflated again on every call, so pbSmallLoading always refers to the
        // new loading footer.
        View footView = LayoutInflater.from(this).inflate(R.layout.item_activity_bottom, null);
        ImageView pbSmallLoading = (ImageView) footView.findViewById(R.id.iv_small_loading);
        View alreadyFootView = LayoutInflater.from(this).inflate(R.layout.item_activity_alreadybottom, null);
        // The adapter, grid layout and animation are created only on the first call; later calls
        // only swap the footer and set the data.
        if(adapter==null) {
            animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            RecyclerLayouts.INSTANCE.setGridBase(this, rcyCollectBills, 2);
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
                            // When all goods are loaded, the last position holds the blank
                            // placeholder added below, and clicks on it are ignored.
                            if (isEnd && position == goodsList.size() - 1)
                                return;
                            //商品详情
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goods", goods);
                            bundle.putInt("goodsType", 0);
                            openActivity(GoodsDetailAct.class, bundle);
                        }
                    });
                    //商品名字
                    holder.setText(R.id.tv_goodsName, goods.getItemName());
                    holder.getView(R.id.iv_cart).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A positive result means the item was added to the cart; the
                            // "count_cart" event lets the cart badge refresh.
                            if (GoodsUtil.INSTANCE.increaseCount(goods, true) > 0) {
                                //购物车数量角标
                                EventBus.getDefault().post("count_cart");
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
            // On first creation the loading footer is added only when there are goods to show.
            if (goodsList.size() > 0)
                adapter.addFootView(footView);

            rcyCollectBills.setAdapter(adapter);
        }
        // With an empty list the adapter's current data is left as it is.
        if (goodsList.size() > 0) {
            if (isEnd) {
                if (pbSmallLoading != null && animation != null) {
                    pbSmallLoading.clearAnimation();
                }
                // A blank Goods is appended as the last item to pair with the "already at bottom"
                // footer; the click guard above skips it.
                goodsList.add(new Goods());
                adapter.addAlreadyFootView(alreadyFootView);
                adapter.setData(goodsList);
            } else {
                // More pages remain, so the loading footer spins until the next page arrives.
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
        // Stores the total reported with this page; it is -1 when the request failed.
        allGoodsNum = allQty;
        isOnLoad = false;
        // A pending refresh means this response is page 1, so the old goods are removed before
        // appending.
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
