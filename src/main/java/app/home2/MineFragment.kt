/*
 * Builds the personal-center screen: the hidden-settings title taps, the branch and avatar header,
 * the order and sheet shortcuts, the coupon and notice badges, and the camera-based scan entries.
 * initView binds every click handler, fills branch details from AppState, sets a default date
 * range from the first of the current month to today, and asks HomePresenter for the profile and
 * the amount summary. onStart re-reads stored flags to show or hide sections and asks the
 * presenter for fresh counts, which come back through the show* overrides. The startDate/endDate
 * pair is shared by both date pickers, the range-bound sheet lists and every loadAmountSummary
 * call.
 */
package app.home2

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseMvpFragment
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.SharedPrefs
import app.common.StringUtils
import app.common.AppManager
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.net.SupplierUrls
import app.permission.PermissionRequester
import app.session.AppState
import app.session.StatusChecker
import app.permission.scope.DeniedScope
import app.permission.scope.RationaleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.makeramen.roundedimageview.RoundedImageView
import com.bradavia.bbl.R
import com.bradavia.bbl.dialog.CallPhonePopup
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.dialog.UserPopup
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import com.bradavia.bbl.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.bbl.mvp.goods.scan_goods.ScanGoodsAct
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.bbl.mvp.home.page.OrderAct
import com.bradavia.bbl.mvp.mine.about.AboutAppAct
import com.bradavia.bbl.mvp.mine.balance.BalanceAct
import com.bradavia.bbl.mvp.mine.batch.BatchAct
import com.bradavia.bbl.mvp.mine.collect.CollectAct
import com.bradavia.bbl.mvp.mine.coupon.CouponAct
import com.bradavia.bbl.mvp.mine.exchange.ExchangeAct
import com.bradavia.bbl.mvp.mine.exhibit.ExhibitAct
import com.bradavia.bbl.mvp.mine.integral.IntergralAct
import com.bradavia.bbl.mvp.mine.notice.NoticeAct
import com.bradavia.bbl.mvp.mine.receipt.ReceiptAct
import com.bradavia.bbl.mvp.mine.return_list.ReturnListAct
import com.bradavia.bbl.mvp.mine.setting.SettingAct
import com.bradavia.bbl.mvp.mine.sheet_list.SheetListAct
import toast.ToastUtil
import java.text.SimpleDateFormat
import java.util.Date
import com.bigkoo.pickerview.builder.TimePickerBuilder

class MineFragment : BaseMvpFragment<HomeView, HomePresenter>(), HomeView {

    /**
     * Passes this fragment as the HomeView, so every presenter result arrives through the show*
     * overrides further down.
     */
    override fun createPresenter() = HomePresenter(this)
    override fun getLayoutId(): Int = R.layout.fragment_mine

    /**
     * Mode 2 is interpreted by onCameraPermissionResult; once the camera is granted it opens
     * ScanOrderAct.
     */
    fun onScanOrderClick(v: View) { requestCameraPermission(2) }

    /**
     * Dials whatever text tv_salesmanTel holds; showProfile fills it only when both a name and a
     * phone were returned.
     */
    fun onCallSalesmanClick(v: View) { CallPhonePopup(hostActivity).callPhone(findViewById<TextView>(R.id.tv_salesmanTel).text.toString()) }

    fun onOrderActivityClick(v: View) { openActivity(OrderAct::class.java) }

    /**
     * Empty until initView sets it to the first day of the current month; kept in
     * DateUtils.datePattern form and reused as a picker bound, a summary argument and a
     * SheetListAct extra.
     */
    private var startDate = ""

    fun onStartDateClick(v: View) {
        // The start picker is limited to the span from this fixed earliest day up to the current
        // endDate, so the chosen start can never fall after the end.
        val minCalendar = DateUtils.parseCalendar("2019-01-01", DateUtils.datePattern)
        val startCalendar = DateUtils.parseCalendar(startDate, DateUtils.datePattern)
        val endCalendar = DateUtils.parseCalendar(endDate, DateUtils.datePattern)
        // The callback runs only when a date is confirmed; dismissing the picker leaves startDate
        // unchanged.
        val pickerView = TimePickerBuilder(hostActivity) { date, v -> onStartDatePicked(date, v) }
            .setDate(startCalendar)
            .setRangeDate(minCalendar, endCalendar)
            .build()
        pickerView.show()
    }

