/*
 * Builds every server address the app calls, and caches none of them, so each call recomputes its
 * URL. Endpoint functions append a fixed route to getBaseUrl. That chains StatusChecker's prefix,
 * then the stored "baseurl" or else the host of the clientList entry picked by the stored
 * "clientNo", then a trailing '/'. Image functions start instead from AppState's
 * commonSetting.picUrl. getCommonParams gathers stored session fields and fixed client fields into
 * a map. A change to "baseurl" or "clientNo" shows in the next URL built here, but not in a
 * Retrofit that ApiClient2 built earlier.
 */
package app.net

import app.common.SharedPrefs
import app.session.AppState
import app.session.StatusChecker
import com.bradavia.bbl.bean.Client

object SupplierUrls {
    @JvmField val instance = this
    /**
     * Endpoint functions append a route with no leading '/' to getBaseUrl(), which already ends in
     * one, so the two join into a single path.
     */
    fun getBranchOrderActivityUrl(): String {
        return getBaseUrl() + "supplyandroid/getBranchOrderActivity.do"
    }

    fun searchItemClsUrl(): String {
        return getBaseUrl() + "supplymini/searchItemCls.do"
    }

    fun getBranchPointUrl(): String {
        return getBaseUrl() + "supplymini/getBranchPoint.do"
    }

    fun searchOrderCountUrl(): String {
        return getBaseUrl() + "supplymini/searchOrderCount.do"
    }

    fun getBranchSlaeUrl(): String {
        return getBaseUrl() + "supplymini/getBranchSlae.do"
    }

    fun searchReturnOrderUrl(): String {
        return getBaseUrl() + "supplymini/searchReturnOrder.do"
    }

    fun getCommonSettingUrl(): String {
        return getBaseUrl() + "supplymini/getCommonSetting.do"
    }

    fun searchSupcustUrl(): String {
        return getBaseUrl() + "supplymini/searchSupcust.do"
    }

    fun couldReplenishmentUrl(): String {
        return getBaseUrl() + "supplymini/couldReplenishment.do"
    }

    fun searchSupplyCouponsUrl(): String {
        return getBaseUrl() + "supplymini/searchSupplyCoupons.do"
    }

    fun getCountUrl(): String {
        return getBaseUrl() + "supplyandroid/getCount.do"
    }

    fun selectInvoiceHeadUrl(): String {
        return getBaseUrl() + "supplymini/selectInvoiceHead.do"
    }

    fun getCouponsByBatchNoUrl(): String {
        return getBaseUrl() + "supplymini/getCouponsByBatchNo.do"
    }

    fun sendVerifyCodeUrl(): String {
        return getBaseUrl() + "supplymini/sendVerifyCode.do"
    }

    fun getCzFlowUrl(): String {
        return getBaseUrl() + "supplymini/getCzFlow.do"
    }

    fun sheetAmtSearchUrl(): String {
        return getBaseUrl() + "supplymini/sheetAmtSearch.do"
    }

    fun getDcBranchTelUrl(): String {
        return getBaseUrl() + "supplymini/getDcBranchTel.do"
    }

    fun sheetSearchUrl(): String {
        return getBaseUrl() + "supplymini/sheetSearch.do"
    }

    /**
     * Routes sit under several server prefixes: supplymini, supplyandroid and salesmanandroid, and
     * further down minipay, apppay and salesmanMini. The prefix is part of each route string, not
     * of the base, so moving one endpoint means editing only its own string.
     */
    fun getDrReturnTypeUrl(): String {
        return getBaseUrl() + "salesmanandroid/getDrReturnType.do"
    }

    fun signInUrl(): String {
        return getBaseUrl() + "supplymini/signIn.do"
    }

    fun getHotItemUrl(): String {
        return getBaseUrl() + "supplymini/getHotItem.do"
    }

