/*
 * Reports the coupon request's outcome as a toast: failures as an error, business errors with the
 * server message, and success with a fixed text.
 */
package com.bradavia.bbl.dialog

import app.net.ApiObserver
import com.bradavia.bbl.api.BaseBean
import toast.ToastUtil

class HomePopupCallback:ApiObserver() {
    override fun onFailed(errorCode: Int, errorMeg: String) {
        ToastUtil.showError(errorMeg)
    }

    override fun onBizError(baseBean: BaseBean) {
        ToastUtil.showMessage(baseBean.msg)
    }

    override fun onSucceed(baseBean: BaseBean) {
        ToastUtil.showSuccess("领取成功")
    }

}
