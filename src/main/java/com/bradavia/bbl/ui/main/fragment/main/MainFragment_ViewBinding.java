/*
 * Wires the clickable views of a fragment's layout to the fragment's single onClick handler and
 * later detaches them again. The constructor searches the given root view for each of 27 ids;
 * every view found is kept in its own field and gets a debouncing click listener that forwards the
 * clicked view to target.onClick. unbind undoes this by clearing the target, removing each stored
 * view's listener and dropping the field. The intended order is one construction with an inflated
 * layout, then a single unbind call; a second unbind throws IllegalStateException.
 */
package com.bradavia.bbl.ui.main.fragment.main;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.bradavia.bbl.R;

/**
 * Implements ButterKnife's Unbinder so the owning fragment can hold this object and release all
 * click wiring with one unbind call when its view goes away.
 */
public class MainFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses a null value here to detect that the
   * bindings were already cleared.
   */
  private MainFragment target;

  /**
   * Each View field below holds the matching layout view only if the lookup found it, and stays
   * null when the id is absent from the inflated layout, so every later use must null-check it.
   */
  private View rlMessage;

  private View tvCallPhone;

  private View tvAllOrder;

  private View flDfk;

  private View flDsh;

  private View flYwc;

  private View flYqx;

  private View tvBox;

  private View flYth;

  private View tvBalance;

  private View llCoupon;

  private View llExchange;

  private View llIntegral;

  private View tvCollect;

  private View llDisplay;

  private View llChangePas;

  private View llAdvice;

  private View llExitLogin;

  private View llServiceTel;

  private View tvInvoice;

  private View ivMainShop;

  private View flZt;

  private View flDh;

  private View flTh;

  private View tvBatch;

  private View ivScanBuy;

  private View tvStartDate;

  private View tvEndDate;

  /**
   * The view argument is the root searched with findViewById, which checks the view itself and its
   * descendants; target is final because every anonymous listener below captures this parameter
   * rather than the field.
   */
  public MainFragment_ViewBinding(final MainFragment target, View view) {
    this.target = target;

    // Reused for each lookup; it is overwritten by the next findViewById, so the field assignment
    // must happen before moving on.
    View found;
    found = view.findViewById(R.id.rl_message);
    // A missing id is skipped silently rather than failing, which lets the same binding serve
    // layouts that contain only some of these views; such a view gets no listener and unbind later
    // skips it.
    if (found != null) {
      rlMessage = found;
      // ButterKnife's DebouncingOnClickListener drops a click when another debounced click was
      // handled just before and the posted re-enable has not yet run on the main thread, so rapid
      // double taps on these views reach onClick once.
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Every view shares this one handler and passes itself as p0, so the fragment must tell
          // the views apart, typically by p0.getId(); adding a view here without handling its id
          // in onClick makes its clicks do nothing visible.
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.tv_callPhone);
    if (found != null) {
      tvCallPhone = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.tv_allOrder);
    if (found != null) {
      tvAllOrder = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.fl_dfk);
    if (found != null) {
      flDfk = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.fl_dsh);
    if (found != null) {
      flDsh = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.fl_ywc);
    if (found != null) {
      flYwc = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.fl_yqx);
    if (found != null) {
      flYqx = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.tv_box);
    if (found != null) {
      tvBox = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.fl_yth);
    if (found != null) {
      flYth = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.tv_balance);
    if (found != null) {
      tvBalance = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    // Same find, store and listen pattern as above; keeping the field assignment inside the null
    // check is what lets unbind tell bound views from absent ones.
    found = view.findViewById(R.id.ll_coupon);
    if (found != null) {
      llCoupon = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.ll_exchange);
    if (found != null) {
      llExchange = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.ll_integral);
    if (found != null) {
      llIntegral = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.tv_collect);
    if (found != null) {
      tvCollect = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.ll_display);
    if (found != null) {
      llDisplay = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.ll_changePas);
    if (found != null) {
      llChangePas = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.ll_advice);
    if (found != null) {
      llAdvice = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    // Like every other listener, this one holds the fragment through the captured target parameter
    // until unbind removes it from the view.
    found = view.findViewById(R.id.ll_exitLogin);
    if (found != null) {
      llExitLogin = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.ll_serviceTel);
    if (found != null) {
      llServiceTel = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.tv_invoice);
    if (found != null) {
      tvInvoice = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.iv_mainShop);
    if (found != null) {
      ivMainShop = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.fl_zt);
    if (found != null) {
      flZt = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.fl_dh);
    if (found != null) {
      flDh = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.fl_th);
    if (found != null) {
      flTh = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.tv_batch);
    if (found != null) {
      tvBatch = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    found = view.findViewById(R.id.iv_scanBuy);
    if (found != null) {
      ivScanBuy = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    // The two date views are bound exactly like the rest; any difference in behaviour between them
    // has to come from onClick.
    found = view.findViewById(R.id.tv_startDate);
    if (found != null) {
      tvStartDate = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
    // Last lookup; when the constructor returns, each of the 27 ids present in the layout has
    // exactly one listener, and each absent one has a null field.
    found = view.findViewById(R.id.tv_endDate);
    if (found != null) {
      tvEndDate = found;
      found.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
  }

  /**
   * Must be called at most once, after the view tree is no longer needed; it leaves the views
   * themselves alone and only removes the wiring this class added.
   */
  @Override
  public void unbind() {
    // Read into a local so the null check and the clearing below act on one value.
    MainFragment target = this.target;
    // Guards against a double unbind, for example calling it from both onDestroyView and a later
    // cleanup path; the second call fails loudly instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the listeners are removed so that even if removal failed part way, another
    // unbind would still be rejected.
    this.target = null;

    // Setting the listener to null matters because the anonymous listener keeps the fragment
    // reachable through its captured target even after the field above is cleared; nulling the
    // field then releases the view itself.
    if (rlMessage != null) {
      rlMessage.setOnClickListener(null);
      rlMessage = null;
    }
    // Each block repeats the same two steps, and the null check skips views the constructor never
    // found.
    if (tvCallPhone != null) {
      tvCallPhone.setOnClickListener(null);
      tvCallPhone = null;
    }
    if (tvAllOrder != null) {
      tvAllOrder.setOnClickListener(null);
      tvAllOrder = null;
    }
    if (flDfk != null) {
      flDfk.setOnClickListener(null);
      flDfk = null;
    }
    if (flDsh != null) {
      flDsh.setOnClickListener(null);
      flDsh = null;
    }
    if (flYwc != null) {
      flYwc.setOnClickListener(null);
      flYwc = null;
    }
    if (flYqx != null) {
      flYqx.setOnClickListener(null);
      flYqx = null;
    }
    if (tvBox != null) {
      tvBox.setOnClickListener(null);
      tvBox = null;
    }
    if (flYth != null) {
      flYth.setOnClickListener(null);
      flYth = null;
    }
    if (tvBalance != null) {
      tvBalance.setOnClickListener(null);
      tvBalance = null;
    }
    if (llCoupon != null) {
      llCoupon.setOnClickListener(null);
      llCoupon = null;
    }
    if (llExchange != null) {
      llExchange.setOnClickListener(null);
      llExchange = null;
    }
    if (llIntegral != null) {
      llIntegral.setOnClickListener(null);
      llIntegral = null;
    }
    if (tvCollect != null) {
      tvCollect.setOnClickListener(null);
      tvCollect = null;
    }
    if (llDisplay != null) {
      llDisplay.setOnClickListener(null);
      llDisplay = null;
    }
    if (llChangePas != null) {
      llChangePas.setOnClickListener(null);
      llChangePas = null;
    }
    if (llAdvice != null) {
      llAdvice.setOnClickListener(null);
      llAdvice = null;
    }
    if (llExitLogin != null) {
      llExitLogin.setOnClickListener(null);
      llExitLogin = null;
    }
    if (llServiceTel != null) {
      llServiceTel.setOnClickListener(null);
      llServiceTel = null;
    }
    if (tvInvoice != null) {
      tvInvoice.setOnClickListener(null);
      tvInvoice = null;
    }
    if (ivMainShop != null) {
      ivMainShop.setOnClickListener(null);
      ivMainShop = null;
    }
    if (flZt != null) {
      flZt.setOnClickListener(null);
      flZt = null;
    }
    if (flDh != null) {
      flDh.setOnClickListener(null);
      flDh = null;
    }
    if (flTh != null) {
      flTh.setOnClickListener(null);
      flTh = null;
    }
    if (tvBatch != null) {
      tvBatch.setOnClickListener(null);
      tvBatch = null;
    }
    if (ivScanBuy != null) {
      ivScanBuy.setOnClickListener(null);
      ivScanBuy = null;
    }
    if (tvStartDate != null) {
      tvStartDate.setOnClickListener(null);
      tvStartDate = null;
    }
    // Last block; after it returns this object holds no reference to the fragment or any of its
    // views.
    if (tvEndDate != null) {
      tvEndDate.setOnClickListener(null);
      tvEndDate = null;
    }
  }
}
