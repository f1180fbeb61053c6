/*
 * Sends the app's HTTP calls through a lazily built Retrofit service and delivers each BaseBean
 * reply, on the main thread, to an ApiObserver bound to an activity's or fragment's lifecycle.
 * Every request entry point (request, post, get, onPost, upload and the rest) ends in subscribe or
 * subscribeFragment, which differ only in whose lifecycle they bind. An instance also handles
 * expired logins. ApiObserver calls checkLoginExpired before dispatching. The dialog that
 * checkLoginExpired raises is given this instance as its DismissCallback, and onDismiss with code
 * 1 clears the activities and opens LoginAct.
 */
package app.net

import android.content.Intent
import app.common.AppManager
import app.common.SharedPrefs
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import com.google.gson.Gson
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import toast.ToastUtil
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import app.base.BaseFragment
import app.net.ApiClient2 as RetrofitClient
import java.io.File

class ApiClient : DismissCallback {
    /**
     * Returns true when the reply says the login has lapsed. Before returning, it tells the user
     * through a ConfirmDialog on the current activity. If there is no current activity, or
     * building the dialog throws, it shows a toast with the same message instead. The 1 passed to
     * showDownRight is the code onDismiss acts on. ApiObserver.onNext stops on true, so neither
     * onSucceed nor onBizError runs for that reply.
     */
    fun checkLoginExpired(baseBean: BaseBean): Boolean {
        if (baseBean.loginOut()) {
            if (AppManager.getInstance().getCurrentActivity() != null) {
                try {
                    val currentActivity = AppManager.getInstance().getCurrentActivity()!!
                    val confirmDialog = ConfirmDialog(currentActivity, this)
                    confirmDialog.showDownRight("登录失效，请重新登录", "确定", 1)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showToast("登录失效，请重新登录")
                }
            } else {
                ToastUtil.showToast("登录失效，请重新登录")
            }
            return true
        }
        return false
    }

    /**
     * Acts only on code 1, the one checkLoginExpired gives its dialog. It finishes every activity
     * AppManager tracks, then starts LoginAct from whatever AppManager still reports as current.
     * Nothing happens when there is no current activity.
     */
    override fun onDismiss(from: Int) {
        if (from == 1) {
            if (AppManager.getInstance().getCurrentActivity() != null) {
                AppManager.getInstance().finishAllActivities()
                val intent = Intent(
                    AppManager.getInstance().getCurrentActivity(),
                    LoginAct::class.java
                )
                AppManager.getInstance().getCurrentActivity()!!
                    .startActivity(intent)
            }
        }
    }

