/*
 * Shows recommended goods in a grid or list row by row, recycling row views through a ViewHolder
 * kept in each view's tag. Rows are filled from the goods at that position using StringUtil
 * helpers. Each row gets two tap handlers: the cart icon adds one unit and notifies the main
 * activity and the optional outside listener, and the card opens goods detail through
 * openActivity. The goods list and listener are set by the caller, and any change to the list
 * needs a fresh adapter refresh to show.
 */
package com.bradavia.bbl.ui.fragment.cart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradavia.bbl.R;
import com.bradavia.bbl.bean.Goods;
import com.bradavia.bbl.ui.goodsdetail.Act_GoodsDetailNew;
import com.bradavia.bbl.ui.main.MainAct;
import com.bradavia.bbl.utils.system.ChangeCountUtils;
import com.bradavia.bbl.utils.text.ArrayUtil;
import com.bradavia.bbl.utils.text.StringUtil;
import toast.ToastUtil;

import java.util.List;

/**
 * <p>
 * 描  述：购物车推荐
 * </p>
 */

public class CartRecommendAdapter extends BaseAdapter{

    /**
     * Used for inflation, for starting activities and as an Activity in the add-to-cart handler,
     * so it must be an Activity for that tap to work.
     */
    private Context context;
    private List<Goods> goodsList;
    /**
     * Optional; it is called only after an add to the cart succeeds, with the cart icon as the
     * clicked view.
     */
    private View.OnClickListener listener;
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the caller's list reference as is, so later edits to that list show up on the next
     * refresh.
     */
    public void setGoodsList(List<Goods> goodsList) {
        this.goodsList = goodsList;
    }

    public CartRecommendAdapter(Context context) {

        this.context = context;
    }


    @Override
    public int getCount() {
        // Returns 0 when ArrayUtil.isEmpty reports the list as empty; otherwise it returns the
        // list size.
        return ArrayUtil.isEmpty(goodsList) || goodsList.size() <= 0 ? 0 : goodsList.size();
    }

    @Override
    public Object getItem(int position) {
        return goodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final  ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_activity, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }

        // Listeners are attached again on every bind so that the captured goods and position
        // always match the row now shown, not the row the recycled view last held.
        final Goods goods = goodsList.get(position);
        if (goods != null) {

            StringUtil.setReplenishing(holder.fl_replenishing,goods);
            StringUtil.setStockType(holder.tv_stockType,goods,context);
            StringUtil.setEnReutnGoods(holder.tv_returnGoods,holder.iv_returnGoods,goods);
            StringUtil.setGoodsPic(holder.iv_goodsPic,goods,context);
            StringUtil.setOldAndNewPrice(goods,holder.tv_price,holder.tv_oldPrice);
            holder.tv_goodsName.setText(goods.getItemName());


            holder.iv_cart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ChangeCountUtils.add reports the resulting amount; a value of 0 or less is
                    // treated as a failed add, so no count refresh, toast or callback follows.
                    double v = ChangeCountUtils.add(goods, (Activity) context);
                    if (v > 0) {
                        // Relies on the static MainAct.instance being set while this adapter is in
                        // use.
                        MainAct.instance.setCartCount();
                        ToastUtil.showSelfToast(context,"",null);
                        if (listener != null){
                            listener.onClick(holder.iv_cart);
                        }
                    }
                }
            });

            holder.card_activity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The card never opens a detail screen for the last position in the list. For
                    // example, with 5 goods, rows 0 to 3 open details and row 4 does nothing.
                    if (position != (goodsList.size() -1)) {
                        //商品详情
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods", goods);
                        bundle.putInt("goodsType", 0);
                        openActivity(Act_GoodsDetailNew.class, bundle);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Puts any bundle under the single extra key "bundle", so the target activity must read it
     * from there. A null bundle starts the activity with no extras.
     */
    public void openActivity(Class<?> cls, Bundle bundle){
        Intent intent=new Intent(context,cls);
        if (bundle !=null){
            intent.putExtra("bundle",bundle);
        }
        context.startActivity(intent);
    }



    /**
     * Looks up each child view once per inflated row, so recycled rows skip the findViewById
     * calls.
     */
    public class ViewHolder {

        View parentView;

        CardView card_activity;
        RelativeLayout rl_toDetail;
        FrameLayout fl_replenishing;
        ImageView iv_goodsPic;
        ImageView iv_returnGoods;
        ImageView iv_cart;
        TextView tv_stockType;
        TextView tv_returnGoods;
        TextView tv_goodsName;
        TextView tv_price;
        TextView tv_oldPrice;
        public ViewHolder(View v) {

            parentView = v;
            card_activity = parentView.findViewById(R.id.card_activity);
            rl_toDetail = parentView.findViewById(R.id.rl_toDetail);
            fl_replenishing = parentView.findViewById(R.id.fl_replenishing);
            iv_goodsPic = parentView.findViewById(R.id.iv_goodsPic);
            iv_returnGoods = parentView.findViewById(R.id.iv_returnGoods);
            iv_cart = parentView.findViewById(R.id.iv_cart);
            tv_stockType = parentView.findViewById(R.id.tv_stockType);
            tv_returnGoods = parentView.findViewById(R.id.tv_returnGoods);
            tv_goodsName = parentView.findViewById(R.id.tv_goodsName);
            tv_price = parentView.findViewById(R.id.tv_price);
            tv_oldPrice = parentView.findViewById(R.id.tv_oldPrice);
        }
    }
}