    private fun onStartDatePicked(date: Date, v: View) {
        // Formatting, parsing to millis and formatting again keeps startDate in exactly the
        // pattern the other date code parses. The summary is then reloaded for the new range.
        val formatted = SimpleDateFormat(DateUtils.datePattern).format(date)
        val millis = DateUtils.parseMillis(formatted, DateUtils.datePattern)
        startDate = DateUtils.formatMillis(millis, DateUtils.datePattern)
        findViewById<TextView>(R.id.tv_startDate).text = startDate
        presenter.loadAmountSummary(startDate, endDate)
    }

    /**
     * Set to today's formatted date in initView, and also used as the upper bound of the start
     * picker.
     */
    private var endDate = ""

    fun onEndDateClick(v: View) {
        // The end picker runs from the current startDate up to today, so the range can neither be
        // inverted nor reach into the future.
        val startCalendar = DateUtils.parseCalendar(startDate, DateUtils.datePattern)
        val endCalendar = DateUtils.parseCalendar(endDate, DateUtils.datePattern)
        val maxCalendar = DateUtils.getCalendar(System.currentTimeMillis(), DateUtils.datePattern)
        val pickerView = TimePickerBuilder(hostActivity) { date, v -> onEndDatePicked(date, v) }
            .setDate(endCalendar)
            .setRangeDate(startCalendar, maxCalendar)
            .build()
        pickerView.show()
    }

    private fun onEndDatePicked(date: Date, v: View) {
        // Same normalize, display and reload sequence as onStartDatePicked, applied to the end of
        // the range.
        val formatted = SimpleDateFormat(DateUtils.datePattern).format(date)
        val millis = DateUtils.parseMillis(formatted, DateUtils.datePattern)
        endDate = DateUtils.formatMillis(millis, DateUtils.datePattern)
        findViewById<TextView>(R.id.tv_endDate).text = endDate
        presenter.loadAmountSummary(startDate, endDate)
    }

    fun onZtSheetClick(v: View) {
        val bundle = Bundle()
        // Flags 6, 7 and 8 open the three range-bound sheet lists and carry the current start and
        // end dates. The status lists below use flags 0 to 4 and send no dates.
        bundle.putInt("supplyFlag", 6)
        bundle.putString("startDate", startDate)
        bundle.putString("endDate", endDate)
        openActivity(SheetListAct::class.java, bundle)
    }

    fun onDhSheetClick(v: View) {
        val bundle = Bundle()
        bundle.putInt("supplyFlag", 7)
        bundle.putString("startDate", startDate)
        bundle.putString("endDate", endDate)
        openActivity(SheetListAct::class.java, bundle)
    }

    fun onThSheetClick(v: View) {
        val bundle = Bundle()
        bundle.putInt("supplyFlag", 8)
        bundle.putString("startDate", startDate)
        bundle.putString("endDate", endDate)
        openActivity(SheetListAct::class.java, bundle)
    }

    fun onAllSheetClick(v: View) {
        val bundle = Bundle()
        // Flag 0 sends no dates, so SheetListAct receives no range for this list.
        bundle.putInt("supplyFlag", 0)
        openActivity(SheetListAct::class.java, bundle)
    }

    fun onPendingPaymentClick(v: View) {
        val bundle = Bundle()
        bundle.putInt("supplyFlag", 1)
        openActivity(SheetListAct::class.java, bundle)
    }

    fun onPendingReceiveClick(v: View) {
        val bundle = Bundle()
        bundle.putInt("supplyFlag", 2)
        openActivity(SheetListAct::class.java, bundle)
    }

    fun onCompletedClick(v: View) {
        val bundle = Bundle()
        bundle.putInt("supplyFlag", 3)
        openActivity(SheetListAct::class.java, bundle)
    }

    fun onCancelledClick(v: View) {
        val bundle = Bundle()
        bundle.putInt("supplyFlag", 4)
        openActivity(SheetListAct::class.java, bundle)
    }

    fun onReturnClick(v: View) {
        // Accounts with level-three status get the separate after-sales return list; all others
        // get the sheet list with flag 5. initView sets the tv_return label using the same check.
        if (StatusChecker.isLevelThreeStatus()) {
            openActivity(ReturnListAct::class.java)
        } else {
            val bundle = Bundle()
            bundle.putInt("supplyFlag", 5)
            openActivity(SheetListAct::class.java, bundle)
        }
    }

