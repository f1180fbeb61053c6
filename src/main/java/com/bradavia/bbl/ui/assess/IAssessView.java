package com.bradavia.bbl.ui.assess;

import com.bradavia.bbl.bean.AssessBean;

/**
 * The evaluation screen as its presenter drives it.
 */
public interface IAssessView {
    void setData(AssessBean data);

    void getDataFail();

    void evaluationSuccess(String message);

    void showLoading();

    void hideLoading();
}