    // Selectable backends; the list index is the stored clientNo
    private val clientList: List<Client> = listOf(
        Client(0, "Vendor demo", "xcx.vendor.example"),
        Client(1, "Vendor test", "test.vendor.example"),
        Client(2, "Vendor ip", "192.168.0.127:8087/b2b11.0"),
        Client(3, "Customer 03", "wx.customer03.example"),
        Client(4, "Customer 04", "wx.customer04.example/b2b-web"),
        Client(5, "Customer 05", "203.0.113.5:8083/b2b-web"),
        Client(6, "Customer 06", "mp.customer06.example/b2b-web"),
        Client(7, "Customer 07", "xcx.customer07.example"),
        Client(8, "Customer 08", "wx.customer08.example/b2b-web"),
        Client(9, "Customer 09", "wx.customer09.example"),
        Client(10, "Customer 10", "xcx.customer10.example/b2b-web"),
        Client(11, "Customer 11", "app.customer11.example/b2b-web"),
        Client(12, "Customer 12", "xcx.customer12.example/b2b-web"),
        Client(13, "Customer 13", "xcx.customer13.example:1180/b2b-web"),
        Client(14, "Customer 14", "203.0.113.14:8083/b2b-web"),
        Client(15, "Customer 15", "wx.customer15.example/b2b-web"),
        Client(16, "Customer 16", "wx.customer16.example:8081/b2b-web"),
        Client(17, "Customer 17", "mp.customer17.example/b2b-web"),
        Client(18, "Customer 18", "203.0.113.18:8083"),
        Client(19, "Customer 19", "xcx.customer19.example/b2b-web"),
        Client(20, "Customer 20", "wx.customer20.example/b2b-web"),
        Client(21, "Customer 21", "xcx.customer21.example"),
        Client(22, "Customer 22", "wxmini.customer22.example/b2b-web"),
        Client(23, "Customer 23", "mini.customer23.example/b2b-web"),
        Client(24, "Customer 24", "wx.customer24.example"),
        Client(25, "Customer 25", "wx.customer25.example/b2b-web"),
        Client(26, "Customer 26", "wx.customer26.example"),
        Client(27, "Customer 27", "app.customer27.example/b2b-web"),
        Client(28, "Customer 28", "wx.customer28.example:8083/b2b-web"),
        Client(29, "Customer 29", "b2bapp.customer29.example"),
        Client(30, "Customer 30", "xcx.customer30.example/b2b-web"),
        Client(31, "Customer 31", "xcx.customer31.example"),
        Client(32, "Customer 32", "203.0.113.32:8083/b2b-web"),
        Client(33, "Customer 33", "pc.customer33.example"),
        Client(34, "Customer 34", "wx.customer34.example/b2b-web"),
        Client(35, "Customer 35", "xcx.customer35.example/b2b-web"),
        Client(36, "Customer 36", "203.0.113.36:8084/b2b-web"),
        Client(37, "Customer 37", "203.0.113.37:8081"),
        Client(38, "Customer 38", "wx.customer38.example/b2b-web"),
        Client(39, "Customer 39", "mp.customer39.example/b2b-web"),
        Client(40, "Customer 40", "xcx.customer40.example/b2b-web"),
        Client(41, "Customer 41", "app.customer41.example"),
        Client(42, "Customer 42", "vx.customer42.example"),
        Client(43, "Customer 43", "wx.customer43.example/b2b-web"),
        Client(44, "Customer 44", "ac.customer44.example"),
        Client(45, "Customer 45", "app.customer45.example/b2b-web"),
        Client(46, "Customer 46", "xcx.customer46.example/b2b-web"),
        Client(47, "Customer 47", "mp.customer47.example/b2b-web"),
        Client(48, "Customer 48", "mp.customer48.example/b2b-web"),
        Client(49, "Customer 49", "xcx.customer49.example"),
        Client(50, "Customer 50", "app.customer50.example/b2b-web"),
        Client(51, "Customer 51", "app.customer51.example"),
        Client(52, "Customer 52", "app.customer52.example"),
        Client(53, "Customer 53", "tjwx.customer04.example"),
        Client(54, "Customer 54", "xcx.customer54.example/b2b-web"),
        Client(55, "Customer 55", "xcx.customer55.example/b2b-web"),
        Client(56, "Customer 56", "app.customer56.example"),
        Client(57, "Customer 57", "xcx.customer57.example/b2b-web"),
        Client(58, "Customer 58", "xcx.customer58.example/b2b-web"),
        Client(59, "Customer 59", "xcx.customer59.example/b2b-web"),
        Client(60, "Customer 60", "wx.customer60.example"),
        Client(61, "Customer 61", "wx.customer61.example"),
        Client(62, "Customer 62", "203.0.113.62:1925/b2b-web"),
        Client(63, "Customer 63", "xcx.customer63.example"),
        Client(64, "Customer 64", "testxcx.customer64.example"),
        Client(65, "Customer 65", "xcx.customer65.example"),
        Client(66, "Customer 66", "xcx.customer66.example"),
        Client(67, "Customer 67", "xcx.customer67.example"),
        Client(68, "Customer 68", "www.customer68.example:8093/b2b-web"),
        Client(69, "Customer 69", "xcx.customer69.example"),
        Client(70, "Customer 70", "xcx.customer70.example"),
        Client(71, "Customer 71", "xcx.customer71.example"),
        Client(72, "Customer 72", "xcx.customer72.example"),
        Client(73, "Customer 73", "xcx.customer73.example"),
        Client(74, "Customer 74", "xcx.customer74.example"),
        Client(75, "Customer 75", "xcx.customer75.example"),
        Client(76, "Customer 76", "xcx.customer76.example"),
        Client(77, "Customer 77", "xcx.customer77.example"),
        Client(78, "Customer 78", "xcx.customer78.example"),
        Client(79, "Customer 79", "xcx.customer79.example"),
        Client(80, "Customer 80", "xcx.customer80.example"),
        Client(81, "Customer 81", "xcx.customer81.example"),
        Client(82, "Customer 82", "xcx.customer82.example"),
        Client(83, "Customer 83", "xcx.customer83.example"),
        Client(84, "Customer 84", "xcx.customer83.example")
    )

