/*
 * Butter Knife binding for CartNewFragment. It fills the fragment's eight view fields from the
 * inflated layout by id and clears them all on unbind. findRequiredViewAsType fails at bind time
 * when a view id is missing or the view has the wrong type, and the quoted field name is used in
 * that error.
 */
package com.bradavia.bbl.ui.fragment.cart_new;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bradavia.bbl.R;

public class CartNewFragment_ViewBinding implements Unbinder {
  private CartNewFragment target;

  /**
   * Must be given the root view of the fragment's layout, since every id is looked up under
   * source.
   */
  public CartNewFragment_ViewBinding(CartNewFragment target, View source) {
    this.target = target;

    target.ivBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'ivBack'", ImageView.class);
    target.tvTopTitle = Utils.findRequiredViewAsType(source, R.id.tv_topTitle, "field 'tvTopTitle'", TextView.class);
    target.ivTopRight = Utils.findRequiredViewAsType(source, R.id.iv_topRight, "field 'ivTopRight'", ImageView.class);
    target.tvTopRight = Utils.findRequiredViewAsType(source, R.id.tv_topRight, "field 'tvTopRight'", TextView.class);
    target.llTopRight = Utils.findRequiredViewAsType(source, R.id.ll_topRight, "field 'llTopRight'", LinearLayout.class);
    target.rlTop = Utils.findRequiredViewAsType(source, R.id.rl_top, "field 'rlTop'", RelativeLayout.class);
    target.expandListViewCart = Utils.findRequiredViewAsType(source, R.id.expandListView_cart, "field 'expandListViewCart'", ExpandableListView.class);
    target.rlFraCartNew = Utils.findRequiredViewAsType(source, R.id.rl_fraCartNew, "field 'rlFraCartNew'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CartNewFragment target = this.target;
    // A second unbind call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Drops the fragment reference before the fields are cleared, so this binding no longer holds
    // on to the fragment.
    this.target = null;

    target.ivBack = null;
    target.tvTopTitle = null;
    target.ivTopRight = null;
    target.tvTopRight = null;
    target.llTopRight = null;
    target.rlTop = null;
    target.expandListViewCart = null;
    target.rlFraCartNew = null;
  }
}
