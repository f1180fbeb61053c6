/*
 * Stand-in for GroupedRecyclerViewAdapter's StickyHeaderLayout (not served by a registry here):
 * the frame around a grouped list; headers scroll with the list in the stand-in.
 */
package com.donkingliang.groupedadapter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class StickyHeaderLayout extends FrameLayout {
    public StickyHeaderLayout(Context context) {
        super(context);
    }

    public StickyHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether group headers stay pinned at the top; the stand-in lets them scroll with the list. */
    public void setSticky(boolean sticky) {
    }
}
