/*
 * Binds eleven clickable views from the re-payment screen's layout to the activity's single
 * onClick handler, so every payment option, the use-balance row and the pay button share one
 * dispatch point. Each bound view is also stored in a field so that unbind can detach its listener
 * and drop the reference. The two-argument constructor does all the wiring and unbind undoes it,
 * in that order, once.
 */
package com.bradavia.bbl.ui.order_pay.againpay;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bradavia.bbl.R;

public class AgainPayActivity_ViewBinding implements Unbinder {
  /**
   * Doubles as the bound/unbound flag: non-null from construction until unbind clears it.
   */
  private AgainPayActivity target;

  /**
   * Each view field below keeps one bound view alive only so unbind can remove its listener later.
   */
  private View view2131231645;

  private View view2131231678;

  private View view2131231689;

  private View view2131231642;

  private View view2131231691;

  private View view2131231644;

  private View view2131231402;

  private View view2131232099;

  private View view2131231651;

  private View view2131231652;

  private View view2131231657;

  /**
   * Searches from the window's decor view, so the activity's content must already be set when this
   * runs.
   */
  public AgainPayActivity_ViewBinding(AgainPayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AgainPayActivity_ViewBinding(final AgainPayActivity target, View source) {
    this.target = target;

    View view;
    // Utils.findRequiredView throws when the id is absent under source, so a layout lacking any of
    // these ids fails here at bind time rather than on click.
    view = Utils.findRequiredView(source, R.id.rl_balancePay, "method 'onClick'");
    view2131231645 = view;
    // ButterKnife's debouncing listener ignores repeat clicks that land before its reset runs on
    // the main thread, which guards against double submissions from fast taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_prepay, "method 'onClick'");
    view2131231678 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_wxpay, "method 'onClick'");
    view2131231689 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_alipay, "method 'onClick'");
    view2131231642 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_yeepay, "method 'onClick'");
    view2131231691 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_arrivalpay, "method 'onClick'");
    view2131231644 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_useBalance, "method 'onClick'");
    view2131231402 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The pay button goes through the same onClick as the option rows, so the activity must tell
    // them apart by the clicked view's id.
    view = Utils.findRequiredView(source, R.id.tv_pay, "method 'onClick'");
    view2131232099 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_ccb, "method 'onClick'");
    view2131231651 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_ccbSft, "method 'onClick'");
    view2131231652 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_cup, "method 'onClick'");
    view2131231657 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    // A second call throws instead of silently passing, because target was nulled by the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Clearing the listener releases the anonymous listener, which holds the activity; nulling the
    // field then releases the view.
    view2131231645.setOnClickListener(null);
    view2131231645 = null;
    view2131231678.setOnClickListener(null);
    view2131231678 = null;
    view2131231689.setOnClickListener(null);
    view2131231689 = null;
    view2131231642.setOnClickListener(null);
    view2131231642 = null;
    view2131231691.setOnClickListener(null);
    view2131231691 = null;
    view2131231644.setOnClickListener(null);
    view2131231644 = null;
    view2131231402.setOnClickListener(null);
    view2131231402 = null;
    view2131232099.setOnClickListener(null);
    view2131232099 = null;
    view2131231651.setOnClickListener(null);
    view2131231651 = null;
    view2131231652.setOnClickListener(null);
    view2131231652 = null;
    view2131231657.setOnClickListener(null);
    view2131231657 = null;
  }
}
