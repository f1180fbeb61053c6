/*
 * Routes clicks on three views in a cart fragment's layout to the fragment's onClick, and removes
 * that wiring on unbind. The constructor looks up each view, keeps it in a field and attaches a
 * listener; unbind clears both, and may run only once.
 */
package com.bradavia.bbl.ui.main.fragment.cart;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bradavia.bbl.R;

public class CartFragment_ViewBinding implements Unbinder {
    private CartFragment target;
    /**
     * Kept so unbind can detach the listeners; each field is set in the constructor and nulled in
     * unbind.
     */
    private View view2131231381;
    private View view2131231398;
    private View view2131230801;

    public CartFragment_ViewBinding(final CartFragment cartFragment, View view) {
        this.target = cartFragment;
        // findRequiredView throws when the id is absent, so a layout lacking any of the three
        // views fails here.
        View scanBuyView = Utils.findRequiredView(view, R.id_2.ll_scanBuy, "method 'onClick'");
        this.view2131231381 = scanBuyView;
        // The debouncing listener suppresses rapid repeated clicks before forwarding to doClick.
        scanBuyView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                cartFragment.onClick(clickedView);
            }
        });
        View topRightView = Utils.findRequiredView(view, R.id_2.ll_topRight, "method 'onClick'");
        this.view2131231398 = topRightView;
        topRightView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                cartFragment.onClick(clickedView);
            }
        });
        View orderCountView = Utils.findRequiredView(view, R.id_2.btn_orderCount, "method 'onClick'");
        this.view2131230801 = orderCountView;
        orderCountView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                cartFragment.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        // A non-null target marks the bindings as live, so a second unbind throws below.
        if (this.target != null) {
            this.target = null;
            // Clearing listeners drops the anonymous classes that reference the fragment.
            this.view2131231381.setOnClickListener(null);
            this.view2131231381 = null;
            this.view2131231398.setOnClickListener(null);
            this.view2131231398 = null;
            this.view2131230801.setOnClickListener(null);
            this.view2131230801 = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