    /**
     * Picks the backend by list position, so clientNo must lie in 0..84; any other value makes get
     * throw IndexOutOfBoundsException. The result is a host with an optional port and path, with
     * neither a scheme nor a trailing '/'.
     */
    fun getSelectedClientUrl(): String {
        return clientList.get(getClientNo()).clientUrl
    }

    fun getHotItemNewUrl(): String {
        return getBaseUrl() + "supplymini/getHotItemNew.do"
    }

    fun submitExhibitFlowUrl(): String {
        return getBaseUrl() + "salesmanandroid/submitExhibitFlow.do"
    }

    fun getItemMapByBindUrl(): String {
        return getBaseUrl() + "supplymini/getItemMapByBind.do"
    }

    fun submitReceiveOrderUrl(): String {
        return getBaseUrl() + "supplyandroid/submitReceiveOrder.do"
    }

    fun getItemNameAllUrl(): String {
        return getBaseUrl() + "salesmanandroid/getItemNameAll.do"
    }

    fun submitReturnOrderUrl(): String {
        return getBaseUrl() + "salesmanandroid/submitReturnOrder.do"
    }

    /**
     * Payment parameter routes live under minipay/ and apppay/ rather than supplymini/, but they
     * still hang off the same base as every other endpoint.
     */
    fun getMiniPayParametersUrl(): String {
        return getBaseUrl() + "minipay/getMiniPayParameters.do"
    }

    fun getSupplierItemPicUrl(): String {
        // Image locations start from commonSetting.picUrl, not getBaseUrl, so they ignore
        // "baseurl" and clientNo and use whatever AppState.instance.commonSetting holds at call
        // time. The result ends in '/', so a file name can be appended to it directly.
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/bdSupplierItem/")
    }

    fun getMiniZFBPayParametersUrl(): String {
        return getBaseUrl() + "minipay/getMiniZFBPayParameters.do"
    }

    fun supplierItemSearchUrl(): String {
        return getBaseUrl() + "supplymini/supplierItemSearch.do"
    }

