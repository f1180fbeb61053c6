/*
 * Shows the account-balance screen: initData sets the header, hides the recharge button and amount
 * rows according to StatusChecker and a shared preference, and builds a detail pager with one tab
 * per fragment. Each onStart calls loadBalanceInfo, which requests the account amounts, fills the
 * amount rows from the JSON response and animates the main balance up from zero. One comparison,
 * scaled erpVersion against the site factor, decides both whether the stored-value tab and frozen
 * row appear and which response field becomes the balance.
 */
package com.bradavia.bbl.mvp.mine.balance

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.base.BaseFragment
import app.common.NumberFormatter
import app.common.SharedPrefs
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import app.tablayout2.TabLayoutViewPagerBinder
import toast.ToastUtil
import app.util.DurationUtils
import balance.AccountDetailFragment
import balance.CreditDetailFragment
import balance.StoredValueDetailFragment
import com.angcyo.tablayout.DslTabLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.mvp.mine.bill.BillAct
import com.bradavia.bbl.mvp.mine.recharge.RechargeAct
import org.json.JSONException
import org.json.JSONObject

class BalanceAct : BaseActivity(){

    override fun getLayoutId(): Int {
        return R.layout.act_mine_balance
    }

    override fun initData(savedInstanceState: Bundle?) {

        findViewById<TextView>(R.id.tv_topTitle).setText("账户余额")
        findViewById<TextView>(R.id.tv_topRight).setText("对账")
        findViewById<LinearLayout>(R.id.ll_topRight).setVisibility(View.VISIBLE)
        // A blank rechargeName falls back to the fixed default label.
        findViewById<TextView>(R.id.tv_balanceName).setText(if (StringUtils.isBlank(AppState.commonSetting.rechargeName)) "余额" else AppState.commonSetting.rechargeName)

        bindClickListeners()
        // Recharge stays visible only when "recharge" is true; an unset pref falls back to
        // isInitialStage.
        if (!SharedPrefs.instance.getBooleanOr("recharge", StatusChecker.isEarlyStatus())) {
            findViewById<TextView>(R.id.tv_recharge).setVisibility(View.GONE)
        }
        if (!StatusChecker.isStatusSix()) findViewById<LinearLayout>(R.id.ll_rebateMoney).setVisibility(View.GONE)
        if (StatusChecker.isShippingStatus()) findViewById<LinearLayout>(R.id.ll_orderMoney).setVisibility(View.GONE)

        // Tab views and fragments are appended in the same order, so tab i always matches page i;
        // a new tab must be added together with its fragment.
        val fragments: ArrayList<BaseFragment> = ArrayList()
        //ERP版本达到要求时才展示储值明细
        if (NumberFormatter.scaleString(AppState.commonSetting.erpVersion) >= StatusChecker.getSiteFactorValue()) {
            val tvStored = TextView(activity)
            tvStored.text = "储值明细"
            tvStored.gravity = Gravity.CENTER
            val tabLayout = findViewById<DslTabLayout>(R.id.tab_layout)
            tabLayout.addView(tvStored)
            fragments.add(StoredValueDetailFragment())
        } else findViewById<LinearLayout>(R.id.ll_frozen).visibility = View.GONE

        val tv1 = TextView(activity)
        tv1.text = "账户明细"
        tv1.gravity = Gravity.CENTER
        findViewById<DslTabLayout>(R.id.tab_layout).addView(tv1)
        fragments.add(AccountDetailFragment())

        if (StatusChecker.isLevelTwoStatus()) findViewById<LinearLayout>(R.id.ll_creditMoney).setVisibility((View.GONE))
        else {
            val tv2 = TextView(activity)
            tv2.text = "授信明细"
            tv2.gravity = Gravity.CENTER
            findViewById<DslTabLayout>(R.id.tab_layout).addView(tv2)
            fragments.add(CreditDetailFragment())
        }

        // With a single page, for example below the ERP threshold and in level-two status where
        // only the account tab remains, the tab bar is hidden.
        if (fragments.size <= 1) findViewById<DslTabLayout>(R.id.tab_layout).visibility = View.GONE
        findViewById<ViewPager>(R.id.vp_detail).adapter = DetailPagerAdapter(fragments, supportFragmentManager)
        // Binding runs after the adapter is set, so the pager already has its pages when it is
        // linked to the tabs.
        TabLayoutViewPagerBinder.bind(findViewById<ViewPager>(R.id.vp_detail), findViewById<DslTabLayout>(R.id.tab_layout))
    }

