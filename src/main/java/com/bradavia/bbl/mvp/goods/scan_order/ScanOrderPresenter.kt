/*
 * Looks up a scanned barcode in three places in turn, then hands the view either grouped goods or
 * a single scanned item. searchItem loads distribution goods into itemSearchGoods and, whatever
 * the outcome, calls searchDirect, which loads supplier goods into directGoods. If both lists end
 * up empty, searchSelfPurchase checks a local record and then an external barcode service;
 * otherwise showScanResult rebuilds groups from both lists. The lists are shared between these
 * callbacks, so searchDirect relies on searchItem having run first for the same barcode.
 */
package com.bradavia.bbl.mvp.goods.scan_order

import android.annotation.SuppressLint
import app.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.ScanGoods
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.common.AesCipher
import app.common.SharedPrefs
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.net.ApiObserver
import app.net.ApiClient
import app.net.SupplierUrls
import org.json.JSONObject
import org.litepal.LitePal
import app.goods.promo.PromotionApplier
import scanorder.ScanListener
import app.session.AppState
import toast.ToastUtil
import java.util.Collections

class ScanOrderPresenter(var activity: RxAppCompatActivity) : BasePresenter<ScanListener>() {

    /**
     * Distribution goods from searchItem, kept after filtering and sorting; searchDirect reads
     * this list to choose between showing groups and the self-purchase lookup.
     */
    val itemSearchGoods = mutableListOf<Goods>()
    /**
     * Supplier goods from searchDirect, each with sourceNo set to its supplier number so that
     * showScanResult can group by it.
     */
    val directGoods = mutableListOf<Goods>()
    /**
     * Rebuilt on every showScanResult call and passed to onGroupsLoaded.
     */
    val groups = mutableListOf<GoodsGroup>()
    private val scannedGoods = mutableListOf<Goods>()

    /**
     * Builds up to two distribution groups, type "0" for stockType "0" and type "1" for every
     * other stockType, then one type "2" group per supplier.
     */
    fun showScanResult(barcode: String) {
        groups.clear()

        if (!CollectionUtils.isListEmpty(itemSearchGoods)) {
            val normalGoods = itemSearchGoods
                .filter { it.stockType == "0" } as MutableList<Goods>
            if (!CollectionUtils.isListEmpty(normalGoods)) {
                val normalGroup = GoodsGroup().apply {
                    sourceName = AppState.admin.dbBranchName
                    sourceNo = AppState.admin.dbBranchNo
                    goodsType = "0"
                    startMoney = NumberFormatter.scaleString(AppState.commonSetting.normal)
                    goodsList = normalGoods
                }
                groups.add(normalGroup)
            }

            val coldGoods = itemSearchGoods
                .filter { it.stockType != "0" } as MutableList<Goods>
            if (!CollectionUtils.isListEmpty(coldGoods)) {
                val coldGroup = GoodsGroup().apply {
                    sourceName = AppState.admin.dbBranchName
                    sourceNo = AppState.admin.dbBranchNo
                    goodsType = "1"
                    startMoney = NumberFormatter.scaleString(AppState.commonSetting.refrigeration)
                    goodsList = coldGoods
                }
                groups.add(coldGroup)
            }
        }

        if (!CollectionUtils.isListEmpty(directGoods)) {

            PromotionApplier.applyAllPromotionsToList(directGoods)
            // Collections.sort is stable, so the later sort wins: in-stock goods lead, and within
            // each stock state promoted goods come first. For example, promoted-out, plain-in,
            // promoted-in ends as promoted-in, plain-in, promoted-out.
            Collections.sort(directGoods, PromotionComparator())
            Collections.sort(directGoods, FillStateComparator())

            // groupBy keeps first-seen key order and element order, so supplier groups and their
            // goods stay in the sorted order.
            val bySourceNo = directGoods
                .groupBy { it.sourceNo }

            for (entry in bySourceNo) {
                val group = GoodsGroup().apply {
                    sourceName = entry.value.first().sourceName
                    sourceNo = entry.key
                    // Each supplier group's start money comes from its first item's supcustLimit.
                    startMoney = entry.value.first().supcustLimit
                    goodsType = "2"
                    goodsList = entry.value as MutableList<Goods>
                }
                groups.add(group)
            }
        }

        attachedView!!.onGroupsLoaded(barcode, groups)
        attachedView!!.onClose()
    }