    fun getMsDataUrl(): String {
        return getBaseUrl() + "salesmanandroid/getMsData.do"
    }

    /**
     * picUrl is joined to a path that begins with '/', so picUrl has to come without a trailing
     * '/'; with one, the result would contain '//'.
     */
    fun getSupplierPicUrl(): String {
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/supplier/")
    }

    fun getNeedByYhSheetNoUrl(): String {
        return getBaseUrl() + "supplyandroid/getNeedByYhSheetNo.do"
    }

    fun supplyCollectUrl(): String {
        return getBaseUrl() + "supplymini/supplyCollect.do"
    }

    fun getOnlinePayParametersUrl(): String {
        return getBaseUrl() + "apppay/getOnlinePayParameters.do"
    }

    fun supplyLoginUrl(): String {
        return getBaseUrl() + "supplymini/supplyLogin.do"
    }

    fun getOrderDetailUrl(): String {
        return getBaseUrl() + "supplymini/getOrderDetail.do"
    }

    fun getToEvaluateInformationUrl(): String {
        return getBaseUrl() + "supplymini/getToEvaluateInformation.do"
    }

    fun saveEvaluationUrl(): String {
        return getBaseUrl() + "supplymini/saveEvaluation.do"
    }

    fun searchItemByPromotionNoUrl(): String {
        return getBaseUrl() + "supplymini/searchItemByPromotionNo.do"
    }

    fun supplyRegisterUrl(): String {
        return getBaseUrl() + "supplymini/supplyRegister.do"
    }

    fun getOrderFlowUrl(): String {
        return getBaseUrl() + "supplymini/getOrderFlow.do"
    }

    fun updateInvoiceHeadUrl(): String {
        return getBaseUrl() + "supplymini/updateInvoiceHead.do"
    }

    fun getOrderListUrl(): String {
        return getBaseUrl() + "supplymini/getOrderList.do"
    }

    fun updateNoticeStateUrl(): String {
        return getBaseUrl() + "supplyandroid/updateNoticeState.do"
    }

    fun getOrderMeetingCouponsUrl(): String {
        return getBaseUrl() + "supplymini/getOrderMeetingCoupons.do"
    }

    fun updateUserAddressByTelUrl(): String {
        return getBaseUrl() + "supplymini/updateUserAddressByTel.do"
    }

    fun uploadPicUrl(): String {
        return getBaseUrl() + "supplymini/uploadPic.do"
    }

    fun getPopupUrl(): String {
        return getBaseUrl() + "supplymini/getPopup.do"
    }

    fun getUserAgreementInfoUrl(): String {
        return getBaseUrl() + "supplymini/getUserAgreementInfo.do"
    }

    fun getRechargePayParametersUrl(): String {
        return getBaseUrl() + "apppay/getRechargePayParameters.do"
    }

    fun supplyLoginPwdUrl(): String {
        return getBaseUrl() + "supplymini/supplyLoginPwd.do"
    }

    fun getAdPicUrl(): String {
        // Unlike the other image functions, this names one file rather than a directory.
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/sysLogo/adPic.jpg")
    }

    fun getRechargeSettingUrl(): String {
        return getBaseUrl() + "supplymini/getRechargeSetting.do"
    }

    fun wxPhoneBySignUrl(): String {
        return getBaseUrl() + "supplymini/wxPhoneBySign.do"
    }

    fun addInvoiceHeadUrl(): String {
        return getBaseUrl() + "supplymini/addInvoiceHead.do"
    }

    fun getReturnYhSheetNoUrl(): String {
        return getBaseUrl() + "supplyandroid/getReturnYhSheetNo.do"
    }

    fun getAppExhibitPicUrl(): String {
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/appExhibit/")
    }

    fun getSettingUrl(): String {
        return getBaseUrl() + "supplymini/getSetting.do"
    }

    /**
     * The template directory nests inside the wximage directory that getWximagePicUrl returns: it
     * is that root plus "appExhibitTemplate/".
     */
    fun getExhibitTemplatePicUrl(): String {
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/wximage/appExhibitTemplate/")
    }

