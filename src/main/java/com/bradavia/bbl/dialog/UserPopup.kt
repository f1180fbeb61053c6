/*
 * Shows a popup, anchored to a tapped image, that lists the saved login accounts for the current
 * client number and lets the user switch to one of them. showUserPopup loads matching LoginUser
 * rows from LitePal and hands them to an attached popup without a shadow background. When the
 * popup is created, it fills a vertical RecyclerView through UserListAdapter. The adapter marks
 * the account whose name matches the stored "username" preference. Tapping any other row sends the
 * user back to LoginAct with that account's credentials.
 */
package com.bradavia.bbl.dialog

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.LoginUser
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import app.home2.MineFragment
import app.net.SupplierUrls
import app.common.AppManager
import app.common.SharedPrefs
import toast.ToastUtil
import popup.XPopupHelper
import org.litepal.LitePal
import ui.RecyclerLayouts
import adapter.QuickAdapter

class UserPopup(var fragment: MineFragment) {

    fun showUserPopup(iv_pic: ImageView) {
        // Only accounts saved under the current client number are listed.
        val list = LitePal.where("clientno = ?",  SupplierUrls.getClientNo().toString()).find(LoginUser::class.java)
        XPopupHelper.Builder(this.fragment.hostActivity)
            .atView(iv_pic)
            .hasShadowBg(false)
            .asCustom(MyCenterPopupView(list)).show()
    }

    inner class MyCenterPopupView(var userList: MutableList<LoginUser>) : AttachPopupView(fragment.hostActivity) {
        override fun onCreate() {
            super.onCreate()
            val rcv_user = findViewById<RecyclerView>(R.id.rcv_user)
            RecyclerLayouts.setBaseVertical(fragment.hostActivity,rcv_user)
            RecyclerLayouts.setItemDecoration(rcv_user,5,5,0,0)
            // The outer UserPopup is passed in so that the adapter can reach the fragment when it
            // needs to navigate.
            rcv_user.adapter = UserListAdapter(this@UserPopup, userList)
        }

        /**
         * Capped at 60% of XPopupUtils.getAppHeight(context), e.g. 2000 gives 1200.
         */
        override fun getMaxHeight(): Int {
            return (XPopupUtils.getAppHeight(context) * 0.6f).toInt()
        }

        override fun getPopupWidth(): Int {
            // The width is 85% of the app width, so 1080 gives 918.
            return (XPopupUtils.getAppWidth(context) * 0.85f).toInt()
        }

        override fun getImplLayoutId(): Int {
            return com.bradavia.bbl.R.layout.popup_login_user
        }
    }

    class UserListAdapter(private val popup: UserPopup, list: MutableList<LoginUser>) : QuickAdapter<LoginUser, BaseViewHolder>(com.bradavia.bbl.R.layout.item_login_user, list) {
        override fun convert(holder: BaseViewHolder, item: LoginUser) {
            holder.setText(com.bradavia.bbl.R.id.tv_userName, item.userName)
            holder.setText(com.bradavia.bbl.R.id.tv_branchName, item.branchName)
            // The check icon is set on every row, and the visibility below decides which row
            // actually shows it.
            holder.setImageResource(com.bradavia.bbl.R.id.iv_delete,com.bradavia.bbl.R.mipmap.check_on)
            // This is read on each bind, and the click listener captures it, so a tap compares
            // against the value from bind time.
            val currentUser = SharedPrefs.getInstance().getStringOr("username","")
            //判断是不是当前登录用户
            if(currentUser == item.userName){
                holder.setVisible(com.bradavia.bbl.R.id.iv_delete,true)
            }else{
                holder.setVisible(com.bradavia.bbl.R.id.iv_delete,false)
            }
            holder.getView<LinearLayout>(com.bradavia.bbl.R.id.ll_item).setOnClickListener {
                //点击的是当前登录用户
                if(currentUser == item.userName) {
                    ToastUtil.show("当前已登录")
                }else {
                    // LoginAct receives the account through the "username" and "pass" keys.
                    val bundle = Bundle()
                    bundle.putString("username", item.userName)
                    bundle.putString("pass", item.userPass)
                    // Login state is cleared before the activities are finished, so the login
                    // screen that opens next starts from a logged-out state.
                    SharedPrefs.getInstance().putBoolean2("loginState",false)
                    AppManager.getInstance().finishAllActivities()
                    popup.fragment.openActivity(LoginAct::class.java, bundle)
                }
            }
        }
    }

}
