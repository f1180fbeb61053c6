/*
 * Displays the cart as an expandable list where each group is a CartGoods holding its goods. It
 * works as an MVP view: init asks the presenter for promotions, the presenter pushes groups back
 * through setCartGoodsList, and every group is then expanded. Taps from the adapter open the
 * collect-bill screen, show a promotion popup, or let the user switch a goods item's promotion; a
 * switch moves that item into the matching group at the top through commonPromotionChange. The
 * top-right button confirms before the presenter empties the cart, and the cart is fetched again
 * each time the fragment becomes visible.
 */
package com.bradavia.bbl.ui.fragment.cart_new;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradavia.bbl.R;
import com.bradavia.bbl.base.BaseMVPFragment;
import com.bradavia.bbl.bean.CartGoods;
import com.bradavia.bbl.bean.Goods;
import com.bradavia.bbl.bean.PromotionNew;
import com.bradavia.bbl.constant.Constant;
import com.bradavia.bbl.dialog.Dialog_Custom;
import com.bradavia.bbl.ui.collectbills.Act_CollectBills;
import com.bradavia.bbl.utils.text.ArrayUtil;
import com.bradavia.bbl.utils.text.StringUtil;
import com.bradavia.bbl.utils.view.Pop_changePromotion;
import com.bradavia.bbl.utils.view.Pop_goodsDetailPromotion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * 描  述：纵享购物车
 * </p>
 */

public class CartNewFragment extends BaseMVPFragment<ICartNewView,CartNewPresenter> implements ICartNewView,View.OnClickListener,Dialog_Custom.ICustomDialog {

    private View view;
    /**
     * These view fields are set by CartNewFragment_ViewBinding and stay null until it runs; init
     * reads several of them.
     */
    ImageView ivBack;
    TextView tvTopTitle;
    ImageView ivTopRight;
    TextView tvTopRight;
    LinearLayout llTopRight;
    RelativeLayout rlTop;
    ExpandableListView expandListViewCart;
    RelativeLayout rlFraCartNew;