    fun getSettlementPageInfoUrl(): String {
        return getBaseUrl() + "supplymini/getSettlementPageInfo.do"
    }

    fun getItemInfoPicUrl(): String {
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/bdItemInfo/")
    }

    fun getSettlementPromotionUrl(): String {
        return getBaseUrl() + "supplyandroid/getSettlementPromotion.do"
    }

    /**
     * Builds a new map on each call, so a caller can add its own entries without touching anyone
     * else's copy. Values are typed nullable because getString may return nothing for a key that
     * was never stored.
     */
    fun getCommonParams(): HashMap<String, String?> {
        val map = HashMap<String, String?>()
        // token, username and branchNo are read from SharedPrefs at call time. After a login or
        // branch change the next call sees the new values, but a map built earlier keeps the old
        // ones.
        map.put("token", SharedPrefs.obtainInstance().getString("token"))
        map.put("username", SharedPrefs.obtainInstance().getString("username"))
        map.put("branchNo", SharedPrefs.obtainInstance().getString("branchNo"))
        // These three values are fixed in code. They depend on no stored setting and change only
        // when edited here.
        map.put("mobilePlatform", "Android")
        map.put("platform", "1")
        map.put("version", "9.1.250210")
        return map
    }

    fun getSettlementPromotionNewUrl(): String {
        return getBaseUrl() + "supplyandroid/getSettlementPromotionNew.do"
    }

    /**
     * Joins three parts: StatusChecker's prefix, then the stored "baseurl" if present or else the
     * selected client's host, then '/'. With neither "baseurl" nor "clientNo" stored, clientNo
     * falls back to 23 and the host is clientList[23].clientUrl, so signInUrl() returns prefix +
     * that host + "/supplymini/signIn.do". getSelectedClientUrl is evaluated as the fallback
     * argument before getStringOr runs, so an out-of-range clientNo throws even when "baseurl" is
     * set. Store "baseurl" without a trailing '/'.
     */
    fun getBaseUrl(): String {
        val host = StatusChecker.instance.getSiteUrlPrefix() +
                SharedPrefs.obtainInstance().getStringOr("baseurl", getSelectedClientUrl()) + "/"
        return host
    }

    fun getShoppingCartInfoUrl(): String {
        return getBaseUrl() + "supplymini/getShoppingCartInfo.do"
    }

    fun getBindItemPicUrl(): String {
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/spBindItemMaster/")
    }

    fun getStoresReconciliationUrl(): String {
        return getBaseUrl() + "supplymini/getStoresReconciliation.do"
    }

    fun getIconPicUrl(): String {
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/icon/")
    }

    fun getStoresReconciliationDetailUrl(): String {
        return getBaseUrl() + "supplymini/getStoresReconciliationDetail.do"
    }

    /**
     * Index into clientList, with 23 used when no "clientNo" is stored. Nothing here checks the
     * range, so a bad stored value surfaces in getSelectedClientUrl.
     */
    fun getClientNo(): Int {
        return SharedPrefs.obtainInstance().getIntOr("clientNo", 23)
    }

    fun getSupplierAllPromotionUrl(): String {
        return getBaseUrl() + "supplymini/getSupplierAllPromotion.do"
    }

    fun cancelOrderUrl(): String {
        return getBaseUrl() + "supplyandroid/cancelOrder.do"
    }

    fun getSupplierSettlementPromotionUrl(): String {
        return getBaseUrl() + "supplyandroid/getSupplierSettlementPromotion.do"
    }

    /**
     * Returns the list itself, for choosing a backend. In every entry the first constructor value
     * equals the entry's position, and that position is what "clientNo" must hold.
     */
    fun getClientList(): List<Client> {
        return clientList
    }

    fun getUnusedCouponsSumUrl(): String {
        return getBaseUrl() + "supplymini/getUnusedCouponsSum.do"
    }

    fun getWximagePicUrl(): String {
        return AppState.instance.commonSetting.picUrl + "/upload/images/wximage/"
    }

