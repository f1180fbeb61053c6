/*
 * Settings screen that ties each switch and radio group to a SharedPrefs key and adds a grid for
 * picking a theme color. initData sets the title, back button and theme grid first, then loads
 * every control from its stored value. When a key was never stored, the default comes from a
 * StatusChecker call. After that, every change writes straight back. Picking a theme goes through
 * a confirm dialog, which stores the choice, closes the app's activities and opens WelcomeAct
 * again.
 */
package com.bradavia.bbl.mvp.mine.setting

import android.os.Bundle

import app.common.AppManager
import app.common.SharedPrefs
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.session.StatusChecker
import ui.RecyclerLayouts

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.welcome.WelcomeAct
import com.bradavia.bbl.mvp.basemvp.BaseActivity

import kotlinx.android.synthetic.main.act_mine_setting.*

import compat.ResourceUtils

import adapter.QuickAdapter

class SettingAct : BaseActivity() {



    override fun getLayoutId(): Int {
        return R.layout.act_mine_setting
    }

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "设置"

        initBackButton()

        initThemeList()

        //==============================================设置
        val showLog = SharedPrefs.obtainInstance().getBooleanOr("showLog", true)
        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it back again.
        st_showLog.isChecked = showLog
        st_showLog.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("showLog", isChecked) }

        val homeJumpParam = SharedPrefs.obtainInstance().getBooleanOr("homeJumpParam", false)
        st_homeJumpParam.isChecked = homeJumpParam
        st_homeJumpParam.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("homeJumpParam", isChecked) }

        val statusChecker = StatusChecker
        // The StatusChecker value is only used while "showSupplier" has never been stored; once
        // the user toggles the switch, the stored value wins on later visits.
        val showSupplier = SharedPrefs.obtainInstance().getBooleanOr("showSupplier", statusChecker.isValidOrderStatus())
        st_showSupplier.isChecked = showSupplier
        st_showSupplier.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("showSupplier", isChecked) }

        // A stored value of 0 to 3 checks one button. Any other number leaves the group with
        // nothing checked.
        when (SharedPrefs.obtainInstance().getIntOr("spCartType", statusChecker.getStatusGroup())) {
            0 -> rb_old_all.isChecked = true
            1 -> rb_old.isChecked = true
            2 -> rb_new.isChecked = true
            3 -> rb_new_all.isChecked = true
        }

        // These indexes must match the when block above, or a saved choice will reopen as a
        // different button.
        rg_cartType .setOnCheckedChangeListener { _, checkedId -> when(checkedId){
            R.id.rb_old_all -> SharedPrefs.obtainInstance().putInt2("spCartType",0)
            R.id.rb_old -> SharedPrefs.obtainInstance().putInt2("spCartType",1)
            R.id.rb_new -> SharedPrefs.obtainInstance().putInt2("spCartType",2)
            R.id.rb_new_all -> SharedPrefs.obtainInstance().putInt2("spCartType",3)
        } }

        val thisMonthSheet = SharedPrefs.obtainInstance().getBooleanOr("thisMonthSheet", statusChecker.isPendingStatus())
        st_thisMonthSheet.isChecked = thisMonthSheet
        st_thisMonthSheet.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("thisMonthSheet", isChecked) }

        val useDelivery = SharedPrefs.obtainInstance().getBooleanOr("useDelivery", statusChecker.isLevelOneStatus())
        st_useDelivery.isChecked = useDelivery
        st_useDelivery.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("useDelivery", isChecked) }

        val scanPay= SharedPrefs.obtainInstance().getBooleanOr("scanPay", statusChecker.isLevelFourStatus())
        st_scanPay.isChecked = scanPay
        st_scanPay.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("scanPay", isChecked) }

        val recharge= SharedPrefs.obtainInstance().getBooleanOr("recharge", statusChecker.isEarlyStatus())
        st_recharge.isChecked = recharge
        st_recharge.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("recharge", isChecked) }

        // The key "sfSearchTerm" differs from the control's name. The read and the write must keep
        // using the same key.
        val searchTerm= SharedPrefs.obtainInstance().getBooleanOr("sfSearchTerm", statusChecker.isLevelFiveStatus())
        st_searchTerm.isChecked = searchTerm
        st_searchTerm.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("sfSearchTerm", isChecked) }

        // This switch and recharge share the isEarlyStatus default, but each is stored under its
        // own key.
        val priceTag= SharedPrefs.obtainInstance().getBooleanOr("priceTag", statusChecker.isEarlyStatus())
        st_priceTag.isChecked = priceTag
        st_priceTag.setOnCheckedChangeListener { _, isChecked -> SharedPrefs.obtainInstance().putBoolean2("priceTag", isChecked) }

        // Same scheme as spCartType, with only 0 to 2 valid. An out-of-range value leaves no
        // button checked.
        when (SharedPrefs.obtainInstance().getIntOr("miniPayType", statusChecker.getStatusFlag())) {
            0 -> rb_release .isChecked = true
            1 -> rb_test  .isChecked = true
            2 -> rb_preview .isChecked = true
        }

        rg_miniPayType .setOnCheckedChangeListener { _, checkedId -> when(checkedId){
            R.id.rb_release -> SharedPrefs.obtainInstance().putInt2("miniPayType", 0)
            R.id.rb_test -> SharedPrefs.obtainInstance().putInt2("miniPayType", 1)
            R.id.rb_preview -> SharedPrefs.obtainInstance().putInt2("miniPayType", 2)
        } }
    }








    //==================================================================================================================================主题色设置


    class ThemeAdapter(list: MutableList<Int>, private val act: SettingAct) : QuickAdapter<Int, BaseViewHolder>(R.layout.item_mine_theme, list) {

        /**
         * The background is resolved from the color resource id in the list. The label depends
         * only on the row position, so it matches the order of colorList in initThemeList.
         * Positions past 7 get no label.
         */
        override fun convert(holder: BaseViewHolder, item: Int) {
            holder.setBackgroundColor(R.id.tv_theme, ResourceUtils.getColor(act.activity, item))

            when (holder.layoutPosition) {
                0 -> holder.setText(R.id.tv_theme, "深灰")
                1 -> holder.setText(R.id.tv_theme, "猩红")
                2 -> holder.setText(R.id.tv_theme, "亮蓝")
                3 -> holder.setText(R.id.tv_theme, "紫红")
                4 -> holder.setText(R.id.tv_theme, "红橙")
                5 -> holder.setText(R.id.tv_theme, "金黄")
                6 -> holder.setText(R.id.tv_theme, "桔橙")
                7 -> holder.setText(R.id.tv_theme, "油绿")
            }
        }
    }

    //========================================================================================初始化主题色选择列表
    private fun initThemeList() {

        // The order here fixes both the labels and the stored theme index. gray_6 comes first, so
        // the theme resources sit at positions 1 to 7.
        val colorList = mutableListOf( R.color.gray_6, R.color.theme0, R.color.theme1,
            R.color.theme2, R.color.theme3, R.color.theme4, R.color.theme5, R.color.theme6)

        val adapter = ThemeAdapter(colorList, this)
        // With four columns, the eight colors fill two rows.
        RecyclerLayouts.setGridBase(activity, rcv_theme, 4)
        RecyclerLayouts.setItemDecoration(rcv_theme, 20, 20, 0, 0)
        adapter.setOnItemClickListener { _, _, position ->
            ConfirmDialog(activity, object : DismissCallback {
                override fun onDismiss(type: Int) {
                    // Only dismiss type 1 saves and restarts; any other type leaves the theme
                    // unchanged.
                    if (type == 1) {
                        // The position is shifted down by one. Tapping gray_6 at position 0 stores
                        // -1, and tapping theme0 at position 1 stores 0.
                        SharedPrefs.obtainInstance().putInt2("theme", position - 1)
                        // All activities are closed before WelcomeAct opens, because the dialog
                        // says the new theme only applies after a restart.
                        AppManager.getInstance().exitApp()
                        openActivity(WelcomeAct::class.java)
                    }
                }

            }).showDownLeftRight("修改主题色要重启程序才能生效", "取消", "立即重启", 1, true)
        }


        // The adapter is attached only after its click listener is set, so taps work from the
        // first layout.
        rcv_theme.adapter = adapter
    }

    private fun initBackButton() {
        iv_back.setOnClickListener{ finish()}
    }
}
