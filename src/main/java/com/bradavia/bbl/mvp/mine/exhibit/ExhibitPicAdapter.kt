/*
 * Binds each picture URL to a Glide-loaded thumbnail. Tapping a thumbnail opens an XPopup image
 * viewer over the whole picList, starting at the tapped position.
 */
package com.bradavia.bbl.mvp.mine.exhibit

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import popup.XPopupHelper
import ui.GlideImageLoader
import adapter.QuickAdapter

class ExhibitPicAdapter( private val picList:List<String>, private val act: ExhibitAct,private val rcv: RecyclerView):QuickAdapter<String,BaseViewHolder>(R.layout.item_mine_exhibit_pic,picList){

    override fun convert(holder: BaseViewHolder, item: String) {
      val r_pic=holder.getView<ImageView>(R.id.riv_pic)
      Glide.with(act.activity2).load(item).placeholder(R.mipmap.loading_pic).error(R.mipmap.erro).into(r_pic)
      r_pic.setOnClickListener {
          XPopupHelper.Builder(act.activity2).asImageViewer(r_pic, holder.layoutPosition, picList,
              { popupView, position ->
                  val childAt = rcv.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageView>(R.id.riv_pic)
                  if (childAt != null) popupView.updateSrcView(childAt)

              },
              GlideImageLoader(4)
          )
            .isShowSaveButton(false)
            .show()
      }
    }
}
