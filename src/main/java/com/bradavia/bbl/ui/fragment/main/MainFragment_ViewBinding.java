/*
 * Attaches click handling to MainFragment's layout. The constructor looks up 24 view ids in
 * source, keeps each view it finds, and sends that view's clicks through a debouncing listener to
 * target.onClick. unbind reverses this by clearing every listener and reference. unbind may run
 * only once per instance, because the first call leaves target null and any later call throws.
 */
package com.bradavia.bbl.ui.fragment.main;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.bradavia.bbl.R;

public class MainFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind runs; unbind relies on a null value here to detect
   * that the bindings were already cleared.
   */
  private MainFragment target;

  /**
   * Each of these fields keeps the view found under the id of the same name, so unbind can detach
   * its listener later; a field stays null when source has no such view.
   */
  private View rl_message;
  private View tv_callPhone;
  private View tv_allOrder;
  private View fl_dfk;
  private View fl_dsh;
  private View fl_ywc;
  private View fl_yqx;
  private View fl_yth;
  private View tv_balance;
  private View ll_coupon;
  private View ll_exchange;
  private View ll_integral;
  private View tv_collect;
  private View ll_display;
  private View ll_changePas;
  private View ll_advice;
  private View ll_exitLogin;
  private View ll_serviceTel;
  private View tv_invoice;
  private View iv_mainShop;
  private View fl_zt;
  private View fl_dh;
  private View fl_th;
  private View tv_batch;

  /**
   * Looks up the ids in the same order the fields are declared, then stores each view that is
   * present and gives it a listener; every listener captures target and calls it directly on each
   * click.
   */
  public MainFragment_ViewBinding(final MainFragment target, View source) {
    this.target = target;

    // A single local is reused for every lookup; each block finishes with it before the next
    // findViewById overwrites it.
    View view;
    view = source.findViewById(R.id.rl_message);
    // A missing id is tolerated: no field is set and no listener is attached, so the layout may
    // leave out any of these views without failing here.
    if (view != null) {
      this.rl_message = view;
      // ButterKnife's debouncing wrapper suppresses a click that arrives while a previous
      // debounced click is still being handled, so a fast double tap reaches onClick only once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // All 24 views share target.onClick, which receives the clicked view in p0 and must tell
          // the views apart itself.
          target.onClick(p0);
        }
      });
    }
    // The remaining blocks repeat the same pattern for one id each. Adding a clickable view means
    // adding a field, a block here and a matching block in unbind.
    view = source.findViewById(R.id.tv_callPhone);
    if (view != null) {
      this.tv_callPhone = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.tv_allOrder);
    if (view != null) {
      this.tv_allOrder = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.fl_dfk);
    if (view != null) {
      this.fl_dfk = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.fl_dsh);
    if (view != null) {
      this.fl_dsh = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.fl_ywc);
    if (view != null) {
      this.fl_ywc = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.fl_yqx);
    if (view != null) {
      this.fl_yqx = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.fl_yth);
    if (view != null) {
      this.fl_yth = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.tv_balance);
    if (view != null) {
      this.tv_balance = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.ll_coupon);
    if (view != null) {
      this.ll_coupon = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.ll_exchange);
    if (view != null) {
      this.ll_exchange = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.ll_integral);
    if (view != null) {
      this.ll_integral = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.tv_collect);
    if (view != null) {
      this.tv_collect = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.ll_display);
    if (view != null) {
      this.ll_display = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.ll_changePas);
    if (view != null) {
      this.ll_changePas = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.ll_advice);
    if (view != null) {
      this.ll_advice = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.ll_exitLogin);
    if (view != null) {
      this.ll_exitLogin = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.ll_serviceTel);
    if (view != null) {
      this.ll_serviceTel = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.tv_invoice);
    if (view != null) {
      this.tv_invoice = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.iv_mainShop);
    if (view != null) {
      this.iv_mainShop = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.fl_zt);
    if (view != null) {
      this.fl_zt = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.fl_dh);
    if (view != null) {
      this.fl_dh = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.fl_th);
    if (view != null) {
      this.fl_th = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.tv_batch);
    if (view != null) {
      this.tv_batch = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
  }

  /**
   * Detaches everything the constructor attached. Clearing the listeners drops the anonymous
   * listener objects, each of which holds target, so the views no longer keep the fragment
   * reachable.
   */
  @Override
  public void unbind() {
    MainFragment target = this.target;
    // The first call leaves target null, so a second call fails here with IllegalStateException
    // instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the views marks this binding as spent before any listener is touched.
    this.target = null;

    // Each view is checked for null because the constructor leaves a field unset when its id was
    // absent. Setting the listener to null releases the captured target, and nulling the field
    // lets the view itself be released.
    if (rl_message != null) {
      rl_message.setOnClickListener(null);
      rl_message = null;
    }
    if (tv_callPhone != null) {
      tv_callPhone.setOnClickListener(null);
      tv_callPhone = null;
    }
    if (tv_allOrder != null) {
      tv_allOrder.setOnClickListener(null);
      tv_allOrder = null;
    }
    if (fl_dfk != null) {
      fl_dfk.setOnClickListener(null);
      fl_dfk = null;
    }
    if (fl_dsh != null) {
      fl_dsh.setOnClickListener(null);
      fl_dsh = null;
    }
    if (fl_ywc != null) {
      fl_ywc.setOnClickListener(null);
      fl_ywc = null;
    }
    if (fl_yqx != null) {
      fl_yqx.setOnClickListener(null);
      fl_yqx = null;
    }
    if (fl_yth != null) {
      fl_yth.setOnClickListener(null);
      fl_yth = null;
    }
    if (tv_balance != null) {
      tv_balance.setOnClickListener(null);
      tv_balance = null;
    }
    if (ll_coupon != null) {
      ll_coupon.setOnClickListener(null);
      ll_coupon = null;
    }
    if (ll_exchange != null) {
      ll_exchange.setOnClickListener(null);
      ll_exchange = null;
    }
    if (ll_integral != null) {
      ll_integral.setOnClickListener(null);
      ll_integral = null;
    }
    if (tv_collect != null) {
      tv_collect.setOnClickListener(null);
      tv_collect = null;
    }
    if (ll_display != null) {
      ll_display.setOnClickListener(null);
      ll_display = null;
    }
    if (ll_changePas != null) {
      ll_changePas.setOnClickListener(null);
      ll_changePas = null;
    }
    if (ll_advice != null) {
      ll_advice.setOnClickListener(null);
      ll_advice = null;
    }
    if (ll_exitLogin != null) {
      ll_exitLogin.setOnClickListener(null);
      ll_exitLogin = null;
    }
    if (ll_serviceTel != null) {
      ll_serviceTel.setOnClickListener(null);
      ll_serviceTel = null;
    }
    if (tv_invoice != null) {
      tv_invoice.setOnClickListener(null);
      tv_invoice = null;
    }
    if (iv_mainShop != null) {
      iv_mainShop.setOnClickListener(null);
      iv_mainShop = null;
    }
    if (fl_zt != null) {
      fl_zt.setOnClickListener(null);
      fl_zt = null;
    }
    if (fl_dh != null) {
      fl_dh.setOnClickListener(null);
      fl_dh = null;
    }
    if (fl_th != null) {
      fl_th.setOnClickListener(null);
      fl_th = null;
    }
    // This is the last view in constructor order; after this block every field, including target,
    // is null.
    if (tv_batch != null) {
      tv_batch.setOnClickListener(null);
      tv_batch = null;
    }
  }
}
