/*
 * Stand-in for GroupedRecyclerViewAdapter (com.donkingliang.groupedadapter, not served by a
 * registry here): a RecyclerView adapter over groups, each with an optional header, its children
 * and an optional footer, and an empty view when there is no group.
 */
package com.donkingliang.groupedadapter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;

public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_CHILD = 3;
    public static final int TYPE_EMPTY = 4;

    protected final Context mContext;

    public GroupedRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    /** Shown alone when there is no group and showEmptyView(true) was called. */
    public View getEmptyView(ViewGroup parent) {
        return null;
    }

    private boolean emptyViewShown;

    /** Whether the empty view shows when there is no group. */
    public void showEmptyView(boolean show) {
        emptyViewShown = show;
        notifyDataSetChanged();
    }

    private boolean showEmpty() {
        return emptyViewShown && getGroupCount() == 0;
    }

    private int groupSize(int group) {
        return (hasHeader(group) ? 1 : 0) + getChildrenCount(group) + (hasFooter(group) ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        if (showEmpty()) return 1;
        int count = 0;
        for (int g = 0; g < getGroupCount(); g++) count += groupSize(g);
        return count;
    }

    /** The group that the adapter position lies in, or -1. */
    public int getGroupPositionForPosition(int position) {
        int start = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            int size = groupSize(g);
            if (position < start + size) return g;
            start += size;
        }
        return -1;
    }

    /** The adapter position of the group's first item (its header, or first child). */
    public int getPositionForGroup(int groupPosition) {
        int start = 0;
        for (int g = 0; g < groupPosition && g < getGroupCount(); g++) start += groupSize(g);
        return start;
    }

    @Override
    public int getItemViewType(int position) {
        if (showEmpty()) return TYPE_EMPTY;
        int g = getGroupPositionForPosition(position);
        int offset = position - getPositionForGroup(g);
        if (hasHeader(g) && offset == 0) return TYPE_HEADER;
        if (hasFooter(g) && offset == groupSize(g) - 1) return TYPE_FOOTER;
        return TYPE_CHILD;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_EMPTY) {
            view = getEmptyView(parent);
            if (view == null) view = new View(parent.getContext());
        } else {
            int layout = viewType == TYPE_HEADER ? getHeaderLayout(viewType)
                    : viewType == TYPE_FOOTER ? getFooterLayout(viewType) : getChildLayout(viewType);
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_EMPTY) return;
        int g = getGroupPositionForPosition(position);
        int offset = position - getPositionForGroup(g);
        if (type == TYPE_HEADER) onBindHeaderViewHolder(holder, g);
        else if (type == TYPE_FOOTER) onBindFooterViewHolder(holder, g);
        else onBindChildViewHolder(holder, g, offset - (hasHeader(g) ? 1 : 0));
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyGroupChanged(int groupPosition) {
        notifyItemRangeChanged(getPositionForGroup(groupPosition), groupSize(groupPosition));
    }

    public void notifyHeaderChanged(int groupPosition) {
        if (hasHeader(groupPosition)) notifyItemChanged(getPositionForGroup(groupPosition));
    }

    public void notifyFooterChanged(int groupPosition) {
        if (hasFooter(groupPosition)) notifyItemChanged(getPositionForGroup(groupPosition) + groupSize(groupPosition) - 1);
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        notifyItemChanged(getPositionForGroup(groupPosition) + (hasHeader(groupPosition) ? 1 : 0) + childPosition);
    }

    public void notifyGroupRemoved(int groupPosition) {
        // The whole list is redrawn without a removal animation; the library instead reports the
        // group's items as a removed range.
        notifyDataSetChanged();
    }

    public void notifyChildRemoved(int groupPosition, int childPosition) {
        // The whole list is redrawn here, while the library reports only the removed child's
        // position.
        notifyDataSetChanged();
    }

    public void notifyChildrenChanged(int groupPosition) {
        notifyItemRangeChanged(getPositionForGroup(groupPosition) + (hasHeader(groupPosition) ? 1 : 0), getChildrenCount(groupPosition));
    }
}
