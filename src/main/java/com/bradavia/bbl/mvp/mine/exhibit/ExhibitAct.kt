/*
 * Shows a list of exhibits, each row with a horizontal strip of pictures and a tap that opens
 * ExhibitUpdateAct for that exhibit. initData sets up the back button, the tab listener and the
 * adapter, then asks the presenter to load. showExhibits is the ExhibitView callback that replaces
 * the rows. Tab clicks re-show one of the two lists held on the presenter, without a new load.
 */
package com.bradavia.bbl.mvp.mine.exhibit

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.StringUtils
import app.net.SupplierUrls
import com.angcyo.tablayout.DslTabLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Exhibit
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.exhibit_update.ExhibitUpdateAct
import exhibit.ExhibitPresenter
import exhibit.ExhibitView
import app.collections.ListUtils
import ui.RecyclerLayouts
import adapter.QuickAdapter

class ExhibitAct : BaseMvpActivity<ExhibitView, ExhibitPresenter>(),ExhibitView{

    lateinit var exhibitAdapter:QuickAdapter<Exhibit, BaseViewHolder>

    var selectedTab:Int=0

    override fun getLayoutId(): Int {
       return R.layout.act_mine_exhibit
    }

    /**
     * initRecyclerView runs before loadExhibits so that exhibitAdapter is initialized before
     * showExhibits can use it.
     */
    override fun initData(bundle: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text="陈列"
        onClick()
        initRecyclerView()
        presenter.loadExhibits()
    }

    /**
     * Null entries are dropped before setList. The no-data view replaces the loading view only
     * when CollectionUtils.isListEmpty reports the raw list, before nulls are removed, as empty.
     */
    override fun showExhibits(exhibitList: MutableList<Exhibit?>?) {
        exhibitAdapter.setList(exhibitList?.filterNotNull())
        if (CollectionUtils.isListEmpty(exhibitList))exhibitAdapter.setEmptyView(createEmptyView())
    }

    /**
     * The view is inflated against rcv_exhibit without attaching, so its layout params suit the
     * RecyclerView. The empty click listener makes the placeholder take taps itself.
     */
    fun  createEmptyView( text:String="没有数据..."):View{
        val  emptyView=layoutInflater.inflate(R.layout.layout_empty,findViewById<RecyclerView>(R.id.rcv_exhibit),false)
        val tv_notData=emptyView.findViewById<TextView>(R.id.tv_notData)
        tv_notData.text=text
        emptyView.setOnClickListener {  }
        return emptyView
    }

    /**
     * Follows the same pattern as createEmptyView. It is set as the initial empty view until the
     * first showExhibits call.
     */
    fun  createLoadingView( text:String="正在加载..."):View{
        val  emptyView=layoutInflater.inflate(R.layout.layout_loading,findViewById<RecyclerView>(R.id.rcv_exhibit),false)
        val tv_loading=emptyView.findViewById<TextView>(R.id.tv_loading)
        tv_loading.text=text
        emptyView.setOnClickListener {  }
        return emptyView
    }


    fun initRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity2, findViewById<RecyclerView>(R.id.rcv_exhibit))
        RecyclerLayouts.setItemDecoration(findViewById<RecyclerView>(R.id.rcv_exhibit),7,7,0,0)

       exhibitAdapter= object :QuickAdapter<Exhibit,BaseViewHolder>(R.layout.item_mine_exhibit, mutableListOf()){
            override fun convert(holder: BaseViewHolder, item: Exhibit) {
                // Only an approveFlag exactly equal to "0" gets the first label; any other value,
                // null included, gets the second.
                holder.setText(R.id.tv_state,if (item.approveFlag == "0") "已拍照" else  "未拍照")
                holder.setText(R.id.tv_exhibitName,item.exhibitName)
                holder.setText(R.id.tv_exhibitMoney,item.exhibitMoney.toString())
                holder.setText(R.id.tv_startDate,DateUtils.getDatePart( item.startDate))
                holder.setText(R.id.tv_endDate,DateUtils.getDatePart(item.endDate))

                // A blank picUrls hides the picture strip and shows tv_nodata; otherwise the
                // reverse.
                if (StringUtils.isBlank(item.picUrls)){
                    holder.setGone(R.id.rcv_displayPic,true)
                    holder.setGone(R.id.tv_nodata,false)
                }else{
                    holder.setGone(R.id.rcv_displayPic,false)
                    holder.setGone(R.id.tv_nodata,true)

                    val picList=ArrayList<String>()
                    // For example, "a.jpg,,b.jpg" splits into three parts, the blank middle one is
                    // skipped, and two URLs result, each prefixed by getExhibitTemplatePicUrl(). A
                    // value with no comma is prefixed whole.
                    if (item.picUrls.contains(",")){
                       val pics= item.picUrls.split(",")
                       for (pic in pics){
                           if(!StringUtils.isBlank(pic)){
                               picList.add(SupplierUrls.getExhibitTemplatePicUrl()+pic)
                           }
                       }
                    }else{
                       picList.add(SupplierUrls.getExhibitTemplatePicUrl()+item.picUrls)
                    }

                    // A fresh picture adapter is attached on every bind, so a recycled row never
                    // keeps the previous exhibit's pictures.
                    initPicRecycler(holder.getView<RecyclerView>(R.id.rcv_displayPic),picList)
                }


                val ll_item=holder.getView<LinearLayout>(R.id.ll_item)
                // The listener is replaced on each bind and captures the current item. The exhibit
                // is passed as a Serializable under the key "exhibit".
                ll_item.setOnClickListener {
                    val bundle=Bundle()
                    bundle.putSerializable("exhibit",item)
                    openActivity(ExhibitUpdateAct::class.java,bundle)
                }
            }
        }
        exhibitAdapter.setEmptyView(createLoadingView())
        findViewById<RecyclerView>(R.id.rcv_exhibit).adapter=exhibitAdapter

    }


    /**
     * The layout is set on every call. rcv is handed to the adapter so the image viewer can find
     * thumbnails in it.
     */
    fun initPicRecycler(rcv:RecyclerView,picList:List<String>){
            RecyclerLayouts.setHorizontalBase(activity2,rcv)
            val adapter=  ExhibitPicAdapter(picList,this@ExhibitAct,rcv)
             rcv.adapter=adapter
             adapter.setList(picList)
    }

    override fun createPresenter(): ExhibitPresenter {
      return   ExhibitPresenter(this)
    }


    fun onClick() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<DslTabLayout>(R.id.tab_layout)
            .configTabLayoutConfig {
                onSelectIndexChange = { index, selectIndexList, reselect, fromClick ->
                     // only react to a newly selected tab chosen by the user
                     if (fromClick && !reselect){
                         // The index comes from the first entry of selectIndexList. Tab 0 shows
                         // presenter.unapprovedExhibits and any other tab shows approvedExhibits.
                         selectedTab=ListUtils.first(selectIndexList).toInt()
                         if (selectedTab==0){
                             showExhibits(presenter.unapprovedExhibits)
                         }else{
                             showExhibits(presenter.approvedExhibits)
                         }
                     }
                }
            }
    }


}
