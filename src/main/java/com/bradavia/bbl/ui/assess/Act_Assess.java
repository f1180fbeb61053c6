/*
 * Shows a rating form for one order and submits the rating. initData binds the views, reads
 * sheetNo and routeSendMan from the launching intent and asks the presenter for the form data;
 * setData then fills the tag list and the distribution details. On confirm, the star rating, the
 * chosen tag texts joined by commas and the typed text go to the presenter. The screen closes when
 * the presenter reports success or a load failure.
 */
package com.bradavia.bbl.ui.assess;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.bradavia.bbl.R;
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity;
import com.bradavia.bbl.bean.AssessBean;
import com.bradavia.bbl.dialog.CallPhonePopup;
import app.common.SharedPrefs;
import butterknife.ButterKnife;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 评价
 */

public class Act_Assess extends BaseMvpActivity<IAssessView, AssessPresenter>
    implements IAssessView {

  TextView tvName;
  TextView tvAssessCount;
  LinearLayout llAssessMsg;
  TextView tvType;
  TextView tvAssessLevel;
  ImageView ivCall;
  TextView tvAssessText;
  RatingBar ratingBarAssess;
  EditText edittextAssess;
  TextView tvSure;
  TagFlowLayout flowLayout;
  ImageView iv_assessLevel;
  ScrollView sv_content;//滚动页面
  private String sheetNo;//订单号
  private String routeSendMan;
  private String[] mStarStr;

  private List<AssessBean.EvaluationTemplateBean> mEvaluationData;//评价数据源
  private AssessBean.DistributionBean mDistributionBean;

  @Override
  protected int getLayoutId() {
    return R.layout.act_assess;
  }

  @Override
  public AssessPresenter createPresenter() {
    return new AssessPresenter(this);
  }

  @Override
  protected void initData(Bundle savedInstanceState) {
    // Binding must come first, because it fills the view fields that initView and the presenter
    // callbacks use.
    ButterKnife.bind(this);
    setTitle("评价");
    // Both values come from a Bundle extra named "bundle" on the launching intent.
    sheetNo = getIntent().getBundleExtra("bundle").getString("sheetNo");
    routeSendMan = getIntent().getBundleExtra("bundle").getString("routeSendMan");
    mEvaluationData = new ArrayList<>();
    // Labels for ratings 1 to 5, indexed by rating minus one.
    mStarStr = new String[] { "很不满意", "不满意", "一般", "满意", "很满意" };
    presenter.getToEvaluateInformation(sheetNo, routeSendMan);
    initView();
  }

  private void initView() {

    ratingBarAssess.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
      @Override
      public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // 评分为0时没有对应的描述
        int index = ((int) rating) - 1;
        // The rating is truncated, so 3.5 stars gives index 2 and the label "一般", while 0.5 gives
        // index -1 and blank text.
        tvAssessText.setText(index >= 0 ? mStarStr[index] : "");
      }
    });
  }

  /**
   * Click target for the call icon, the text box and the confirm button; the binding class
   * attaches it to all three, so it dispatches on the clicked view's id.
   */
  public void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.edittext_assess:
        new Handler().postDelayed(new Runnable() {
          public void run() {
            // ScrollView clamps the offset, so scrolling to its own height moves as far down as
            // the content allows; this runs 300 ms after the tap.
            sv_content.scrollTo(0, sv_content.getHeight());
          }
        }, 300);
        break;
      case R.id.tv_sure://确认
        StringBuffer approve = new StringBuffer();
        // Ratings below one whole star, such as 0.5, count as no rating and stop the submit.
        if (((int) ratingBarAssess.getRating()) == 0) {
          ToastUtil.showToast(getResources().getString(R.string.assess_not));
          return;
        }
        String flowLayoutDes = "";
        if (null != flowLayout.getSelectedList()
            && 0 != flowLayout.getSelectedList().size()) {
          // Selected positions index into mEvaluationData: with templates A, B, C and positions 0
          // and 2 selected, the text becomes "A,C" once the trailing comma is removed.
          for (int i : flowLayout.getSelectedList()) {
            approve.append(mEvaluationData.get(i).getTemplate_describe());
            approve.append(",");
          }
          if (approve.length() > 0) {
            approve.deleteCharAt(approve.length() - 1);
          }
          flowLayoutDes = approve.toString();
        }

        if (TextUtils.isEmpty(edittextAssess.getText().toString().trim())) {
          approve.append(edittextAssess.getText().toString().trim());
        }

        // Until setData has supplied distribution data, pressing confirm does nothing.
        if (mDistributionBean == null) {
          return;
        }
        // The routeSendMan sent here comes from the loaded distribution data, not the value read
        // from the intent.
        presenter.saveEvaluation(sheetNo, flowLayoutDes,
            edittextAssess.getText().toString().trim(), ratingBarAssess.getRating(),
            mDistributionBean.getRouteSendMan());
        break;
      case R.id.iv_call:
        if (mDistributionBean != null && !TextUtils.isEmpty(mDistributionBean.getMobile())) {
          new CallPhonePopup(this).callPhone(mDistributionBean.getMobile() + "");
        } else {
          ToastUtil.showToast("该配送员没有联系方式");
        }
        break;
    }
  }

  @Override
  public void setData(AssessBean data) {
    if (data != null) {

      mEvaluationData = data.getEvaluationTemplate();//评价模板
      mDistributionBean = data.getDistribution();//配送对象

      initFlowLayout();
      setViewText();
    }
  }

  @Override
  public void getDataFail() {
    ToastUtil.showToast("获取评价页信息失败");
    finish();
  }

  @Override
  public void evaluationSuccess(String message) {
    if (!TextUtils.isEmpty(message)) {
      ToastUtil.showToast(message);
    }
    finish();
  }

  @Override
  public void showLoading() {

  }

  @Override
  public void hideLoading() {

  }

  private void setViewText() {
    // Appending "" turns each value into text, so a null value shows as the word null.
    tvName.setText(mDistributionBean.getRealname() + "");//配送员名字
    tvType.setText(mDistributionBean.getBranchName() + "");//所属网点
    tvAssessLevel.setText(mDistributionBean.getGradeName() + "");//配送员等级
    tvAssessCount.setText(mDistributionBean.getAvgAcc() + "");//配送员评分

    // The grade icon URL is an image directory on the "gradeIconHost" setting followed by the
    // icon file name from the data.
    String levelUri = SharedPrefs.Companion.getInstance().getStringOr("gradeIconHost", "http://203.0.113.6:8080")
        + "/gold/upload/images/grade/" + mDistributionBean.getGradeIcon();
    Glide.with(this).load(levelUri).into(iv_assessLevel);
  }

  private void initFlowLayout() {
    // Allows every template tag to be selected at once.
    flowLayout.setMaxSelectCount(mEvaluationData.size());//最大选择内容
    flowLayout.setAdapter(
        new TagAdapter<AssessBean.EvaluationTemplateBean>(mEvaluationData) {
          @Override
          public View getView(FlowLayout parent, int position,
              AssessBean.EvaluationTemplateBean evaluationBean) {

            // Each tag is a fresh TextView from the tv_yes layout showing the template
            // description.
            TextView tv_yes =
                (TextView) LayoutInflater.from(Act_Assess.this)
                    .inflate(R.layout.tv_yes, null);
            tv_yes.setText(evaluationBean.getTemplate_describe());
            return tv_yes;
          }

          @Override
          public void onSelected(int position, View view) {
            //更改自己的背景颜色
            ((TextView) view).setTextColor(getResources().getColor(R.color.white));
            view.setBackgroundResource(R.drawable.bt_bg_yes);
            super.onSelected(position, view);
          }

          @Override
          public void unSelected(int position, View view) {//重置默认值
            ((TextView) view).setTextColor(getResources().getColor(R.color.gray_666));
            view.setBackgroundResource(R.drawable.ed_bg_yes);
            super.unSelected(position, view);
          }
        });
  }
}