    fun onInvoiceClick(v: View) {
        val bundle = Bundle()
        // Type 0 with an empty selectId is the only argument pair this screen ever sends to
        // ReceiptAct.
        bundle.putInt("type", 0)
        bundle.putString("selectId", "")
        openActivity(ReceiptAct::class.java, bundle)
    }

    fun onCouponClick(v: View) { openActivity(CouponAct::class.java) }

    fun onExchangeClick(v: View) { openActivity(ExchangeAct::class.java) }

    fun onIntegralClick(v: View) { openActivity(IntergralAct::class.java) }

    //region 隐藏设置入口：1 秒内连续点击标题 4 次，输入管理员密码进入设置
    private val tapWindowMillis = 1000L
    /**
     * Sets both the number of taps needed and the size of tapTimes.
     */
    private val tapThreshold = 4
    /**
     * Uptime stamps of the most recent taps, oldest at index 0. It starts as all zeros, so the
     * window check cannot pass until enough real taps are recorded once the device has been up
     * longer than the window.
     */
    private var tapTimes = LongArray(tapThreshold)

    fun onTitleClick(v: View) { onHiddenEntryTapped() }
    //endregion

    fun onProcureClick(v: View) { openActivity(ScanGoodsAct::class.java) }

    fun onAboutClick(v: View) { openActivity(AboutAppAct::class.java) }

    fun onDisplayClick(v: View) { openActivity(ExhibitAct::class.java) }

    fun onModifyPassClick(v: View) {
        val bundle = Bundle()
        // The stored "username" value is forwarded under the "tel" key.
        val tel = SharedPrefs.instance.getString("username")
        bundle.putString("tel", tel)
        openActivity(ModifyPassAct::class.java, bundle)
    }

    fun onFeedbackClick(v: View) {
        // A blank qqExtend shows a not-available toast and stops. Otherwise a chat link is built
        // with the mqqwpa scheme. If no installed app can handle it, startActivity throws, and the
        // catch shows a dialog telling the user QQ is missing or too old.
        val qQ = AppState.commonSetting.qqExtend
        if (StringUtils.isBlank(qQ)) { ToastUtil.show("暂未开通"); return }
        try {
            val url = "mqqwpa://im/chat?chat_type=wpa&uin=$qQ&version=1"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            ConfirmDialog(hostActivity).showDownRightSimple("您没有安装QQ，或QQ版本过低。", "我知道了", true)
        }
    }

    fun onServiceClick(v: View) { CallPhonePopup(hostActivity).callPhone(AppState.admin.customerTel) }

    fun onLoginOutClick(v: View) {
        // Only a dismissal reporting mode 1 logs out. It clears the stored loginState flag,
        // finishes every activity tracked by AppManager and opens LoginAct. Any other mode leaves
        // the session as it is.
        ConfirmDialog(hostActivity, object : DismissCallback {
            override fun onDismiss(mode: Int) {
                when (mode) {
                    1 -> {
                        SharedPrefs.instance.putBoolean2("loginState", false)
                        AppManager.instance.finishAllActivities()
                        openActivity(LoginAct::class.java)
                    }
                }
            }
        }).showDownLeftRight("确定退出登录？", "取消", "确定", 1, true)
    }

    fun onNoticeClick(v: View) { openActivity(NoticeAct::class.java) }

    fun onAvatarClick(v: View) {
        // The user popup is anchored to the avatar image view.
        val rounded = UserPopup(this)
        val pic = findViewById<RoundedImageView>(R.id.riv_pic)
        rounded.showUserPopup(pic)
    }

    /**
     * Mode 1 starts the HMS scanner once the camera permission is granted.
     */
    fun onScanPayClick(v: View) { requestCameraPermission(1) }

    fun onBalanceClick(v: View) { openActivity(BalanceAct::class.java) }

    fun onCollectClick(v: View) { openActivity(CollectAct::class.java) }

    fun onBatchClick(v: View) { openActivity(BatchAct::class.java) }

    private fun onCameraRationale(scope: RationaleScope, deniedList: List<String>) {
        // Shown when the permission library asks for a rationale, with the list of permissions
        // still denied.
        scope.showRequestReasonDialog(deniedList, "帮便利使用扫码时需要获取相机权限", "确定", "取消")
    }

