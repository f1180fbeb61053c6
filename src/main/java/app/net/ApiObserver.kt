/*
 * Turns each ApiClient reply into one callback. A lapsed login is consumed by
 * ApiClient.checkLoginExpired, a successful BaseBean goes to onSucceed and any other to
 * onBizError. A transport or parsing failure becomes a numeric code and message for onFailed.
 */
package app.net

import android.text.TextUtils
import app.common.Logger
import com.google.gson.JsonParseException
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.bradavia.bbl.api.BaseBean
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import org.json.JSONException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.text.ParseException

abstract class ApiObserver : Observer<BaseBean> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(baseBean: BaseBean) {
        // 登录已失效
        if (ApiClient.instance.checkLoginExpired(baseBean)) return
        if (baseBean.succeed()) {
            onSucceed(baseBean)
        } else {
            onBizError(baseBean)
        }
    }

    /**
     * The first matching branch wins. SocketTimeoutException is an InterruptedIOException, so it
     * gets timeout code 4, and any unlisted type gets 5.
     */
    override fun onError(e: Throwable) {
        if (!TextUtils.isEmpty(e.message)) {
            Logger.error("Retrofit", e.message!!)
        }
        when (e) {
            is HttpException -> onFailed(httpErrorCode, "请求失败")
            is ConnectException, is UnknownHostException -> onFailed(connectErrorCode, "连接失败")
            is InterruptedIOException -> onFailed(timeoutErrorCode, "连接超时")
            is JsonParseException, is JSONException, is ParseException -> onFailed(parseErrorCode, "解析失败")
            else -> onFailed(unknownErrorCode, "未知错误")
        }
    }

    override fun onComplete() {}
    abstract fun onSucceed(response: BaseBean)
    abstract fun onFailed(code: Int, msg: String)
    abstract fun onBizError(response: BaseBean)

    /**
     * Fixed codes that onError hands to onFailed: 1 parse, 2 HTTP, 3 connect, 4 timeout, 5
     * unknown.
     */
    val parseErrorCode: Int
        get() = 1
    val httpErrorCode: Int
        get() = 2
    val connectErrorCode: Int
        get() = 3
    val timeoutErrorCode: Int
        get() = 4
    val unknownErrorCode: Int
        get() = 5
}