    fun loadBalanceInfo(){
        val params = SupplierUrls.getCommonParams()
        // The observer reports a failure and a business error as toasts, and only a successful
        // response updates the views.
        ApiClient.request(this, SupplierUrls.getAccBranchInfoAmtUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The untyped data payload is turned back into JSON text with gson, so its
                    // fields can be read by key.
                    val result = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val erpVersion = NumberFormatter.scaleString(AppState.commonSetting.erpVersion)
                    // These two keys are required: if one is missing or not numeric, getDouble
                    // throws and the catch below skips every update, so the previous values stay
                    // on screen.
                    val availableAmt: Double = result.getDouble("availableCzAmt")
                    val creditAmt: Double = result.getDouble("minCzAmt")
                    // Optional fields default to 0.0 when they are absent.
                    val availableAccAmt = if (result.has("availableAccAmt")) result.getDouble("availableAccAmt") else 0.0
                    val czAmt = if (result.has("czAmt")) result.getDouble("czAmt") else 0.0
                    val frozenAccAmt = if (result.has("frozenAccAmt")) result.getDouble("frozenAccAmt") else 0.0
                    val rebateAmt = if (result.has("rebateAmt")) result.getDouble("rebateAmt") else 0.0
                    // This uses the same threshold as the stored-value tab: available account
                    // amount when the ERP version is high enough, else czAmt.
                    val balance = if (erpVersion >= StatusChecker.getSiteFactorValue()) availableAccAmt else czAmt
                    animateBalance(balance)
                    findViewById<TextView>(R.id.tv_frozen).text = NumberFormatter.formatDouble(frozenAccAmt)
                    findViewById<TextView>(R.id.tv_orderMoney).text = NumberFormatter.formatDouble(availableAmt)
                    findViewById<TextView>(R.id.tv_creditMoney).text = NumberFormatter.formatDouble(creditAmt)
                    findViewById<TextView>(R.id.tv_rebateMoney).text = NumberFormatter.formatDouble(rebateAmt)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun animateBalance(balance: Double){
        // Zero or negative balances show a plain "0" with no animation.
        if(balance <= 0){
            findViewById<TextView>(R.id.tv_balance).setText("0")
        }else{
            //准备动画数值，动画中获取的是Integer的值所以无法获取小数点，所以数值*1000，显示时再除以1000变成原数
            val max_value = (balance * 1000).toLong()
            // The animator runs a fraction from 0 to 1, and each frame scales it by max_value.
            val animator = ValueAnimator.ofFloat(0f, 1f)
            //动画运行的总时间
            val mDuration = DurationUtils.calculateDuration(max_value.toLong(), 1000L)
            animator.duration = mDuration

            //动画更新监听，每次数值变化都会调用此方法，改变View的内容
            animator.addUpdateListener { animation: ValueAnimator ->
                val value: Double = max_value * animation.animatedValue.toString().toDouble()
                //设置TextView显示的数值，动画的数值除以1000，这样才能显示原小数位
                findViewById<TextView>(R.id.tv_balance).setText(NumberFormatter.formatDouble((value / 1000)))
            }
            //动画开始
            animator.start()
        }
    }

    override fun onStart() {
        super.onStart()
        // Reloading on every onStart refreshes the amounts after returning from the recharge or
        // bill screens.
        loadBalanceInfo()
    }

    fun bindClickListeners(){
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.ll_topRight).setOnClickListener {
            openActivity(BillAct::class.java)
        }

        findViewById<TextView>(R.id.tv_recharge).setOnClickListener {
            openActivity(RechargeAct::class.java)
        }
    }
}
