/*
 * Login screen contract, adding one completion callback to LoadingView.
 */
package app.login

import app.base.LoadingView

interface LoginView: LoadingView {
    //登录或获取配置信息结束后回调，success表示是否成功
    fun onSettingsLoaded(success: Boolean)
}
