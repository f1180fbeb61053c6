/*
 * Binds Act_Recharge's views by id with ButterKnife helpers and sends clicks on the back icon and
 * the confirm button to the activity's onViewClicked. The two clickable views are kept so unbind
 * can remove their listeners and clear every bound field.
 */
package com.bradavia.bbl.ui.recharge;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bradavia.bbl.R;

public class Act_Recharge_ViewBinding implements Unbinder {
  private Act_Recharge target;

  private View ivBackClick;
  private View tvSureClick;

  /**
   * Uses the window's decor view as the root to search for the views.
   */
  public Act_Recharge_ViewBinding(Act_Recharge target) {
    this(target, target.getWindow().getDecorView());
  }

  public Act_Recharge_ViewBinding(final Act_Recharge target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout, so every bound view must exist
    // in act_recharge.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackClick = view;
    // The debouncing listener drops rapid repeat clicks before dispatching to onViewClicked, which
    // tells the buttons apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvBalance = Utils.findRequiredViewAsType(source, R.id.tv_balance, "field 'tvBalance'", TextView.class);
    target.rcyRecharge = Utils.findRequiredViewAsType(source, R.id.rcy_recharge, "field 'rcyRecharge'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tv_sure, "field 'tvSure' and method 'onViewClicked'");
    target.tvSure = Utils.castView(view, R.id.tv_sure, "field 'tvSure'", TextView.class);
    tvSureClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tv_balanceText = Utils.findRequiredViewAsType(source, R.id.tv_balanceText, "field 'tv_balanceText'", TextView.class);
  }

  @Override
  public void unbind() {
    Act_Recharge target = this.target;
    // Unbinding a second time throws, because the target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.tvBalance = null;
    target.rcyRecharge = null;
    target.tvSure = null;
    target.tv_balanceText = null;

    ivBackClick.setOnClickListener(null);
    ivBackClick = null;
    tvSureClick.setOnClickListener(null);
    tvSureClick = null;
  }
}
