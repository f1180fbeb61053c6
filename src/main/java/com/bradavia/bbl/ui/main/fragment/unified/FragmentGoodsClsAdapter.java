/*
 * Feeds a two-level expandable list of goods classes: each group row is a first-level class and
 * its children are the second-level classes at the same index in the parallel list. Group rows and
 * child rows inflate the same layout and show or hide parts of it. The group at parentClsIndex and
 * the child at parentClsIndex/childClsIndex are drawn in the theme color. Both kinds of row show
 * the hot icon when hasPromotion finds an entry in Promotion's class map whose date window
 * contains the current time.
 */
package com.bradavia.bbl.ui.main.fragment.unified;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradavia.bbl.R;
import com.bradavia.bbl.bean.BGGoods;
import com.bradavia.bbl.bean.FirstCls;
import com.bradavia.bbl.bean.SecondCls;
import com.bradavia.bbl.constant.Promotion;
import com.bradavia.bbl.utils.system.DateUtils;
import com.bradavia.bbl.utils.text.ArrayUtil;

import java.util.List;

/**
 * Group position i reads firstClses.get(i) and secondClses.get(i), so the two lists must be in the
 * same order, with secondClses.get(i) holding the children of firstClses.get(i).
 */
class FragmentGoodsClsAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<FirstCls> firstClses;
    private List<List<SecondCls>> secondClses;
    /**
     * Both indexes start at 0, so the first group and its first child are marked until setIndex is
     * called.
     */
    private int parentClsIndex = 0;
    private int childClsIndex = 0;

    public FragmentGoodsClsAdapter(List<FirstCls> firstClses, List<List<SecondCls>> secondClses, Context context) {
        this.firstClses = firstClses;
        this.secondClses = secondClses;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the selection; rows already on screen keep their old colors until the list asks
     * for their views again.
     */
    public void setIndex(int parent, int child) {
        this.parentClsIndex = parent;
        this.childClsIndex = child;
    }

    @Override
    public int getGroupCount() {
        // A null firstClses list yields zero groups.
        return firstClses == null ? 0 : firstClses.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the inner list is null-checked: a null entry means zero children, but a null
        // secondClses or a position past its end throws.
        return secondClses.get(groupPosition) == null ? 0 : secondClses.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return firstClses.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return secondClses.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; a child's id is its index within its group, so child 0 of every
        // group has id 0.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Holder holder;
        FirstCls firstCls = firstClses.get(groupPosition);
        if (convertView == null) {
            holder = new Holder();
            // The same layout serves group rows, so the Holder built here leaves tv_secondCls and
            // v_blueLine unset.
            convertView = inflater.inflate(R.layout.adapter_goodscls, null);
            holder.tv_firstCls = (TextView) convertView.findViewById(R.id.tv_firstCls);
            holder.ll_secondCls = (LinearLayout) convertView.findViewById(R.id.ll_secondCls);
            holder.iv_hot=(ImageView)convertView.findViewById(R.id.iv_hot);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The selected group gets a white background and theme-colored text; every other group
        // gets a gray background and dark text.
        if(parentClsIndex == groupPosition){
            holder.tv_firstCls.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.tv_firstCls.setTextColor(ContextCompat.getColor(context,R.color.themeCorlor));
        }else{
            holder.tv_firstCls.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_e8e8e8));
            holder.tv_firstCls.setTextColor(ContextCompat.getColor(context,R.color.gray_333));
        }
        holder.tv_firstCls.setText(firstCls.getClsName());
        // The shared layout's second-level block is hidden in group rows; child rows show it
        // instead.
        holder.ll_secondCls.setVisibility(View.GONE);
        if(hasPromotion(firstCls.getClsNo())){
            holder.iv_hot.setVisibility(View.VISIBLE);
        }else{
            holder.iv_hot.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        SecondCls secondCls = secondClses.get(groupPosition).get(childPosition);
        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.adapter_goodscls, null);
            holder.tv_firstCls = (TextView) convertView.findViewById(R.id.tv_firstCls);
            holder.ll_secondCls = (LinearLayout) convertView.findViewById(R.id.ll_secondCls);
            holder.tv_secondCls = (TextView) convertView.findViewById(R.id.tv_secondCls);
            holder.v_blueLine = (View) convertView.findViewById(R.id.v_blueLine);
            holder.iv_hot=(ImageView)convertView.findViewById(R.id.iv_hot);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Child rows hide the first-level text, so only the second-level block is visible.
        holder.tv_firstCls.setVisibility(View.GONE);
        holder.ll_secondCls.setVisibility(View.VISIBLE);
        holder.tv_secondCls.setText(secondCls.getClsName());

        // Both the group and the child position are compared, so only the selected child is
        // marked.
        if(groupPosition == parentClsIndex && childPosition == childClsIndex){
            holder.v_blueLine.setVisibility(View.VISIBLE);
            holder.tv_secondCls.setTextColor(ContextCompat.getColor(context,R.color.themeCorlor));
        }else{
            // INVISIBLE keeps the line's space in the layout, so the text does not shift when
            // selection moves.
            holder.v_blueLine.setVisibility(View.INVISIBLE);
            holder.tv_secondCls.setTextColor(ContextCompat.getColor(context,R.color.gray_333));
        }

        if(hasPromotion(secondCls.getClsNo())){
            holder.iv_hot.setVisibility(View.VISIBLE);
        }else{
            holder.iv_hot.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 是否存在活动
     * @param clsNo
     */
    public boolean hasPromotion(String clsNo){
        // Looks up the goods listed for clsNo; a missing or empty list gives false. Otherwise it
        // returns true at the first entry whose start and end timestamps enclose the current time,
        // both ends inclusive. For example, with start 1000 and end 2000, a current time of 2000
        // gives true and 2001 gives false.
        List<BGGoods> bgGoodses = Promotion.getClsMap().get(clsNo);
        if(!ArrayUtil.isEmpty(bgGoodses)){
            // The current time is read once, so every entry is compared against the same instant.
            long nowTime = System.currentTimeMillis();
            for (BGGoods bgGoods : bgGoodses) {
                long pStart = DateUtils.getDateTimestamp(bgGoods.getStartDate());
                // The timestamps are compared with System.currentTimeMillis, so getDateTimestamp
                // must return milliseconds.
                long pEnd = DateUtils.getDateTimestamp(bgGoods.getEndDate());
                if(nowTime>=pStart&&nowTime<=pEnd){
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Caches a row's child views in the view's tag, so findViewById runs only when a row is first
     * inflated.
     */
    class Holder {
        private TextView tv_firstCls;
        private LinearLayout ll_secondCls;
        private TextView tv_secondCls;
        private View v_blueLine;
        private ImageView iv_hot;
    }
}