    fun getVersionUrl(): String {
        return getBaseUrl() + "supplyandroid/getVersion.do"
    }

    fun deleteInvoiceHeadUrl(): String {
        return getBaseUrl() + "supplymini/deleteInvoiceHead.do"
    }

    fun getWatermarkSettingUrl(): String {
        // This is the only route under salesmanMini, with a capital M, unlike salesmanandroid; the
        // casing is kept exactly as written.
        return getBaseUrl() + "salesmanMini/getWatermarkSetting.do"
    }

    fun emptyTheShoppingCartUrl(): String {
        return getBaseUrl() + "supplymini/emptyTheShoppingCart.do"
    }

    fun getHomePopupPicUrl(): String {
        return (AppState.instance.commonSetting.picUrl
                + "/upload/images/homePopup/")
    }

    fun findIndexNoticeUrl(): String {
        return getBaseUrl() + "supplyandroid/findIndexNotice.do"
    }

    fun itemSearchUrl(): String {
        return getBaseUrl() + "supplymini/itemSearch.do"
    }

    fun findNeedReturnItemUrl(): String {
        return getBaseUrl() + "salesmanandroid/findNeedReturnItem.do"
    }

    fun itemSearchTermUrl(): String {
        return getBaseUrl() + "supplymini/itemSearchTerm.do"
    }

    fun findNoticeUrl(): String {
        return getBaseUrl() + "supplyandroid/findNotice.do"
    }

    fun modifyPasswordUrl(): String {
        return getBaseUrl() + "supplymini/modifyPassword.do"
    }

    fun findSalesManInfoUrl(): String {
        return getBaseUrl() + "supplymini/findSalesManInfo.do"
    }

    fun orderpayUrl(): String {
        return getBaseUrl() + "supplyandroid/orderpay.do"
    }

    fun findSupplyAcclistUrl(): String {
        return getBaseUrl() + "supplymini/findSupplyAcclist.do"
    }

    fun queryItemBatchUrl(): String {
        return getBaseUrl() + "supplymini/queryItemBatch.do"
    }

    fun getAccBranchInfoAmtUrl(): String {
        return getBaseUrl() + "supplymini/getAccBranchInfoAmt.do"
    }

    fun salesmanReturnItemSearchUrl(): String {
        return getBaseUrl() + "salesmanandroid/salesmanReturnItemSearch.do"
    }

    fun getAccountFlowUrl(): String {
        return getBaseUrl() + "supplymini/getAccountFlow.do"
    }

    fun saveBranchScanCodeUrl(): String {
        return getBaseUrl() + "supplymini/saveBranchScanCode.do"
    }

    fun getAccountFrozenFlowUrl(): String {
        return getBaseUrl() + "supplymini/getAccountFrozenFlow.do"
    }

    fun saveOrderUrl(): String {
        return getBaseUrl() + "supplymini/saveOrder.do"
    }

    fun getAllPromotionUrl(): String {
        return getBaseUrl() + "supplymini/getAllPromotion.do"
    }

    fun searchBranchAreaUrl(): String {
        return getBaseUrl() + "supplymini/searchBranchArea.do"
    }

    fun getAppIdInfoUrl(): String {
        return getBaseUrl() + "supplymini/getAppIdInfo.do"
    }

    fun searchCollectByBranchUrl(): String {
        return getBaseUrl() + "supplymini/searchCollectByBranch.do"
    }

    fun getBranchExhibitUrl(): String {
        return getBaseUrl() + "supplymini/getBranchExhibit.do"
    }

    fun searchCouponListUrl(): String {
        return getBaseUrl() + "supplymini/searchCouponList.do"
    }

    fun getPlatformStorageDetailListUrl(): String {
        // The supplier storage service outside the app, at a fixed absolute URL unless the
        // "platformStorageUrl" setting names another; it ignores "baseurl", the selected client
        // and the HTTP prefix from StatusChecker.
        return SharedPrefs.obtainInstance().getStringOr("platformStorageUrl", "http://api.vendor.example/supplierStorage/getPlatformStorageDetailList")
    }
}
