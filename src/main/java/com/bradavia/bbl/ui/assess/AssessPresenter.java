/*
 * Fetches the data for evaluating one order's courier and saves the evaluation, reporting each
 * result to the attached IAssessView. Both calls start from the common request parameters, add the
 * sheet number and courier, and go through ApiClient.request with the activity. The load shows a
 * loading indicator that every outcome hides; the save shows none and toasts its failures.
 */
package com.bradavia.bbl.ui.assess;

import com.bradavia.bbl.api.BaseBean;
import com.bradavia.bbl.bean.AssessBean;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import java.util.Map;

import app.base.BasePresenter;
import app.net.ApiClient;
import app.net.ApiObserver;
import app.net.SupplierUrls;
import toast.ToastUtil;

/**
 * Loads the evaluation page of a delivered order and saves the branch's evaluation of its courier.
 */
public class AssessPresenter extends BasePresenter<IAssessView> {
    private final RxAppCompatActivity activity;

    public AssessPresenter(RxAppCompatActivity activity) {
        this.activity = activity;
    }

    public void getToEvaluateInformation(String sheetNo, String routeSendMan) {
        Map<String, String> params = SupplierUrls.INSTANCE.getCommonParams();
        params.put("sheetNo", sheetNo);
        params.put("routeSendMan", routeSendMan);
        getAttachedView().showLoading();
        ApiClient.request(activity, SupplierUrls.INSTANCE.getToEvaluateInformationUrl(), params, new ApiObserver() {
            @Override
            public void onSucceed(BaseBean response) {
                getAttachedView().hideLoading();
                // The response data is serialised back to JSON and parsed into AssessBean, so the
                // view gets a typed bean whatever form the data came in.
                getAttachedView().setData(ApiClient.RequestHelper.getGson().fromJson(ApiClient.RequestHelper.getGson().toJson(response.getData()), AssessBean.class));
            }

            @Override
            public void onFailed(int code, String msg) {
                getAttachedView().hideLoading();
                getAttachedView().getDataFail();
            }

            @Override
            public void onBizError(BaseBean response) {
                getAttachedView().hideLoading();
                // A business error ends the same way as a network failure, so the view has one
                // failure path.
                getAttachedView().getDataFail();
            }
        });
    }

    public void saveEvaluation(String sheetNo, String describe, String text, float rating, String routeSendMan) {
        Map<String, String> params = SupplierUrls.INSTANCE.getCommonParams();
        params.put("sheetNo", sheetNo);
        params.put("evaluationDescribe", describe);
        params.put("evaluationText", text);
        // The rating is cut to a whole number before sending: 4.5 becomes "4" and 0.9 becomes "0".
        params.put("evaluationScore", String.valueOf((int) rating));
        params.put("routeSendMan", routeSendMan);
        ApiClient.request(activity, SupplierUrls.INSTANCE.saveEvaluationUrl(), params, new ApiObserver() {
            @Override
            public void onSucceed(BaseBean response) {
                // Only success reaches the view, carrying the server's message; failures stay as
                // toasts.
                getAttachedView().evaluationSuccess(response.getMsg());
            }

            @Override
            public void onFailed(int code, String msg) {
                ToastUtil.showToast(msg);
            }

            @Override
            public void onBizError(BaseBean response) {
                ToastUtil.showToast(response.getMsg());
            }
        });
    }
}
