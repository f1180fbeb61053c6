/*
 * Shows one Exhibit taken from the intent bundle and lets the user attach photos of it and submit
 * them. It fills a header with the exhibit's status, name, money and dates, and shows a horizontal
 * list of template pictures. It also shows a vertical list of photo tiles. The mutable
 * uploadImages list backs the photo adapter through setNewData, and the upload, submit and
 * back-press code all read the per-item uploadState values in it. setupPhotoRecycler must run
 * before anything force-unwraps photoAdapter. Submitting joins the netUrl of every uploaded tile
 * with commas and passes the result to the presenter.
 */
package com.bradavia.bbl.mvp.mine.exhibit_update

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Exhibit
import com.bradavia.bbl.bean.UploadImage
import com.bradavia.bbl.dialog.SelectPhotoPopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import adapter.QuickAdapter
import app.common.DateUtils
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import mvp.ExhibitUpdatePresenter
import mvp.ExhibitUpdateView
import app.net.SupplierUrls
import popup.XPopupHelper
import toast.ToastUtil
import ui.GlideImageLoader
import ui.RecyclerLayouts

class ExhibitUpdateAct : BaseMvpActivity<ExhibitUpdateView, ExhibitUpdatePresenter>(), ExhibitUpdateView {

    /**
     * Assigned in initData. The click listeners set up earlier in initClick only read it when
     * tapped, so they see the assigned value.
     */
    private lateinit var exhibit: Exhibit
    /**
     * Null until setupPhotoRecycler runs. initData and the submit listener use !! on it, so they
     * rely on that call having happened.
     */
    var photoAdapter: QuickAdapter<UploadImage, BaseViewHolder>? = null
    /**
     * This is the same list instance that is passed to setNewData. Items are added to it and then
     * setNewData is called again, so the adapter shows them. onBackPressed scans it for unfinished
     * uploads.
     */
    val uploadImages = mutableListOf<UploadImage>()

    /* ===================== 生命周期 ===================== */

    override fun getLayoutId(): Int = R.layout.act_exhibit_update

    override fun createPresenter(): ExhibitUpdatePresenter = ExhibitUpdatePresenter(this)

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "上传陈列"
        initClick()

        // Uses !! and an unchecked cast. A missing "bundle" extra, or an "exhibit" value that is
        // not an Exhibit, throws here.
        exhibit = intent.getBundleExtra("bundle")!!.getSerializable("exhibit") as Exhibit

        /** 显示陈列信息 */
        findViewById<TextView>(R.id.tv_state).text = if (exhibit.approveFlag == "0") "已拍照" else "未拍照"
        findViewById<TextView>(R.id.tv_exhibitName).text = exhibit.exhibitName
        findViewById<TextView>(R.id.tv_exhibitMoney).text = "${exhibit.exhibitMoney}"
        findViewById<TextView>(R.id.tv_startDate).text = DateUtils.getDatePart(exhibit.startDate)
        findViewById<TextView>(R.id.tv_endDate).text = DateUtils.getDatePart(exhibit.endDate)

