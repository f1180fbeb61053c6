/*
 * Process-wide singleton holding session values in plain mutable fields and collections, with no
 * synchronization shown. Callers read and write them directly. The commonSetting and admin
 * properties query LitePal on every access instead of caching.
 */
package app.session

import com.amap.api.location.AMapLocation
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.bradavia.bbl.bean.Admin
import com.bradavia.bbl.bean.CommonSetting
import com.bradavia.bbl.bean.Goods

import org.litepal.LitePal

/**
 * 全局应用程序状态管理对象
 */
object AppState {
    /**
     * Exposed as a static field so Java code can write AppState.instance.
     */
    @JvmField val instance = this
    var wxApi: IWXAPI? = null
    var accessToken: String = ""
    var latitude: Double = 39.914050
    var longitude: Double = 116.405419
    var currentAddress: String = ""
    var selectedTab: Int = 0
    var cartCount: Int = 0
    var location: AMapLocation? = null

    val searchHistory: MutableList<String> = mutableListOf()
    val recentGoods: MutableList<Goods> = mutableListOf()

    val cartGoods: MutableList<Goods> = mutableListOf()
    val goodsByCategory: HashMap<String, MutableList<Goods>> = HashMap()

    var lastRequestTimes = HashMap<String, Long>()
    var goodsCache = HashMap<String, List<Goods>>()

    // 获取通用设置数据，没有时新建
    val commonSetting: CommonSetting
        get() {
            // When a row exists, it is found by querying twice. Otherwise a new CommonSetting is
            // returned without being saved, so each read without a row gives a distinct object.
            val commonSettings: CommonSetting = if (LitePal.findFirst(CommonSetting::class.java) != null) LitePal.findFirst(CommonSetting::class.java) else CommonSetting()

            return commonSettings
        }

    // 获取账号数据，没有时新建
    val admin: Admin
        get() {
            // Same lookup as commonSetting: the stored first Admin, or a fresh unsaved one.
            val admin: Admin = if (LitePal.findFirst(Admin::class.java) != null) LitePal.findFirst(Admin::class.java) else Admin()

            return admin
        }
}