    private fun onCameraDenied(scope: DeniedScope, deniedList: List<String>) {
        // Used on denial to offer a dialog that forwards the user to the app's settings page to
        // enable the camera.
        scope.showForwardToSettingsDialog(deniedList, "帮便利使用扫码时需要获取相机权限，请在应用设置中开启相机权限", "确定", "取消")
    }

    private fun onCameraPermissionResult(mode: Int, allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
        // Any denial shows the same warning toast, whatever the mode. When the permission is
        // granted, mode 1 launches the HMS scan UI with a scan-type mask of 8191, mode 2 opens
        // ScanOrderAct, and any other mode does nothing.
        if (allGranted) {
            when (mode) {
                1 -> {
                    val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(8191).create()
                    ScanUtil.startScan(hostActivity, durationTiny, options)
                }
                2 -> { openActivity(ScanOrderAct::class.java) }
            }
        } else {
            ToastUtil.showWarning("您拒绝了权限")
        }
    }

    fun requestCameraPermission(mode: Int) {
        // The mode is captured by the result lambda, so one request path serves both scan entries.
        PermissionRequester.of(hostActivity)
            .permission(Manifest.permission.CAMERA)
            .request()
            .onRationale { scope, deniedList -> onCameraRationale(scope, deniedList) }
            .onDenied { scope, deniedList -> onCameraDenied(scope, deniedList) }
            .onResult { allGranted, grantedList, deniedList ->
                onCameraPermissionResult(mode, allGranted, grantedList, deniedList)
            }
    }

    /**
     * Needs the inflated layout, since each findViewById must resolve. initView calls it first,
     * before any other view work.
     */
    fun bindClickListeners() {
        findViewById<TextView>(R.id.tv_topTitle).setOnClickListener { onTitleClick(it) }
        findViewById<FrameLayout>(R.id.fl_notice).setOnClickListener { onNoticeClick(it) }
        findViewById<RoundedImageView>(R.id.riv_pic).setOnClickListener { onAvatarClick(it) }
        findViewById<LinearLayout>(R.id.ll_scanPay).setOnClickListener { onScanPayClick(it) }
        findViewById<LinearLayout>(R.id.ll_balance).setOnClickListener { onBalanceClick(it) }
        findViewById<LinearLayout>(R.id.ll_collect).setOnClickListener { onCollectClick(it) }
        findViewById<LinearLayout>(R.id.ll_batch).setOnClickListener { onBatchClick(it) }
        findViewById<LinearLayout>(R.id.ll_scanOrder).setOnClickListener { onScanOrderClick(it) }
        findViewById<TextView>(R.id.tv_callSalesman).setOnClickListener { onCallSalesmanClick(it) }
        findViewById<ImageView>(R.id.iv_orderActivity).setOnClickListener { onOrderActivityClick(it) }
        findViewById<TextView>(R.id.tv_startDate).setOnClickListener { onStartDateClick(it) }
        findViewById<TextView>(R.id.tv_endDate).setOnClickListener { onEndDateClick(it) }
        findViewById<LinearLayout>(R.id.ll_ztSheet).setOnClickListener { onZtSheetClick(it) }
        findViewById<LinearLayout>(R.id.ll_dhSheet).setOnClickListener { onDhSheetClick(it) }
        findViewById<LinearLayout>(R.id.ll_thSheet).setOnClickListener { onThSheetClick(it) }
        findViewById<TextView>(R.id.tv_allSheet).setOnClickListener { onAllSheetClick(it) }
        findViewById<RelativeLayout>(R.id.rl_dfk).setOnClickListener { onPendingPaymentClick(it) }
        findViewById<RelativeLayout>(R.id.rl_dsh).setOnClickListener { onPendingReceiveClick(it) }
        findViewById<RelativeLayout>(R.id.rl_ywc).setOnClickListener { onCompletedClick(it) }
        findViewById<RelativeLayout>(R.id.rl_yqx).setOnClickListener { onCancelledClick(it) }
        findViewById<RelativeLayout>(R.id.rl_thd).setOnClickListener { onReturnClick(it) }
        findViewById<TextView>(R.id.tv_invoice).setOnClickListener { onInvoiceClick(it) }
        findViewById<RelativeLayout>(R.id.rl_coupon).setOnClickListener { onCouponClick(it) }
        findViewById<RelativeLayout>(R.id.rl_exchange).setOnClickListener { onExchangeClick(it) }
        findViewById<LinearLayout>(R.id.ll_integral).setOnClickListener { onIntegralClick(it) }
        findViewById<LinearLayout>(R.id.ll_procure).setOnClickListener { onProcureClick(it) }
        findViewById<TextView>(R.id.tv_about).setOnClickListener { onAboutClick(it) }
        findViewById<LinearLayout>(R.id.ll_display).setOnClickListener { onDisplayClick(it) }
        findViewById<LinearLayout>(R.id.ll_modifyPass).setOnClickListener { onModifyPassClick(it) }
        findViewById<LinearLayout>(R.id.ll_feedback).setOnClickListener { onFeedbackClick(it) }
        findViewById<LinearLayout>(R.id.ll_service).setOnClickListener { onServiceClick(it) }
        findViewById<LinearLayout>(R.id.ll_loginOut).setOnClickListener { onLoginOutClick(it) }
    }

