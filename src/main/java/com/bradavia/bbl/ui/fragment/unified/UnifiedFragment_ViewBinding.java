/*
 * Connects up to five optional views in a fragment's view tree so that a click on any of them goes
 * to the same onClick method of the target, and later detaches them. The constructor looks up each
 * id and keeps a field only for views it finds. It then gives each found view its own debouncing
 * listener. unbind drops the target and every stored listener, and a second call on the same
 * instance throws.
 */
package com.bradavia.bbl.ui.fragment.unified;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.bradavia.bbl.R;

public class UnifiedFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, and that null is what makes a repeated unbind call throw.
     */
    private UnifiedFragment target;

    /**
     * Each view field stays null when its id is missing from the layout, so unbind skips it.
     */
    private View view2131231384;
    private View view2131231879;
    private View view2131231880;
    private View view2131231881;
    private View view2131231878;

    public UnifiedFragment_ViewBinding(final UnifiedFragment target, View source) {
        this.target = target;

        // Each clickable view is optional in the layout; only bind the ones present.
        View view;
        view = source.findViewById(R.id_2.ll_topRight);
        if (view != null) {
            view2131231384 = view;
            // DebouncingOnClickListener ignores clicks that come too soon after an earlier one, so
            // a quick double tap reaches onClick only once. clickedView lets the fragment tell the
            // five views apart.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clickedView) {
                    target.onClick(clickedView);
                }
            });
        }
        view = source.findViewById(R.id_2.tv_chooseNormal);
        if (view != null) {
            view2131231879 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clickedView) {
                    target.onClick(clickedView);
                }
            });
        }
        view = source.findViewById(R.id_2.tv_choosePrice);
        if (view != null) {
            view2131231880 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clickedView) {
                    target.onClick(clickedView);
                }
            });
        }
        view = source.findViewById(R.id_2.tv_chooseSales);
        if (view != null) {
            view2131231881 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clickedView) {
                    target.onClick(clickedView);
                }
            });
        }
        view = source.findViewById(R.id_2.tv_chooseBrand);
        if (view != null) {
            view2131231878 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View clickedView) {
                    target.onClick(clickedView);
                }
            });
        }
    }

    @Override
    public void unbind() {
        UnifiedFragment target = this.target;
        // Checking before clearing makes unbind single-use rather than silently doing nothing the
        // second time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        if (view2131231384 != null) {
            // Removing the listener drops the anonymous class's hold on target, so a view that
            // outlives the fragment no longer keeps it reachable.
            view2131231384.setOnClickListener(null);
            view2131231384 = null;
        }
        if (view2131231879 != null) {
            view2131231879.setOnClickListener(null);
            view2131231879 = null;
        }
        if (view2131231880 != null) {
            view2131231880.setOnClickListener(null);
            view2131231880 = null;
        }
        if (view2131231881 != null) {
            view2131231881.setOnClickListener(null);
            view2131231881 = null;
        }
        if (view2131231878 != null) {
            view2131231878.setOnClickListener(null);
            view2131231878 = null;
        }
    }
}
