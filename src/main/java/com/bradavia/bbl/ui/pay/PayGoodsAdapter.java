/*
 * Adapter that turns a list of Goods into payment-screen rows, each showing name, item number,
 * unit price, count and line amount. Gift items of flag 1 to 4 get a label and a zero amount.
 * Goods whose promotion sheet number starts with "BD" are treated as bundles: their itemDetails
 * JSON is parsed into child rows built in code, and the amount saved by the bundle is shown. Row
 * views are recycled through a Holder stored in each view's tag.
 */
package com.bradavia.bbl.ui.pay;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradavia.bbl.R;
import com.bradavia.bbl.bean.Goods;
import com.bradavia.bbl.utils.system.Tools;
import com.bradavia.bbl.utils.text.ArrayUtil;
import com.bradavia.bbl.utils.text.MathUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayGoodsAdapter extends BaseAdapter {

    /**
     * May be null or empty, in which case getCount reports 0 rows.
     */
    private List<Goods>goodses;
    private Context context;
    private LayoutInflater inflater;

    /**
     * One params object is shared by every generated child row; the 3:2:2 weights split a row into
     * name, quantity and amount columns.
     */
    private LinearLayout.LayoutParams ll_params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams tv_params3=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,3);
    private LinearLayout.LayoutParams tv_params2=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,2);


    public PayGoodsAdapter(List<Goods> goodses, Context context) {
        this.goodses = goodses;
        this.context = context;
        this.inflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return ArrayUtil.isEmpty(goodses)? 0 : goodses.size() ;
    }

    @Override
    public Goods getItem(int i) {
        return goodses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reads straight from the list, so the adapter must not be asked for rows beyond the list
        // it was built with.
        Goods goods=goodses.get(i);
        Holder holder;
        // A recycled view already carries its Holder in the tag, so findViewById runs only once
        // per inflated row.
        if (view==null){
            view=inflater.inflate(R.layout.adapter_paygoods, null);
            holder=new Holder();
            initFindViewById(holder, view);
            view.setTag(holder);
        }else{
            holder= (Holder) view.getTag();
        }

        initView(holder, goods);
        return view;
    }

    /**
     * Gift flags 1 to 4 show ¥0.00 and a label; any other flag shows price times quantity, e.g.
     * price 2.5 and realQty 4 give "¥10.0" through getDouble6.
     */
    private void initView(Holder holder, Goods goods) {
        //初始化商品数据
       if(goods.getGiftFlag()==1){
            holder.tv_money.setText("¥0.00");
            holder.tv_gift.setText("[买赠]");
            holder.tv_gift.setVisibility(View.VISIBLE);
        }else if(goods.getGiftFlag()==2){
            holder.tv_money.setText("¥0.00");
            holder.tv_gift.setText("[满赠]");
            holder.tv_gift.setVisibility(View.VISIBLE);
        }else if(goods.getGiftFlag()==3){
            holder.tv_money.setText("¥0.00");
            holder.tv_gift.setText("[首赠]");
            holder.tv_gift.setVisibility(View.VISIBLE);
        }else if(goods.getGiftFlag()==4){
            holder.tv_money.setText("¥0.00");
            holder.tv_gift.setText("[兑换]");
            holder.tv_gift.setVisibility(View.VISIBLE);
        }
        else{
            holder.tv_money.setText("¥"+ MathUtil.getDouble6(goods.getPrice()*goods.getRealQty()));
            holder.tv_gift.setVisibility(View.GONE);
        }
        holder.tv_name.setText(goods.getItemName());
        holder.tv_itemNo.setText(goods.getItemNo());
        holder.tv_price.setText("¥"+goods.getPrice());
        // The count excludes exchanged units, e.g. realQty 5 with exchangeCount 2 shows 3.
        holder.tv_count.setText(""+(goods.getRealQty() - goods.getExchangeCount()));

        String promotionSheetNo = goods.getPromotionSheetNo();
        //判断套餐  型号栏显示 套餐详情 ，并且显示子商品
        if (null != promotionSheetNo && promotionSheetNo.startsWith("BD")) {
            holder.ll_childGoods.setVisibility(View.VISIBLE);
            holder.tv_retrenchMoney.setVisibility(View.VISIBLE);
            // Clearing first is required because a recycled row may still hold child rows of
            // another bundle, and setChildGoods only appends.
            holder.ll_childGoods.removeAllViews();
            holder.tv_itemSize.setTextColor(context.getResources().getColor(R.color.gray_999));
            holder.tv_itemSize.setTextSize(13f);
            holder.tv_itemSize.setText("套餐详情:");
            setChildGoods(holder.ll_childGoods, goods, holder.tv_retrenchMoney);
        } else {
            holder.ll_childGoods.setVisibility(View.GONE);
            holder.tv_retrenchMoney.setVisibility(View.GONE);
            // Also cleared here so a recycled bundle row does not leak its child rows onto a plain
            // item.
            holder.ll_childGoods.removeAllViews();
            holder.tv_itemSize.setTextSize(14f);
            holder.tv_itemSize.setTextColor(context.getResources().getColor(R.color.gray_999));
            holder.tv_itemSize.setText(goods.getItemSize());
        }
    }


    private void initFindViewById(Holder holder, View view) {
        holder.tv_gift=view.findViewById(R.id.tv_gift);
        holder.tv_name=view.findViewById(R.id.tv_name);
        holder.tv_itemNo=view.findViewById(R.id.tv_itemNo);
        holder.tv_price=view.findViewById(R.id.tv_price);
        holder.tv_count=view.findViewById(R.id.tv_count);
        holder.tv_money=view.findViewById(R.id.tv_money);
        holder.tv_itemSize = view.findViewById(R.id.tv_itemSize);
        holder.tv_retrenchMoney = view.findViewById(R.id.tv_retrenchMoney);   //节省的金额至于套餐的右侧
        holder.ll_childGoods = view.findViewById(R.id.ll_childGoods);
    }

    /*  解析套餐的数据  并且填充进去*/
    private void setChildGoods(LinearLayout llChildGoods, Goods goods, TextView tvRetrenchMoney) {
        List<Goods> list = new ArrayList<>();
        //解析json数据 生成子项数据
        String itemDetails = goods.getItemDetails();
        // Any failure (null or malformed itemDetails, a missing key) ends parsing silently; the
        // children parsed so far are still drawn.
        try {
            JSONArray jsonArray = new JSONArray(itemDetails);
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                Goods goods1 = Tools.getGson().fromJson(jsonObject.toString(), Goods.class);
                if (goods1 != null) {
                    goods1.setRealQty(jsonObject.getInt("itemQty"));
                    goods1.setPrice(jsonObject.getDouble("schemePrice"));
                    list.add(goods1);
                }
            }
        } catch (Exception e) {
        }
        //填充数据
        double moneyZ = 0;//算总钱
        for (int k = 0; k < list.size(); k++) {
            Goods goods2 = list.get(k);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Padding values are raw pixels, not dp.
            linearLayout.setPadding(15, 5, 15, 5);
            linearLayout.setLayoutParams(ll_params);
            TextView textView = new TextView(context);
            textView.setTextColor(context.getResources().getColor(R.color.gray_999));
            textView.setLayoutParams(tv_params3);
            textView.setText(goods2.getItemName());
            textView.setTextSize(13f);
            linearLayout.addView(textView);
            TextView textView2 = new TextView(context);
            textView2.setTextColor(context.getResources().getColor(R.color.gray_999));
            textView2.setLayoutParams(tv_params2);
            textView2.setGravity(Gravity.CENTER);
            textView2.setText("" + goods2.getRealQty());
            textView2.setTextSize(13f);
            linearLayout.addView(textView2);
            TextView textView3 = new TextView(context);
            textView3.setTextColor(context.getResources().getColor(R.color.gray_999));
            textView3.setLayoutParams(tv_params2);
            textView3.setGravity(Gravity.RIGHT);
            textView3.setText("¥" + MathUtil.getDouble2(goods2.getRealQty() * goods2.getPrice()));
            textView3.setTextSize(13f);
            linearLayout.addView(textView3);
            llChildGoods.addView(linearLayout);
            moneyZ += (goods2.getPrice() * goods2.getRealQty());
        }
        // Saving = (sum of child amounts − bundle unit price) × units bought without exchange,
        // e.g. children 10 + 15 = 25, price 20, realQty 3, exchangeCount 1 gives (25 − 20) × 2 =
        // 10.
        moneyZ = (moneyZ - goods.getPrice()) * ((goods.getRealQty() - goods.getExchangeCount()));  //节省的金额 =（子项价格总和 - 套餐的单价）* 购买件数
        //节省的金额
        tvRetrenchMoney.setText("优惠: " + MathUtil.getDouble2(moneyZ) + "元");
    }

    /**
     * Cached child views of one inflated row, stored in the row's tag.
     */
    class Holder{
        TextView tv_gift;
        TextView tv_name;
        TextView tv_itemNo;
        TextView tv_price;
        TextView tv_count;
        TextView tv_money;
        TextView tv_itemSize;
        TextView tv_retrenchMoney;  //节省的金额
        LinearLayout ll_childGoods;
    }
}
