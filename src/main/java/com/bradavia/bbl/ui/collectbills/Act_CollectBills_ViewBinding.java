/*
 * Binds Act_CollectBills' three view fields by id, either from the activity's decor view or from a
 * given source view, and clears them on unbind. ButterKnife's findRequiredViewAsType throws when a
 * view is missing or has the wrong type, so the layout must contain all three ids.
 */
package com.bradavia.bbl.ui.collectbills;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bradavia.bbl.R;

public class Act_CollectBills_ViewBinding implements Unbinder {
  private Act_CollectBills target;

  public Act_CollectBills_ViewBinding(Act_CollectBills target) {
    // Uses the window's decor view as the root for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  public Act_CollectBills_ViewBinding(Act_CollectBills target, View source) {
    this.target = target;

    target.tvPromotionText = Utils.findRequiredViewAsType(source, R.id.tv_promotionText, "field 'tvPromotionText'", TextView.class);
    target.rcyCollectBills = Utils.findRequiredViewAsType(source, R.id.rcy_collectBills, "field 'rcyCollectBills'", RecyclerView.class);
    target.swipeRefreshCollectBills = Utils.findRequiredViewAsType(source, R.id.swipeRefresh_collectBills, "field 'swipeRefreshCollectBills'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    Act_CollectBills target = this.target;
    // A second unbind throws, because the target reference is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPromotionText = null;
    target.rcyCollectBills = null;
    target.swipeRefreshCollectBills = null;
  }
}
