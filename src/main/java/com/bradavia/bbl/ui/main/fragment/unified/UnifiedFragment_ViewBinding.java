/*
 * Wires click handling for five views of UnifiedFragment. Each view found in source is kept in a
 * field and given a DebouncingOnClickListener that forwards the click to target.onClick. Views
 * absent from the layout are skipped and their fields stay null. unbind undoes all of this and may
 * run only once.
 */
package com.bradavia.bbl.ui.main.fragment.unified;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.bradavia.bbl.R;

public class UnifiedFragment_ViewBinding implements Unbinder {
    /**
     * unbind sets this to null, and that null value is how a second unbind call is detected.
     */
    private UnifiedFragment target;

    private View view2131231398;
    private View view2131231899;
    private View view2131231900;
    private View view2131231901;
    private View view2131231898;

    public UnifiedFragment_ViewBinding(final UnifiedFragment target, View source) {
        this.target = target;

        View view;
        // findViewById returns null when the layout lacks the id, so each lookup is checked before
        // a listener is attached.
        view = source.findViewById(R.id.ll_topRight);
        if (view != null) {
            view2131231398 = view;
            // ButterKnife's DebouncingOnClickListener ignores further clicks until the current one
            // has been handled, so a quick double tap calls onClick once.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    // All five views share target.onClick, which must tell them apart by the view
                    // passed in.
                    target.onClick(p0);
                }
            });
        }
        view = source.findViewById(R.id.tv_chooseNormal);
        if (view != null) {
            view2131231899 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onClick(p0);
                }
            });
        }
        view = source.findViewById(R.id.tv_choosePrice);
        if (view != null) {
            view2131231900 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onClick(p0);
                }
            });
        }
        view = source.findViewById(R.id.tv_chooseSales);
        if (view != null) {
            view2131231901 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onClick(p0);
                }
            });
        }
        view = source.findViewById(R.id.tv_chooseBrand);
        if (view != null) {
            view2131231898 = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onClick(p0);
                }
            });
        }
    }

    @Override
    public void unbind() {
        // A second unbind call throws IllegalStateException instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Removing each listener and nulling its field drops the binding's references to the
        // views, and the views' references to the fragment through the listeners.
        if (view2131231398 != null) {
            view2131231398.setOnClickListener(null);
            view2131231398 = null;
        }
        if (view2131231899 != null) {
            view2131231899.setOnClickListener(null);
            view2131231899 = null;
        }
        if (view2131231900 != null) {
            view2131231900.setOnClickListener(null);
            view2131231900 = null;
        }
        if (view2131231901 != null) {
            view2131231901.setOnClickListener(null);
            view2131231901 = null;
        }
        if (view2131231898 != null) {
            view2131231898.setOnClickListener(null);
            view2131231898 = null;
        }
    }
}
