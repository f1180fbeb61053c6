/*
 * Wraps an AMap location client in a process-wide singleton that also acts as its listener.
 * setParams must run first, because startLocation dereferences the stored activity. startLocation
 * sets the privacy flags, builds options, destroys any earlier client and starts a new one with a
 * new callback. onLocationChanged copies each successful fix into AppState, forwards every
 * non-null result to the single current callback, and stops the client in one-shot mode.
 */
package com.bradavia.bbl.utils.tools

import app.session.AppState
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class LocationUtil private constructor() : AMapLocationListener {

    companion object {
        /**
         * Synchronized lazy creation gives exactly one instance even if the first calls race.
         */
        private val instance: Lazy<LocationUtil> = lazy(LazyThreadSafetyMode.SYNCHRONIZED)
        { LocationUtil() }

        fun getInstance(): LocationUtil {
            return instance.value
        }
    }

    /**
     * 定位完成回调接口
     */
    interface LocationCallback {
        /**
         * @param location 定位结果
         */
        fun onLocation(location: AMapLocation)
    }

    /**
     * Holds only the latest client; each startLocation replaces it.
     */
    private var client: AMapLocationClient? = null
    var activity: RxAppCompatActivity? = null
    private var intervalMs: Long = 1000
    /**
     * Only one callback exists at a time, so a new startLocation stops notifying the previous
     * caller.
     */
    private var listener: LocationCallback? = null
    private var onceLocation: Boolean = true

    /**
     * 设置定位参数（需在 startLocation 之前调用）
     * @param activity 用于定位客户端的 Context（RxAppCompatActivity）
     * @param once 是否单次定位（true=单次，false=持续定位）
     * @param intervalMs 持续定位间隔（毫秒）
     * @return 返回自身以便链式调用
     */
    fun setParams(
        activity: RxAppCompatActivity,
        once: Boolean = true,
        intervalMs: Long = 1000
    ): LocationUtil {
        this.activity = activity
        this.onceLocation = once
        this.intervalMs = intervalMs
        return this
    }

    /**
     * 启动定位，定位完成后通过回调返回结果
     * 说明：若为单次定位，定位完成会自动停止；持续定位请在外部调用 stopLocation()
     * @param callback 定位完成后回调
     * @return AMapLocationClient 对象（外部可用于 stop/destroy）
     */
    fun startLocation(callback: LocationCallback): AMapLocationClient {

        // 设置隐私合规声明，需在 new AMapLocationClient() 之前调用
        AMapLocationClient.updatePrivacyShow(activity, true, true)
        // Both privacy calls run before the client is constructed below, on every start.
        AMapLocationClient.updatePrivacyAgree(activity, true)

        this.listener = callback

        // 初始化 option
        val option = AMapLocationClientOption()
        option.isOnceLocation = onceLocation
        option.isNeedAddress = true
        option.interval = intervalMs
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy

        // 停止旧的 client
        if (client != null) {
            // The old client is stopped and destroyed first, so two clients never report to this
            // listener together.
            client!!.stopLocation()
            client!!.onDestroy()
        }

        // Throws if setParams was never called. Only the application context goes to the client.
        client = AMapLocationClient(activity!!.applicationContext)
        client!!.setLocationListener(this)
        client!!.locationOption = option
        client!!.startLocation()
        // Returns the same client this instance keeps, so an outside stop affects later callbacks
        // too.
        return client as AMapLocationClient
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // Shared app state keeps the last successful fix.
        if (location != null && location.errorCode == 0) {
            AppState.latitude = location.latitude
            AppState.longitude = location.longitude
            AppState.location = location
        }
        // Failed results are also delivered, so callbacks must check errorCode themselves.
        if (listener != null && location != null) {
            listener!!.onLocation(location)
        }

        // 单次定位完成后自动停止
        if (onceLocation) {
            // The client is only stopped here; it is destroyed at the next startLocation.
            if (client != null) {
                client!!.stopLocation()
            }
        }
    }
}
