package com.bradavia.bbl.utils.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of one row layout, with one footer at the end: the loading footer or the "no more" one,
 * whichever was added last.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerHolder> {
    private static final int TYPE_ITEM = 0;
    private final Context context;
    private final int layoutId;
    private List<T> data = new ArrayList<>();
    private View footer;

    public BaseRecyclerAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public abstract void convert(BaseRecyclerHolder holder, T item, int position, boolean isScrolling);

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void addFootView(View view) {
        footer = view;
        notifyDataSetChanged();
    }

    public void addAlreadyFootView(View view) {
        addFootView(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each footer view gets a type of its own, so a swapped footer is never shown in the old
        // footer's holder.
        return position < data.size() ? TYPE_ITEM : 1 + (System.identityHashCode(footer) & 0x3fffffff);
    }

    @Override
    public int getItemCount() {
        return data.size() + (footer == null ? 0 : 1);
    }

    @Override
    public BaseRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_ITEM) {
            if (footer.getParent() != null) ((ViewGroup) footer.getParent()).removeView(footer);
            return new BaseRecyclerHolder(footer);
        }
        return new BaseRecyclerHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseRecyclerHolder holder, int position) {
        if (position < data.size()) convert(holder, data.get(position), position, false);
    }
}
