/*
 * Holds references to the widgets that make up one order's section of the cart: status icon,
 * platform and phone text, minimum-price hints, gift hints, the goods list, select-all, counts,
 * total price, pay and replenish buttons, and the footer parts. It has no constructor logic and no
 * behaviour, only plain getter and setter pairs, so the code that inflates the layout must call
 * each setter before any getter is used. Every getter returns null until its setter has run.
 */
package com.bradavia.bbl.ui.fragment.cart;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * <p>
 * 描  述：获取控件
 *
 * </p>
 */

public class OrderView {

    //订单状态
    private ImageView iv_orderType;
    //平台折扣
    private TextView tv_platform;
    //平台电话
    private TextView tv_phone;
    //差多少起送价
    private TextView tv_minMoney;
    //去购物
    private TextView tv_toShopping;
    //满赠提示Rl
    private RelativeLayout rl_fullGift;
    //满赠提示
    private TextView tv_fullGiftHint;
    //搜索活动
    private TextView tv_searchFullGift;
    //listView
    private ListView lv_carGoods;
    //全选
    private CheckBox cb_selectAll;
    //条目数
    private TextView tv_goodsTypeCount;
    //商品数
    private TextView tv_goodsCount;
    //总价
    private TextView tv_orderPrice;
    //下单
    private TextView tv_toPay;
    //一键补货
    private TextView tv_replenishment;
    //起送底部
    private RelativeLayout rl_startMoney;
    //满赠底部
    private TextView tv_fullGift;
    //满赠分割线
    private View v_line;

    /**
     * The gift footer and its divider come first, but like the others they are plain field access
     * with no null checks or view lookups.
     */
    public TextView getTv_fullGift() {
        return tv_fullGift;
    }

    public void setTv_fullGift(TextView tv_fullGift) {
        this.tv_fullGift = tv_fullGift;
    }

    public View getV_line() {
        return v_line;
    }

    public void setV_line(View v_line) {
        this.v_line = v_line;
    }

    /**
     * The status icon is stored and returned as given; this class does nothing to pick the image.
     */
    public ImageView getIv_orderType() {
        return iv_orderType;
    }

    public void setIv_orderType(ImageView iv_orderType) {
        this.iv_orderType = iv_orderType;
    }

    public TextView getTv_platform() {
        return tv_platform;
    }

    public void setTv_platform(TextView tv_platform) {
        this.tv_platform = tv_platform;
    }

    public TextView getTv_phone() {
        return tv_phone;
    }

    public void setTv_phone(TextView tv_phone) {
        this.tv_phone = tv_phone;
    }

    /**
     * Holds the view that shows the shortfall to the minimum order price. Working out that amount
     * is left to whoever fills this object.
     */
    public TextView getTv_minMoney() {
        return tv_minMoney;
    }

    public void setTv_minMoney(TextView tv_minMoney) {
        this.tv_minMoney = tv_minMoney;
    }

    public TextView getTv_toShopping() {
        return tv_toShopping;
    }

    public void setTv_toShopping(TextView tv_toShopping) {
        this.tv_toShopping = tv_toShopping;
    }

    public RelativeLayout getRl_fullGift() {
        return rl_fullGift;
    }

    public void setRl_fullGift(RelativeLayout rl_fullGift) {
        this.rl_fullGift = rl_fullGift;
    }

    public TextView getTv_fullGiftHint() {
        return tv_fullGiftHint;
    }

    public void setTv_fullGiftHint(TextView tv_fullGiftHint) {
        this.tv_fullGiftHint = tv_fullGiftHint;
    }

    public TextView getTv_searchFullGift() {
        return tv_searchFullGift;
    }

    public void setTv_searchFullGift(TextView tv_searchFullGift) {
        this.tv_searchFullGift = tv_searchFullGift;
    }

    /**
     * Returns the same ListView instance that was stored, so an adapter set on it by one caller is
     * seen by all others.
     */
    public ListView getLv_carGoods() {
        return lv_carGoods;
    }

    public void setLv_carGoods(ListView lv_carGoods) {
        this.lv_carGoods = lv_carGoods;
    }

    /**
     * Returns the stored select-all checkbox. Listeners and checked state are managed outside this
     * holder.
     */
    public CheckBox getCb_selectAll() {
        return cb_selectAll;
    }

    public void setCb_selectAll(CheckBox cb_selectAll) {
        this.cb_selectAll = cb_selectAll;
    }

    public TextView getTv_goodsTypeCount() {
        return tv_goodsTypeCount;
    }

    public void setTv_goodsTypeCount(TextView tv_goodsTypeCount) {
        this.tv_goodsTypeCount = tv_goodsTypeCount;
    }

    public TextView getTv_goodsCount() {
        return tv_goodsCount;
    }

    public void setTv_goodsCount(TextView tv_goodsCount) {
        this.tv_goodsCount = tv_goodsCount;
    }

    /**
     * Setting a new TextView here replaces the reference only; the old view keeps whatever text it
     * had.
     */
    public TextView getTv_orderPrice() {
        return tv_orderPrice;
    }

    public void setTv_orderPrice(TextView tv_orderPrice) {
        this.tv_orderPrice = tv_orderPrice;
    }

    public TextView getTv_toPay() {
        return tv_toPay;
    }

    public void setTv_toPay(TextView tv_toPay) {
        this.tv_toPay = tv_toPay;
    }

    public TextView getTv_replenishment() {
        return tv_replenishment;
    }

    /**
     * The replenish button reference is stored without any check on whether replenishment is
     * allowed.
     */
    public void setTv_replenishment(TextView tv_replenishment) {
        this.tv_replenishment = tv_replenishment;
    }

    /**
     * Returns the start-price footer, which is kept apart from the gift footer so each can be
     * shown or hidden on its own.
     */
    public RelativeLayout getRl_startMoney() {
        return rl_startMoney;
    }

    public void setRl_startMoney(RelativeLayout rl_startMoney) {
        this.rl_startMoney = rl_startMoney;
    }
}
