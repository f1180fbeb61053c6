/*
 * Attaches the rating screen's thirteen view fields by resource id and forwards clicks on the call
 * icon, the text box and the confirm button to onViewClicked. Every lookup is required, so
 * construction fails if the layout lacks any of these ids or holds a view of another type there.
 * unbind nulls every field and removes the three listeners, and a second unbind is rejected.
 */
package com.bradavia.bbl.ui.assess;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zhy.view.flowlayout.TagFlowLayout;
import com.bradavia.bbl.R;

public class Act_Assess_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as already released.
   */
  private Act_Assess target;

  /**
   * The three clickable views, kept only so unbind can remove their listeners.
   */
  private View view2131231117;

  private View view2131230936;

  private View view2131232169;

  public Act_Assess_ViewBinding(Act_Assess target) {
    this(target, target.getWindow().getDecorView());
  }

  public Act_Assess_ViewBinding(final Act_Assess target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an IllegalStateException naming the field when the id is
    // missing or the view is of another class.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvAssessCount = Utils.findRequiredViewAsType(source, R.id.tv_assessCount, "field 'tvAssessCount'", TextView.class);
    target.llAssessMsg = Utils.findRequiredViewAsType(source, R.id.ll_assessMsg, "field 'llAssessMsg'", LinearLayout.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'tvType'", TextView.class);
    target.tvAssessLevel = Utils.findRequiredViewAsType(source, R.id.tv_assessLevel, "field 'tvAssessLevel'", TextView.class);
    // Clickable views are looked up once as a plain View, cast for the field, and kept uncast for
    // the listener and for unbind.
    view = Utils.findRequiredView(source, R.id.iv_call, "field 'ivCall' and method 'onViewClicked'");
    target.ivCall = Utils.castView(view, R.id.iv_call, "field 'ivCall'", ImageView.class);
    view2131231117 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvAssessText = Utils.findRequiredViewAsType(source, R.id.tv_assessText, "field 'tvAssessText'", TextView.class);
    target.ratingBarAssess = Utils.findRequiredViewAsType(source, R.id.ratingBar_assess, "field 'ratingBarAssess'", RatingBar.class);
    view = Utils.findRequiredView(source, R.id.edittext_assess, "field 'edittextAssess' and method 'onViewClicked'");
    target.edittextAssess = Utils.castView(view, R.id.edittext_assess, "field 'edittextAssess'", EditText.class);
    view2131230936 = view;
    // The text box is also a click target; onViewClicked scrolls the page for it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sure, "field 'tvSure' and method 'onViewClicked'");
    target.tvSure = Utils.castView(view, R.id.tv_sure, "field 'tvSure'", TextView.class);
    view2131232169 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.flowLayout = Utils.findRequiredViewAsType(source, R.id.flowLayout_assess, "field 'flowLayout'", TagFlowLayout.class);
    target.iv_assessLevel = Utils.findRequiredViewAsType(source, R.id.iv_assessLevel, "field 'iv_assessLevel'", ImageView.class);
    target.sv_content = Utils.findRequiredViewAsType(source, R.id.sv_content, "field 'sv_content'", ScrollView.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the fields can still be cleared after this.target is set to null.
    Act_Assess target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments, Act_Assess code that touches a view field would hit a null
    // reference.
    target.tvName = null;
    target.tvAssessCount = null;
    target.llAssessMsg = null;
    target.tvType = null;
    target.tvAssessLevel = null;
    target.ivCall = null;
    target.tvAssessText = null;
    target.ratingBarAssess = null;
    target.edittextAssess = null;
    target.tvSure = null;
    target.flowLayout = null;
    target.iv_assessLevel = null;
    target.sv_content = null;

    // Detaching the listeners releases the anonymous listeners, which capture the activity.
    view2131231117.setOnClickListener(null);
    view2131231117 = null;
    view2131230936.setOnClickListener(null);
    view2131230936 = null;
    view2131232169.setOnClickListener(null);
    view2131232169 = null;
  }
}