    /**
     * Shared objects for every caller; each cache field stays null until its getter is first read.
     */
    companion object RequestHelper {
        private var gsonCache: Gson? = null
        private var instanceCache: ApiClient? = null
        private var apiServiceCache: ApiService? = null

        /**
         * The getter is renamed on the JVM because the explicit getGson() below would otherwise
         * clash with this property's default getter signature.
         */
        @get:JvmName("gsonValue")
        val gson: Gson
            get() {
                if (gsonCache == null) {
                    gsonCache = Gson()
                }
                return gsonCache as Gson
            }

        val instance: ApiClient
            get() {
                if (instanceCache == null) {
                    instanceCache = ApiClient()
                }
                return instanceCache!!
            }

        private val apiService: ApiService
            get() {
                // The outer null check skips locking once the service exists. The inner check,
                // under the lock on ApiClient's class, stops a thread that waited for the lock
                // from building a second service.
                if (apiServiceCache == null) {
                    synchronized(ApiClient::class.java) {
                        if (apiServiceCache == null) {
                            apiServiceCache = RetrofitClient.getInstance().createService(
                                    ApiService::class.java)
                        }
                    }
                }
                return apiServiceCache!!
            }

        fun getGson(): Gson = gson

        /** post and postFragment under the names and forms their callers use. */
        @JvmStatic
        fun request(activity: RxAppCompatActivity, url: String, map: Map<String, String?>, observer: ApiObserver) =
            post(activity, url, map, observer)

        @JvmStatic
        fun request(fragment: BaseFragment, url: String, map: Map<String, String?>, observer: ApiObserver) =
            postFragment(fragment, url, map, observer)

        /** A GET from a fragment, the parameters in the query string. */
        fun get(fragment: BaseFragment, url: String, map: Map<String, String?>, observer: ApiObserver) =
            subscribeFragment(fragment, apiService.get(url + map.entries.joinToString("&", "?") {
                // Only values are URL-encoded, and a null value becomes empty. For example,
                // {a="x&y", b=null} appends "?a=x%26y&b=". The "?" prefix is added even for an
                // empty map.
                it.key + "=" + java.net.URLEncoder.encode(it.value ?: "", "UTF-8")
            }), observer)

        /** post with no parameters beyond the URL. */
        fun post(activity: RxAppCompatActivity, url: String, observer: ApiObserver) =
            post(activity, url, HashMap(), observer)

        /**
         * JvmStatic lets Java code call these as static methods of ApiClient instead of going
         * through the companion.
         */
        @JvmStatic
        fun onPost(activity: RxAppCompatActivity, url: String, map: Map<String, String?>, observer: ApiObserver) =
            post(activity, url, map, observer)

        @JvmStatic
        fun requestFromFragment(fragment: BaseFragment, url: String, map: Map<String, String?>, observer: ApiObserver) =
            postFragment(fragment, url, map, observer)

        @JvmStatic
        fun upload(activity: RxAppCompatActivity, file: File, uploadType: String, observer: ApiObserver) =
            uploadImage(activity, file, uploadType, observer)

        /**
         * As an operator get, Kotlin callers may also write ApiClient[activity, url, observer]. It
         * sends a GET with no parameters.
         */
        operator fun get(activity: RxAppCompatActivity, url: String, observer: ApiObserver) {
            subscribe(
                    activity,
                    apiService.get(url), observer
            )
        }

        fun post(
                activity: RxAppCompatActivity,
                url: String,
                map: Map<String, String?>,
                observer: ApiObserver
        ) {
            // The cast only widens the key type to what ApiService declares; generics are erased,
            // so nothing is checked at run time.
            subscribe(
                    activity,
                    apiService.postForm(url, map as Map<String?, String?>), observer
            )
        }

        fun postFragment(
                fragment: BaseFragment,
                url: String,
                map: Map<String, String?>,
                observer: ApiObserver
        ) {
            subscribeFragment(
                    fragment,
                    apiService.postForm(url, map as Map<String?, String?>), observer
            )
        }

        private fun subscribe(
                activity: RxAppCompatActivity,
                observable: Observable<BaseBean>,
                observer: ApiObserver
        ) {
            // bindToLifecycle ends the stream when the activity reaches the lifecycle event
            // matching the one it subscribed in, so no reply arrives for a screen going away. The
            // call runs off the main thread, and observeOn moves each callback to the main thread,
            // where ApiObserver shows dialogs and toasts.
            observable
                .compose(activity.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        }

        private fun subscribeFragment(
                fragment: BaseFragment,
                observable: Observable<BaseBean>,
                observer: ApiObserver
        ) {
            observable
                .compose(fragment.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer)
        }


        /**
         * Uploads one image as a multipart POST to SupplierUrls.uploadPicUrl(). The file goes in a
         * part named picFile typed image/jpg, and uploadType plus fixed platform and version texts
         * go in as plain-text parts. token, username and branchNo are read from SharedPrefs at
         * call time, so changed values apply to the next upload.
         */
        fun uploadImage(activity: RxAppCompatActivity, file: File, uploadType: String, observer: ApiObserver) {
            val image: RequestBody = file.asRequestBody("image/jpg".toMediaTypeOrNull())
            val fileName: MultipartBody.Part =
                    MultipartBody.Part.createFormData("picFile", file.name, image)
            val typeBody = uploadType.toRequestBody("text/plain".toMediaTypeOrNull())
            val mobilePlatformBody = "1".toRequestBody("text/plain".toMediaTypeOrNull())
            val platformBody = "Android".toRequestBody("text/plain".toMediaTypeOrNull())
            val versionBody = "9.1.250210".toRequestBody("text/plain".toMediaTypeOrNull())
            val tokenBody = SharedPrefs.obtainInstance().getString(
                    "token"
            ).toRequestBody("text/plain".toMediaTypeOrNull())
            val usernameBody = SharedPrefs.obtainInstance().getString(
                    "username"
            ).toRequestBody("text/plain".toMediaTypeOrNull())
            val branchNoBody = SharedPrefs.obtainInstance().getString(
                    "branchNo"
            ).toRequestBody("text/plain".toMediaTypeOrNull())

            subscribe(
                    activity,
                    apiService.uploadFile(SupplierUrls.uploadPicUrl(),
                            fileName,
                            typeBody, mobilePlatformBody, platformBody, versionBody, tokenBody, usernameBody,
                            branchNoBody),
                    observer)
        }
    }
}
