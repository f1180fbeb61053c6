/*
 * Binds each PopupHome entry in the multi-entry home dialog to a row image. The image is loaded
 * from the popup picture base URL followed by the entry's picUrl.
 */
package com.bradavia.bbl.dialog

import com.chad.library.adapter.base.BaseQuickAdapter
import android.widget.ImageView
import app.net.SupplierUrls
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.PopupHome

class PopupHomeAdapter(val popup: HomePopup, val centerView: HomePopup.MyCenterPopupView, list: MutableList<PopupHome>): BaseQuickAdapter<PopupHome, BaseViewHolder>(R.layout.item_home_popup, list){

    /**
     * Listeners are attached right after the load starts, through the dialog's bindPopupClick.
     * This way each row reacts to its own popupType exactly like the single-image case.
     */
    override fun convert(helper: BaseViewHolder, item: PopupHome) {
        val picUrl = SupplierUrls.getHomePopupPicUrl() + item.picUrl
        val iv=helper.getView<ImageView>(R.id.iv_pic);
        Glide.with(popup.activity)
            .load(picUrl)
            .error(R.mipmap.erro)
            .into(iv)
            .let { centerView.bindPopupClick(item,iv) }
    }
}
