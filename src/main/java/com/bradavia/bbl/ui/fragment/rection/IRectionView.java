/*
 * Callbacks RectionFragment implements so RectionPresenter can drive loading, the supplier list,
 * the empty result and category tabs.
 */
package com.bradavia.bbl.ui.fragment.rection;

import com.bradavia.bbl.bean.Supplier;

import java.util.List;

public interface IRectionView {

    void showLoading();

    void hideLoading();

    void setSupplierAdapter(List<Supplier> supplierList);

    void noFind();

    void setClsAdapter();
}
