/*
 * Callbacks for a view showing suppliers: loading state, a supplier list, an empty result and tab
 * data.
 */
package com.bradavia.bbl.ui.fragment.rection;

import com.bradavia.bbl.bean.Supplier;

import java.util.List;

public interface IRectionNewView {

    void showLoading();

    void hideLoading();

    void setSupplierList(List<Supplier> supplierList);

    void noFind();

    void setTabData();
}
