/*
 * Tags toggle on tap; unlike the library, with a one-tag limit a tap on another tag is ignored
 * here instead of moving the selection.
 */
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for TagFlowLayout (com.zhy:flowlayout-lib, not served here): a FlowLayout of the
 * adapter's tags, where a tap selects a tag (up to maxSelectCount) or unselects it again.
 */
public class TagFlowLayout extends FlowLayout {
    private final Set<Integer> selected = new LinkedHashSet<>();
    private int maxSelectCount = -1;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxSelectCount(int count) {
        maxSelectCount = count;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        removeAllViews();
        selected.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tag = ((TagAdapter<Object>) adapter).getView(this, i, adapter.getItem(i));
            int position = i;
            tag.setOnClickListener(v -> {
                if (selected.remove(position)) {
                    adapter.unSelected(position, v);
                } else if (maxSelectCount < 0 || selected.size() < maxSelectCount) {
                    selected.add(position);
                    adapter.onSelected(position, v);
                }
            });
            addView(tag);
        }
    }

    public Set<Integer> getSelectedList() {
        return new LinkedHashSet<>(selected);
    }
}