    @SuppressLint("SetTextI18n")
    override fun initView(bundle: Bundle?, view: View) {
        findViewById<TextView>(R.id.tv_topTitle).text = "个人中心"
        bindClickListeners()
        // The avatar URL is the icon base URL followed by picHeader. Memory and disk caching are
        // both off, so a changed picture at the same URL is fetched again. The branch mipmap is
        // shown while loading and on any load error.
        val supplierUrls = SupplierUrls.getIconPicUrl()
        val smallPicterUrl = supplierUrls + AppState.admin.picHeader
        Glide.with(hostActivity).load(smallPicterUrl).placeholder(R.mipmap.mine_branch).error(R.mipmap.mine_branch).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(findViewById<ImageView>(R.id.riv_pic))
        findViewById<TextView>(R.id.tv_branchName).text = AppState.admin.branchName
        findViewById<TextView>(R.id.tv_branchNo).text = AppState.admin.branchNo
        // Address and location are joined with no separator; refreshAddress uses the same rule.
        findViewById<TextView>(R.id.tv_address).text = AppState.admin.address + AppState.admin.location
        // For action-status accounts the customer-service row is hidden.
        if (StatusChecker.isActionStatus()) {
            findViewById<LinearLayout>(R.id.ll_service).visibility = View.GONE
        }
        endDate = DateUtils.formatNow()
        // Keeps the first eight characters of today's date and appends "01". For a ten-character
        // year-month-day string this gives the first day of the month. It throws if formatNow
        // returns fewer than eight characters.
        startDate = endDate.substring(startIndex = 0, endIndex = 8) + "01"
        findViewById<TextView>(R.id.tv_startDate).text = startDate
        findViewById<TextView>(R.id.tv_endDate).text = endDate
        findViewById<TextView>(R.id.tv_about).text = "关于" + resources.getString(R.string.app_name) + ">"
        // The invoice entry stays visible only when isInvoice is exactly "1".
        if (AppState.commonSetting.isInvoice != "1") {
            findViewById<TextView>(R.id.tv_invoice).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_return).text = if (StatusChecker.isLevelThreeStatus()) "售后退货" else "退货单"
        // The profile and the month-to-date summary are requested once here; onStart requests the
        // rest of the counts.
        presenter.loadProfile()
        presenter.loadAmountSummary(startDate, endDate)
    }

    override fun showCouponCounts(couponCount: Int, exchangeCount: Int) {
        // Each badge shows only for a positive count; zero or a negative value hides it.
        if (couponCount > 0) {
            findViewById<TextView>(R.id.tv_couponCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_couponCount).text = couponCount.toString()
        } else {
            findViewById<TextView>(R.id.tv_couponCount).visibility = View.GONE
        }

        if (exchangeCount > 0) {
            findViewById<TextView>(R.id.tv_exchangeCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_exchangeCount).text = exchangeCount.toString()
        } else {
            findViewById<TextView>(R.id.tv_exchangeCount).visibility = View.GONE
        }
    }

    override fun showCount(count: Int) {
        // The order-activity icon is visible only when the count is positive.
        findViewById<ImageView>(R.id.iv_orderActivity).visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    override fun showAmount(amount: Int) {
        // Zero or a negative amount hides the notice badge. Values above 99 are capped, so 150
        // shows as "99", while 42 shows as "42".
        if (amount <= 0) {
            findViewById<TextView>(R.id.tv_noticeCount).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_noticeCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_noticeCount).text = if (amount > 99) "99" else amount.toString()
        }
    }