    private MyExpandListAdapter adapter;
    /**
     * Starts empty so the adapter can be built before data arrives. The handlers below read this
     * field when they run, so they see any list later set by setCartGoodsList.
     */
    private List<CartGoods> cartGoodsList = new ArrayList<>();
    private Pop_changePromotion changePromotion;
    private Pop_goodsDetailPromotion pop_goodsDetailPromotion;
    @Override
    protected View initView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.fra_cart1, null);

        return view;
    }

    @Override
    public CartNewPresenter initPresenter() {
        return new CartNewPresenter(this);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        tvTopTitle.setText("购物车");
        initTopRightImg(R.mipmap.delete_new);
        llTopRight.setOnClickListener(this);

        presenter.getAllPromotion();

        expandListViewCart.setGroupIndicator(null);//去掉前面默认那个向下的三角形
        expandListViewCart.setDividerHeight(0);
        initExpandListView();
    }

    private void initExpandListView() {
        // The adapter and its handlers are created only once; later data reaches it through
        // setCartGoodsList.
        if (adapter == null){
            adapter = new MyExpandListAdapter(getContext(),cartGoodsList);
            //设置集单活动
            adapter.setListener(new CartCollectBillListener() {
                @Override
                public void setCartCollectBillInterface(int position, String currentPromotionNo, PromotionNew promotionNew) {
                    Bundle bundle = new Bundle();
                    bundle.putString("curPromotionNo",currentPromotionNo);
                    bundle.putSerializable("curPromotionNew",promotionNew);
                    openActivity(Act_CollectBills.class,bundle);
                }
            });


            adapter.setPromotionTextClickListener(new MyExpandListAdapter.OnPromotionTextClickListener() {
                @Override
                public void promotionTextClickListener(int groupPosition, String promotionNo,PromotionNew promotionNew) {

                    List<PromotionNew> promotionNewList = new ArrayList<>();
                    promotionNewList.add(promotionNew);
                    // The popup is built on first use and then reused, getting a fresh one-item
                    // list each time.
                    if (pop_goodsDetailPromotion == null){
                        pop_goodsDetailPromotion = new Pop_goodsDetailPromotion(getContext(),promotionNewList,"件",1 + "");
                        pop_goodsDetailPromotion.setListener(new Pop_goodsDetailPromotion.OnPromotionClickListener() {
                            @Override
                            public void setPromotionClickListener(String promotionNo) {

                            }
                        });
                    }else{
                        pop_goodsDetailPromotion.setPromotionNewList(promotionNewList);
                    }
                    pop_goodsDetailPromotion.showPromotionPop(rlFraCartNew);
                }
            });

            adapter.setChildPromotionChangeListener(new MyExpandListAdapter.OnChildPromotionChangeListener() {
                @Override
                public void childPromotionChangeListener(int groupPosition, int childPosition,final Goods goods) {

                    if(changePromotion == null){
                        changePromotion = new Pop_changePromotion(getContext());
                    }
                    changePromotion.setGoods(goods);
                    // The number is captured before the popup opens. When the popup's listener
                    // runs, the goods item's promotion number is read again, and a change is
                    // detected by comparing the two.
                    final String oldPromotion = goods.getCurrentPromotionNo();
                    changePromotion.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CartGoods cartGoods = cartGoodsList.get(groupPosition);
                            String newPromotion = goods.getCurrentPromotionNo();
                            // Nothing moves when the old promotion is empty or unchanged. An item
                            // from a normal group always moves; an item from a non-normal group
                            // moves only when the first group is also non-normal.
                            if (!StringUtil.isEmpty(oldPromotion) && !oldPromotion.equals(newPromotion)) {
                                if (cartGoods.isNormal()) {
                                    commonPromotionChange(true,cartGoods,newPromotion,goods);
                                }else{
                                    if (!cartGoodsList.get(0).isNormal()) {
                                        commonPromotionChange(true,cartGoods,newPromotion,goods);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    changePromotion.showPromotionPop(rlFraCartNew);

                }

            });

            expandListViewCart.setAdapter(adapter);
        }



    }

    /**
     * 普通促销更改
     */
    private void commonPromotionChange(boolean isNormalToCommon,CartGoods oldCartGoods,String newPromotionNo,Goods goods) {
        // The new group number defaults to the first group's number. When isNormalToCommon is
        // true, it instead comes from the last non-normal group marked as first data, and every
        // such group loses that mark.
        int curGroupNum = cartGoodsList.get(0).getGroupNum();
        if (isNormalToCommon){
            for (CartGoods cartGoods : cartGoodsList) {
                if (cartGoods.isCurFirstData() && !cartGoods.isNormal()){
                    curGroupNum = cartGoods.getGroupNum();
                    cartGoods.setCurFirstData(false);
                }
            }
        }

        // childCount becomes -1 when the old group held only this item and is removed entirely.
        // Otherwise only the item leaves the group.
        int childCount = 0;
        if (oldCartGoods.getGoodsList().size() == 1) {
            childCount = -1;
            cartGoodsList.remove(oldCartGoods);
        } else {
            oldCartGoods.getGoodsList().remove(goods);
        }


        if (ArrayUtil.isHaveData(cartGoodsList)&& cartGoodsList.size() > 0) {
            // Clears the first-data mark on the top group only in the non-isNormalToCommon case,
            // because the loop above has already done so otherwise.
            if (!isNormalToCommon) cartGoodsList.get(0).setCurFirstData(false);
        }

        Iterator i = cartGoodsList.iterator();
        boolean isExist = false;
        CartGoods curCartGoods = null;
        while (i.hasNext()) {
            CartGoods cartGoods = (CartGoods) i.next();
            // Finds the first group with the new promotion number, skipping normal groups when
            // isNormalToCommon is true. The item is put at the front of that group, and the group
            // gets the number curGroupNum + childCount.
            if (!(isNormalToCommon && cartGoods.isNormal()) && cartGoods.getCurPromotionNo().equals(newPromotionNo)) {
                cartGoods.getGoodsList().add(0,goods);
                cartGoods.setCurFirstData(true);
                cartGoods.setGroupNum(curGroupNum + childCount);
                // Removing from the list inside the iterator loop is safe only because of the
                // break that follows; another call to next would throw
                // ConcurrentModificationException.
                cartGoodsList.remove(cartGoods);
                isExist = true;
                curCartGoods = cartGoods;
                break;
            }
        }

        if (!isExist){
            //如果不存在此集单
            CartGoods cartGoods = new CartGoods(oldCartGoods.isRecommend(), oldCartGoods.getSourceNo(), oldCartGoods.getBranchNo(), oldCartGoods.getSourceName(), oldCartGoods.getSourceType(), oldCartGoods.getCurPromotionNo(), oldCartGoods.isNormal(), oldCartGoods.getStartPrice(), oldCartGoods.getNormalTemperature(), oldCartGoods.getRefrigeration());
            cartGoods.setNormal(oldCartGoods.isNormal());
            cartGoods.setCurPromotionNo(goods.getCurrentPromotionNo());
            cartGoods.setCurFirstData(true);
            // For example, with curGroupNum 3, a removed single-item old group gives a new group
            // number of 3 (3 + 0), while a kept old group gives 4 (3 + 1). A matched existing
            // group would get 2 or 3.
            cartGoods.setGroupNum(curGroupNum + (childCount + 1));
            List<Goods> goodsList = new ArrayList<>();
            goodsList.add(goods);
            cartGoods.setGoodsList(goodsList);

            cartGoodsList.add(0,cartGoods);
            expandListViewCart.expandGroup(0);
        }else{
            // Whether matched or newly made, the target group ends up at index 0.
            cartGoodsList.add(0,curCartGoods);
        }
    }

    @Override
    public void showLoding() {
        bShowLoading(true,"");
    }

    @Override
    public void hideLoging() {
        bHideLoading();
    }

    @Override
    public void setCouldReplenishment(String couldReplenishment, String replenishmentTime, String replenishmentHint) {

    }

    @Override
    public void setCartGoodsList(List<CartGoods> cartGoodsList) {
        // Replaces the list reference that the handlers use, so this must run after init has built
        // the adapter.
        this.cartGoodsList = cartGoodsList;
        adapter.setCartGoodsList(cartGoodsList);
        adapter.notifyDataSetChanged();

        if (ArrayUtil.isHaveData(cartGoodsList)){
            // Expands every group so that all goods are visible without a tap.
            for (int i = 0; i < cartGoodsList.size(); i++) {
                expandListViewCart.expandGroup(i);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_topRight:
                // The confirm dialog appears only when the shared cart map in Constant has
                // entries. The last argument, 1, is the reason value that onDismiss checks.
                if (!ArrayUtil.isEmpty(Constant.getCartGoodsesMap())) {
                    Dialog_Custom custom = new Dialog_Custom(getActivity(), this, "确定清除购物车吗？", "取消", "确定", 1);
                    custom.showDialog();
                }

                break;
        }
    }

    @Override
    public void onDismiss(int reason) {
        // Only reason 1, the confirm button of the clear-cart dialog, triggers the presenter;
        // other reasons are ignored.
        switch (reason) {
            case 1:
                //清空购物车
                presenter.emptyTheShoppingCart();
                break;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads the cart each time the fragment is shown again, so changes made on other screens
        // appear here.
        if (!hidden) {
            presenter.getShoppingCartInfo();
        }
    }

}