        /** 显示陈列模板 */
        if (StringUtils.isBlank(exhibit.picUrls)) {
            findViewById<RecyclerView>(R.id.rcv_displayPic).visibility = View.GONE
            findViewById<TextView>(R.id.tv_nodata).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.rcv_displayPic).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_nodata).visibility = View.GONE
            val picList = mutableListOf<String>()
            // Splits a comma list and skips blank pieces. For example, "a.jpg,,b.jpg" gives two
            // URLs, each prefixed with the template base URL. With no comma, the whole value is
            // used as one name. It cannot be blank here, because the blank case was handled above.
            if (exhibit.picUrls.contains(",")){
                exhibit.picUrls.split(",").forEach {
                    if (!StringUtils.isBlank(it)){
                        picList.add("${SupplierUrls.getExhibitTemplatePicUrl()}$it")
                    }
                }
            }else{
                picList.add("${SupplierUrls.getExhibitTemplatePicUrl()}${exhibit.picUrls}")
            }
            // Only reached when there is at least one template picture to show.
            setupPicList(picList)
        }


        /** 显示陈列图片 */
        setupPhotoRecycler()
        // Only an approveFlag of "0" with stored photo names gives a read-only view. The submit
        // button is hidden, and each photo gets state 5, so its tile shows no overlay or delete
        // icon and tapping it opens a preview.
        if (exhibit.approveFlag == "0" && !StringUtils.isBlank(exhibit.flowPicUrls)) {
            //已拍照
            findViewById<Button>(R.id.bt_submit).visibility = View.GONE
            if (exhibit.flowPicUrls.contains(",")){
                exhibit.flowPicUrls.split(",").forEach {
                    if (!StringUtils.isBlank(it)){
                        // Stored photo names are relative and need the app exhibit picture base
                        // URL, which differs from the template base URL used above.
                        val url = "${SupplierUrls.getAppExhibitPicUrl()}$it"
                        val image = UploadImage("", url, 5)
                        uploadImages.add(image)
                    }
                }
                photoAdapter!!.setNewData(uploadImages)
            }else{
                val url = "${SupplierUrls.getAppExhibitPicUrl()}${exhibit.flowPicUrls}"
                val image = UploadImage("", url, 5)
                uploadImages.add(image)
                photoAdapter!!.setNewData(uploadImages)
            }
        } else {
            //未拍照
            val newItem = UploadImage()
            // An UploadImage with blank localUrl and netUrl is drawn as the "add photo" tile, and
            // tapping it opens the photo picker.
            uploadImages.add(newItem)
            photoAdapter!!.setNewData(uploadImages)
        }
    }

    /* ===================== View 回调 ===================== */

    override fun dismissLoading() {
        bHideLoading()
    }

    override fun showSubmitting() {
        bShowLoading("提交中，请稍后...")
    }

    override fun showSubmitSuccess() {
        // The dialog closes the screen only when it reports result code 1, the same code passed to
        // showDownRight.
        ConfirmDialog(getActivity2(), object : DismissCallback {
            override fun onDismiss(dialogResultCode: Int) {
                if (dialogResultCode == 1) finish()
            }
        }).showDownRight("提交成功", "返回", 1)
    }

    /* ===================== 点击事件绑定 ===================== */

    fun initClick() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(R.id.bt_submit).setOnClickListener {
            // Collects the netUrl of every adapter item followed by a comma. Tiles with a blank
            // netUrl, such as the add tile or photos not yet uploaded, are left out.
            val picStr = StringBuffer()
            photoAdapter!!.data.forEach {
                if (!StringUtils.isBlank(it.netUrl)) {
                    picStr.append(it.netUrl + ",")
                }
            }
            if (picStr.isNotEmpty()) {
                // Drops the trailing comma. For example, "u1,u2," becomes "u1,u2".
                val picUrls = picStr.substring(0, picStr.length - 1)
                presenter.submitExhibit(exhibit.salesmanNo, exhibit.exhibitNo, picUrls)
            } else {
                // Shown when no tile has an uploaded URL, so nothing is submitted.
                ToastUtil.show("请上传陈列图片")
            }
        }
    }

    /* ===================== 陈列图片相关 ===================== */

    fun setupPicList(picList: MutableList<String>) {
        RecyclerLayouts.setHorizontalBase(getActivity2(), findViewById<RecyclerView>(R.id.rcv_displayPic))
        // The same list is given both to the constructor and to setList. PicAdapter also keeps it
        // for the image viewer.
        val adapter = PicAdapter(picList)
        findViewById<RecyclerView>(R.id.rcv_displayPic).adapter = adapter
        adapter.setList(picList)
    }

    private inner class PicAdapter(val picList: MutableList<String>) : QuickAdapter<String, BaseViewHolder>(R.layout.item_mine_exhibit_pic, picList) {
        override fun convert(holder: BaseViewHolder, item: String) {
            val riv_pic = holder.getView<ImageView>(R.id.riv_pic)
            //显示图片
            Glide.with(getActivity2()).load(item)
                    .placeholder(R.mipmap.loading_pic).error(R.mipmap.erro).into(riv_pic)
            //点击放大图片
            riv_pic.setOnClickListener {
                // The viewer opens at the tapped position. As the user swipes, the callback points
                // the viewer at the thumbnail for the current position, so closing animates back
                // to that thumbnail. If that row is not laid out, the lookup is null and the
                // source view is left unchanged.
                XPopupHelper.Builder(getActivity2())
                        .asImageList(riv_pic, holder.layoutPosition, picList, { popupView, position ->
                            //必须指定从哪个View开始动画
                            val iv = findViewById<RecyclerView>(R.id.rcv_displayPic).findViewHolderForAdapterPosition(position)
                                    ?.itemView?.findViewById<ImageView>(R.id.riv_pic)
                            if (iv != null) popupView.updateSrcView(iv)
                        }, GlideImageLoader(4))
                        .setEnableDrag(false)
                        .show()

            }
        }
    }

    /* ===================== 陈列拍照上传相关 ===================== */

    fun setupPhotoRecycler() {
        RecyclerLayouts.setBaseVertical(getActivity2(), findViewById<RecyclerView>(R.id.rcv_photo))
        // Starts empty. initData replaces its data with uploadImages through setNewData.
        photoAdapter = object : QuickAdapter<UploadImage, BaseViewHolder>(R.layout.item_mine_exhibit_photo, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: UploadImage) {
                val iv_pic = holder.getView<ImageView>(R.id.iv_pic)
                //显示图片
                if (StringUtils.isBlank(item.localUrl) && StringUtils.isBlank(item.netUrl)) {
                    //添加图片
                    holder.setImageResource(R.id.iv_pic, R.mipmap.add_photo)
                    //上传状态gone
                    holder.setGone(R.id.ll_uploding, true)
                    holder.setGone(R.id.ll_fail, true)
                    //删除按钮gone
                    holder.setGone(R.id.iv_delete, true)
                } else {
                    //上传图片
                    if (!StringUtils.isBlank(item.localUrl)) {
                        // A local file path takes precedence over the network URL. This lets a
                        // freshly picked photo appear before its upload finishes.
                        Glide.with(getActivity2()).load(item.localUrl)
                                .placeholder(R.mipmap.loading_pic).error(R.mipmap.erro).into(iv_pic)
                    } else {
                        Glide.with(getActivity2()).load(item.netUrl)
                                .placeholder(R.mipmap.loading_pic).error(R.mipmap.erro).into(iv_pic)
                    }
                    // Overlay by uploadState: 1 shows uploading, 2 shows failure, 4 shows the
                    // handling panel, and 5 hides every overlay and the delete icon. Any other
                    // value shows only the delete icon.
                    if (item.uploadState == 1) {
                        //上传中
                        holder.setGone(R.id.ll_uploding, false)
                        holder.setGone(R.id.ll_fail, true)
                        holder.setGone(R.id.ll_handle, true)
                        holder.setGone(R.id.iv_delete, true)
                    } else
                        if (item.uploadState == 2) {
                            //上传失败
                            holder.setGone(R.id.ll_uploding, true)
                            holder.setGone(R.id.ll_fail, false)
                            holder.setGone(R.id.ll_handle, true)
                            holder.setGone(R.id.iv_delete, true)
                        } else
                            if (item.uploadState == 4) {
                                //待接口审批
                                holder.setGone(R.id.ll_uploding, true)
                                holder.setGone(R.id.ll_fail, true)
                                holder.setGone(R.id.ll_handle, false)
                                holder.setGone(R.id.iv_delete, true)
                            } else if (item.uploadState == 5) {
                            //上传完成
                            holder.setGone(R.id.ll_uploding, true)
                            holder.setGone(R.id.ll_fail, true)
                            holder.setGone(R.id.ll_handle, true)
                            holder.setGone(R.id.iv_delete, true)
                        } else {
                            //准备上传
                            holder.setGone(R.id.ll_uploding, true)
                            holder.setGone(R.id.ll_fail, true)
                            holder.setGone(R.id.ll_handle, true)
                            holder.setGone(R.id.iv_delete, false)
                        }
                }
                //删除图片
                holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
                    // Both delete controls remove this item from the adapter's data.
                    remove(item)
                }
                //删除图片
                holder.getView<TextView>(R.id.tv_delete).setOnClickListener {
                    remove(item)
                }
                //上传图片
                val tv_upload = holder.getView<TextView>(R.id.tv_upload)
                tv_upload.setOnClickListener {
                    // Marks the item as state 4 and switches this row to the handling panel
                    // straight away, before the presenter starts the upload, so the row does not
                    // wait for a rebind.
                    item.uploadState = 4
                    holder.setGone(R.id.ll_handle, false)
                    holder.setGone(R.id.ll_uploding, true)
                    holder.setGone(R.id.ll_fail, true)
                    holder.setGone(R.id.iv_delete, true)
                    presenter.uploadPic(item)
                }
                //点击图片事件
                val fl_item = holder.getView<FrameLayout>(R.id.fl_item)
                fl_item.setOnClickListener {
                    // Uploaded photos (state 5) open a full-screen preview of their netUrl. Every
                    // other tile reacts only if it is the blank add tile; taps on photos in other
                    // states do nothing.
                    if (item.uploadState == 5) {
                        XPopupHelper.Builder(getActivity2())
                                .asSingleImage(iv_pic, item.netUrl, GlideImageLoader(1))
                                .setEnableDrag(false)
                                .show()
                    } else {
                        if (StringUtils.isBlank(item.localUrl) && StringUtils.isBlank(item.netUrl)) {
                            SelectPhotoPopup(getActivity2()).show(object : SelectPhotoPopup.IPicResult {
                                override fun onPicked(imagePath: String) {
                                    // The picked photo starts with its local path and state 4. It
                                    // is inserted at index 0, so the add tile created in initData
                                    // stays last. The list is then re-set on the adapter, and the
                                    // upload begins.
                                    val newItem = UploadImage(imagePath, "", 4)
                                    uploadImages.add(0, newItem)
                                    photoAdapter!!.setNewData(uploadImages)
                                    //上传图片
                                    presenter.uploadPic(newItem)
                                }
                            })
                        }
                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.rcv_photo).adapter = photoAdapter
    }

    /** 图片上传结果通知 */
    override fun onUploadFinished(netUrl: String, isExhibit: Boolean) {
        // Rebinds every row so each tile's overlay follows the uploadState and URLs now held on
        // its UploadImage. Neither parameter is read here.
        photoAdapter?.notifyDataSetChanged()
    }

    /* ===================== 返回逻辑 ===================== */

    override fun onBackPressed() {
        // 有未上传完成的图片时提示确认
        val shouldConfirm = uploadImages.any {
            // Only states 0 and 5 count as finished. Any tile that is uploading, failed or waiting
            // makes the user confirm before leaving.
            it.uploadState != 0 && it.uploadState != 5
        }
        if (shouldConfirm) {
            // Result code 1, paired with the "退出" button, closes the screen; any other result
            // keeps the user on the page.
            ConfirmDialog(getActivity2(), object : DismissCallback {
                override fun onDismiss(dialogResultCode: Int) {
                    if (dialogResultCode == 1) finish()
                }
            }).showDownLeftRight("已选择照片，确定退出？", "再等等", "退出", 1)
        } else {
            finish()
        }
    }
}