    /**
     * Parameters arrive in dh, zt, th order but are written to the zt, dh and th labels by name. A
     * blank memo leaves the memo row's visibility as it was.
     */
    override fun showAmountSummary(dhAmount: Double, ztAmount: Double, thAmount: Double, memo: String) {
        findViewById<TextView>(R.id.tv_ztAmt).text = NumberFormatter.formatDouble(ztAmount)
        findViewById<TextView>(R.id.tv_dhAmt).text = NumberFormatter.formatDouble(dhAmount)
        findViewById<TextView>(R.id.tv_thAmt).text = NumberFormatter.formatDouble(thAmount)
        if (!StringUtils.isBlank(memo)) {
            findViewById<LinearLayout>(R.id.ll_memo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_memo).text = memo
        }
    }

    override fun showOrderStatusCounts(pendingPayment: Int, pendingReceive: Int, completed: Int, cancelled: Int) {
        // Only the pending-payment and pending-receive badges are driven here, each shown for
        // positive counts and hidden otherwise.
        if (pendingPayment > 0) {
            findViewById<TextView>(R.id.tv_dfkCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_dfkCount).text = pendingPayment.toString()
        } else {
            findViewById<TextView>(R.id.tv_dfkCount).visibility = View.GONE
        }
        if (pendingReceive > 0) {
            findViewById<TextView>(R.id.tv_dshCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_dshCount).text = pendingReceive.toString()
        } else {
            findViewById<TextView>(R.id.tv_dshCount).visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    fun refreshAddress() {
        findViewById<TextView>(R.id.tv_address).text = AppState.admin.address + AppState.admin.location
    }

    override fun onStart() {
        super.onStart()
        // A stored "scanPay" value decides whether scan-to-pay is shown, with level-four status
        // passed as the fallback value.
        if (SharedPrefs.instance.getBooleanOr("scanPay", StatusChecker.isLevelFourStatus())) {
            findViewById<LinearLayout>(R.id.ll_scanPay).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_scanPay).visibility = View.GONE
        }
        // When the this-month section is shown, the summary is reloaded for the current range;
        // when it is hidden, no summary request is made.
        if (SharedPrefs.instance.getBooleanOr("thisMonthSheet", StatusChecker.isPendingStatus())) {
            findViewById<LinearLayout>(R.id.ll_thisMonthSheet).visibility = View.VISIBLE
            presenter.loadAmountSummary(startDate, endDate)
        } else {
            findViewById<LinearLayout>(R.id.ll_thisMonthSheet).visibility = View.GONE
        }
        // These four requests run on every start, so the badges refresh each time the screen
        // returns to the foreground.
        presenter.loadCouponCounts()
        presenter.loadOrderStatusCounts()
        presenter.loadReceiveAmount()
        presenter.loadPendingOrderCount()
    }

    override fun showProfile(name: String, phone: String) {
        // The salesman row is revealed only when both name and phone are non-blank; otherwise its
        // state is left untouched.
        if (!StringUtils.isBlank(name) && !StringUtils.isBlank(phone)) {
            findViewById<LinearLayout>(R.id.ll_salesman).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_salesmanName).text = name
            findViewById<TextView>(R.id.tv_salesmanTel).text = phone
        }
    }

    fun onHiddenEntryTapped() {
        // Shifts the stamps one slot left, dropping the oldest, then records the current tap at
        // the end. For example, taps at 0, 300, 600 and 900 ms leave the oldest within the 1000 ms
        // window, so the fourth tap triggers. Taps at 0, 400, 800 and 1200 ms do not, because 0 is
        // older than 1200 minus 1000.
        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.size - 1)
        tapTimes[tapTimes.size - 1] = SystemClock.uptimeMillis()
        if (tapTimes[0] >= SystemClock.uptimeMillis() - tapWindowMillis) {
            // Resetting to zeros means another trigger needs a full fresh run of taps.
            tapTimes = LongArray(tapThreshold)
            InputPopup(hostActivity, object : InputPopup.IInput {
                override fun onInput(input: String, dismissedMode: Int) {
                    // Only input exactly equal to this fixed string opens SettingAct; anything
                    // else shows a wrong-password toast.
                    if (input == "ADMIN_PASSWORD") {
                        openActivity(SettingAct::class.java)
                    } else {
                        ToastUtil.showError("密码错误")
                    }
                }
            }).show("请输入管理员密码", 0)
        }
    }
}
