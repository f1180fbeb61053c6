/*
 * Wires eleven payment-screen views, looked up by resource id under a root view, to the activity's
 * single onClick handler, and detaches them again on unbind. Every lookup is required, so
 * construction fails if the layout is not in place or lacks any of these ids. Each view is stored
 * in a field only so that unbind can later remove its listener, and a second unbind on the same
 * object is refused.
 */
package com.bradavia.bbl.ui.againpay;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bradavia.bbl.R;

public class AgainPayActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; unbind sets it to null and uses that to detect a second call.
   */
  private AgainPayActivity target;

  /**
   * Each of these fields holds one clicked view from construction until unbind, named after its
   * numeric resource id.
   */
  private View view2131231634;

  private View view2131231665;

  private View view2131231675;

  private View view2131231631;

  private View view2131231677;

  private View view2131231633;

  private View view2131231388;

  private View view2131232069;

  private View view2131231639;

  private View view2131231640;

  private View view2131231645;

  public AgainPayActivity_ViewBinding(AgainPayActivity target) {
    // Uses the window's decor view as the lookup root, so the whole activity view tree is
    // searched.
    this(target, target.getWindow().getDecorView());
  }

  public AgainPayActivity_ViewBinding(final AgainPayActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an IllegalStateException carrying this description when the id is
    // not found, so a layout missing any of these views fails here rather than on the first click.
    view = Utils.findRequiredView(source, R.id.rl_balancePay, "method 'onClick'");
    view2131231634 = view;
    // The debouncing listener drops a click that arrives while an earlier click from any such
    // listener is still waiting for its re-enable to run on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // All eleven listeners call the same onClick, so the activity must tell the views apart by the
    // id of the view passed in.
    view = Utils.findRequiredView(source, R.id.rl_prepay, "method 'onClick'");
    view2131231665 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_wxpay, "method 'onClick'");
    view2131231675 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_alipay, "method 'onClick'");
    view2131231631 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_yeepay, "method 'onClick'");
    view2131231677 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_arrivalpay, "method 'onClick'");
    view2131231633 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_useBalance, "method 'onClick'");
    view2131231388 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_pay, "method 'onClick'");
    view2131232069 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_ccb, "method 'onClick'");
    view2131231639 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_ccbSft, "method 'onClick'");
    view2131231640 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_cup, "method 'onClick'");
    view2131231645 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind on the same object is rejected instead of dereferencing the already cleared
    // view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing each listener releases the anonymous listener, which captures the activity, so the
    // views no longer keep the activity reachable.
    view2131231634.setOnClickListener(null);
    view2131231634 = null;
    view2131231665.setOnClickListener(null);
    view2131231665 = null;
    view2131231675.setOnClickListener(null);
    view2131231675 = null;
    view2131231631.setOnClickListener(null);
    view2131231631 = null;
    view2131231677.setOnClickListener(null);
    view2131231677 = null;
    view2131231633.setOnClickListener(null);
    view2131231633 = null;
    view2131231388.setOnClickListener(null);
    view2131231388 = null;
    view2131232069.setOnClickListener(null);
    view2131232069 = null;
    view2131231639.setOnClickListener(null);
    view2131231639 = null;
    view2131231640.setOnClickListener(null);
    view2131231640 = null;
    view2131231645.setOnClickListener(null);
    view2131231645 = null;
  }
}