    /**
     * Requests page 1 with up to 2000 rows, so rows past that are not fetched. Every callback
     * continues to searchDirect, so an error here only leaves itemSearchGoods empty or partial.
     */
    fun searchItem(barcode: String) {
        attachedView!!.onMessage("正在查询统配商品...")
        itemSearchGoods.clear()

        val supplierUrls = SupplierUrls
        val param = supplierUrls.getCommonParams()
        val method = supplierUrls.itemSearchUrl()

        param["itemSubno"] = barcode
        param["pageIndex"] = "1"
        param["pageSize"] = "2000"

        ApiClient.request(activity, method, param, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val array = json.getJSONArray("itemData")
                    for (i in 0 until array.length()) {
                        val json2Bean = ApiClient.gson.fromJson(array.getJSONObject(i).toString(), Goods::class.java)
                        // Keeps only items whose status and shopStewardDisplay are not "0", whose
                        // pubStatus is "0" and whose specType is not "2".
                        if ("0" != json2Bean.status && "0" != json2Bean.shopStewardDisplay &&
                            json2Bean.pubStatus == "0" && json2Bean.specType != "2"
                        ) {
                            json2Bean.sourceNo = AppState.admin.dbBranchNo
                            json2Bean.sourceType = "0"
                            GoodsUtil.initGoods(json2Bean)
                            itemSearchGoods.add(json2Bean)
                        }
                    }

                    if (!CollectionUtils.isListEmpty(itemSearchGoods)) {
                        PromotionApplier.applyAllPromotionsToList(itemSearchGoods)
                        // Three stable sorts run in order, so the last one has the highest
                        // priority: stock state first, then promotion sheets, then serialNo.
                        Collections.sort(itemSearchGoods, SerialNoComparator());

                        // Booleans sort false first, so goods with a non-blank sheet number lead.
                        // The ms sheet is checked first, ties fall to fs, and so on, ending with
                        // rewardPoint above 0. Example: an item with only an mj sheet and one with
                        // only an fs sheet end with the fs item first.
                        val comparator = compareBy<Goods>(
                            { StringUtils.isBlank(it.msPromotionSheetNo) }, { StringUtils.isBlank(it.fsPromotionSheetNo) }, { StringUtils.isBlank(it.sdPromotionSheetNo) },
                            { StringUtils.isBlank(it.zkPromotionSheetNo) }, { StringUtils.isBlank(it.szPromotionSheetNo) }, { StringUtils.isBlank(it.bfPromotionSheetNo) },
                            { StringUtils.isBlank(it.bgPromotionSheetNo) }, { StringUtils.isBlank(it.mjPromotionSheetNo) }, { StringUtils.isBlank(it.mqPromotionSheetNo) },
                            { StringUtils.isBlank(it.bdPromotionSheetNo) }, { it.rewardPoint <= 0 }
                        )

                        Collections.sort(itemSearchGoods, comparator)
                        // 排序已有货的商品
                        Collections.sort(itemSearchGoods, FillStateSortComparator());
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                searchDirect(barcode)
            }

            override fun onBizError(baseBean: BaseBean) {
                searchDirect(barcode)
            }

            override fun onFailed(errorCode: Int, errorMeg: String) {
                searchDirect(barcode)
            }
        })
    }

    @SuppressLint("DefaultLocale")
    fun searchSelfPurchase(barcode: String) {
        attachedView!!.onMessage("正在查询自采商品...")

        // 先查本地当天已保存的同条码商品
        val data = LitePal.where("itemSubno = ? and date = ? and itemId = ?", barcode, DateUtils.getCurrentDate(), "")
            .findFirst(ScanGoods::class.java)
        if (data != null) {
            attachedView!!.onScanned(data)
            attachedView!!.onClose()
            return
        }

        // sb1 repeats the same fields in alphabetical key order and appends the key. Its MD5 in
        // upper case becomes sign, so any change to a field must be made in both places.
        val map = HashMap<String, String>()
        val nonceStr = StringUtils.generateUid()
        map["appid"] = "YOUR_APP_ID"
        map["method"] = "item.product.get"
        map["nonce_str"] = nonceStr
        map["product_id"] = barcode
        map["sign_type"] = "MD5"
        map["version"] = "1.0.0"

        val sb1 = "appid=YOUR_APP_ID&method=item.product.get&nonce_str=$nonceStr&product_id=$barcode&sign_type=MD5&version=1.0.0&key=YOUR_API_KEY"
        var sign = AesCipher.md5(sb1).uppercase()
        map["sign"] = sign

        // The barcode service outside the app; the "barcodeServiceUrl" setting can name another.
        ApiClient.request(activity, SharedPrefs.obtainInstance().getStringOr("barcodeServiceUrl", "https://api.banmahui.cn/rest"), map, object : ApiObserver() {
            // Success only refreshes the view; no ScanGoods is built on this path.
            override fun onSucceed(baseBean: BaseBean) {
                attachedView!!.onRefresh()
                attachedView!!.onClose()
            }

            // A non-blank title on a business error counts as a found product: it becomes a
            // ScanGoods with quantity 1 and today's date, passed to onScanned.
            override fun onBizError(baseBean: BaseBean) {
                if (!StringUtils.isBlank(baseBean.title)) {
                    val data = ScanGoods()
                    data.itemSubno = barcode
                    data.itemName = baseBean.title
                    data.salePrice = NumberFormatter.scaleString(baseBean.price)
                    data.realQty = 1.0
                    data.date = DateUtils.getCurrentDate()
                    attachedView!!.onScanned(data)
                } else {
                    ToastUtil.show("未找到商品信息$barcode")
                    attachedView!!.onRefresh()
                }
                attachedView!!.onClose()
            }

            override fun onFailed(errorCode: Int, errorMeg: String) {
                attachedView!!.onRefresh()
                attachedView!!.onClose()
            }
        })
    }

    fun searchDirect(barcode: String) {
        attachedView!!.onMessage("正在查询直配商品...")
        directGoods.clear()

        val supplierUrls = SupplierUrls
        val param = supplierUrls.getCommonParams()
        val method = supplierUrls.supplierItemSearchUrl();

        param["itemSubno"] = barcode
        param["pageIndex"] = "1"
        param["pageSize"] = "2000"

        ApiClient.request(activity, method, param, object : ApiObserver() {

            // On error the distribution results alone decide: they are shown if there are any,
            // otherwise the self-purchase lookup runs.
            override fun onBizError(baseBean: BaseBean) {
                if (CollectionUtils.isListEmpty(itemSearchGoods)) {
                    searchSelfPurchase(barcode)
                } else {
                    showScanResult(barcode)
                    attachedView!!.onClose()
                }
            }

            override fun onFailed(errorCode: Int, errorMeg: String) {
                if (CollectionUtils.isListEmpty(itemSearchGoods)) {
                    searchSelfPurchase(barcode)
                } else {
                    showScanResult(barcode)
                    attachedView!!.onClose()
                }
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val array = json.getJSONArray("itemData")
                    for (i in 0 until array.length()) {
                        val bean = ApiClient.gson.fromJson(array.getJSONObject(i).toString(), Goods::class.java)
                        // Supplier items are kept unless status is "0" or specType is "2";
                        // pubStatus and shopStewardDisplay are not checked here.
                        if ("0" != bean.status && bean.specType != "2") {
                            // sourceNo becomes the supplier number, which showScanResult uses as
                            // the grouping key.
                            bean.sourceNo = bean.supcustNo
                            bean.sourceName = bean.supplierName
                            bean.sourceType = "1"
                            GoodsUtil.initGoods(bean)
                            directGoods.add(bean)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The fallback happens only when both searches found nothing; after a parse error,
                // whatever was added before it still counts.
                if (CollectionUtils.isListEmpty((itemSearchGoods)) && CollectionUtils.isListEmpty(directGoods)) {
                    searchSelfPurchase(barcode)
                } else {
                    showScanResult(barcode)
                    attachedView!!.onClose()
                }
            }
        })
    }
}
