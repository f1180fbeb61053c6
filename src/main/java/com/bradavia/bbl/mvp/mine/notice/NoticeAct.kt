/*
 * Lists the user's notices and lets them clear all of them after a confirmation. initData sets a
 * delete icon in the header, wires the back and clear-all clicks, and builds the adapter with a
 * loading view before asking the presenter for notices. showNotices then fills the list and shows
 * the clear-all area only while there is something to clear. Rows change layout by noticeType:
 * types 1, 2 and 4 show plain text, while type 3 parses its content as JSON to show order numbers
 * and a send time, and offers a link to SheetDetailAct.
 */
package com.bradavia.bbl.mvp.mine.notice

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Notice
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import kotlinx.android.synthetic.main.act_mine_notice.*
import app.notice.NoticePresenter
import app.notice.NoticeView
import org.json.JSONObject
import adapter.QuickAdapter
import toast.ToastUtil
import ui.RecyclerLayouts
import app.common.CollectionUtils
import app.common.DateUtils

class NoticeAct : BaseMvpActivity<NoticeView, NoticePresenter>(), NoticeView {
    override fun getLayoutId(): Int {
        return R.layout.act_mine_notice
    }

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "消息中心"
        iv_topRight.setBackgroundResource(R.mipmap.delete)
        iv_topRight.visibility = View.VISIBLE
        bindClickListeners()
        initRecyclerView()

        presenter.loadNotices()
    }

    override fun createPresenter(): NoticePresenter {
        return NoticePresenter(this)
    }


    override fun showNotices(noticeList: List<Notice>) {
        if (CollectionUtils.isListEmpty(noticeList)) {
            // The adapter is emptied before the empty view is set, so notices from an earlier load
            // do not stay on screen, and the clear-all area is hidden because there is nothing
            // left to clear.
            adapter!!.setNewData(ArrayList())
            adapter!!.setEmptyView(createEmptyView())
            ll_topRight.visibility = View.GONE
        } else {
            adapter!!.setList(noticeList)
            // The clear-all trigger is visible only while the list has notices.
            ll_topRight.visibility = View.VISIBLE
        }
    }

    /**
     * The presenter's loading callbacks are passed on to the base activity's bHideLoading and
     * bShowLoading.
     */
    override fun hideLoading() {
        bHideLoading()
    }

    override fun showLoading() {
        bShowLoading("请稍后...")
    }

    private var adapter: QuickAdapter<Notice, BaseViewHolder>? = null
    private fun createEmptyView(msg: String? = "没有数据..."): View {
        val emptyView: View = layoutInflater.inflate(R.layout.layout_empty, rcv_notice, false)
        (emptyView.findViewById<View>(R.id.tv_notData) as TextView).text = msg
        emptyView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onEmptyClick(view)
            }
        })
        return emptyView
    }

    private fun createLoadingView(msg: String? = "正在加载..."): View {
        val emptyView: View = layoutInflater.inflate(R.layout.layout_loading, rcv_notice, false)
        (emptyView.findViewById<View>(R.id.tv_loading) as TextView).text = msg
        emptyView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onLoadingClick(view)
            }
        })
        return emptyView
    }

    private fun initRecyclerView() {
        ui.RecyclerLayouts.setBaseVertical(activity, rcv_notice)
        // An anonymous adapter, so that convert and openSheetDetail can call the activity's
        // openActivity directly.
        adapter = object : QuickAdapter<Notice, BaseViewHolder>(R.layout.item_mine_notice, ArrayList<Notice>()) {
            override fun convert(holder: BaseViewHolder, item: Notice) {
                holder.setText(R.id.tv_date, DateUtils.getBeforeDot(item.noticeTime))
                holder.setText(R.id.tv_title, item.title)
                // Types 1, 2 and 4 show the content string as plain text and hide the order block,
                // the divider and the detail link.
                if ((item.noticeType == "1") || item.noticeType == "2" || item.noticeType == "4") {
                    holder.setText(R.id.tv_content, item.content)
                    holder.setGone(R.id.tv_content, false)
                    holder.setGone(R.id.ll_activity, true)
                    holder.setGone(R.id.ll_sheet, true)
                    holder.setGone(R.id.v_line, true)
                    holder.setGone(R.id.ll_detail, true)
                } else if (item.noticeType == "3") {
                    // Type 3 content is a JSON object with escaping backslashes. Every backslash
                    // is stripped so JSONObject can parse it, and a parse error or a missing key
                    // is only logged, after which the order block is still made visible below.
                    try {
                        var autoInfo: String =
                            item.content.replace("\\", "")
                        var json: JSONObject = JSONObject(autoInfo)

                        // getString throws if a key is missing, which skips the remaining setText
                        // calls in this try.
                        holder.setText(R.id.tv_yhSheetNo, json.getString("yhSheetNo") + "")
                        holder.setText(R.id.tv_doSheetNo, json.getString("sheetNo") + "")
                        holder.setText(R.id.tv_sendTime, json.getString("fhTime") + "")
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    holder.setGone(R.id.tv_content, true)
                    holder.setGone(R.id.ll_activity, true)
                    holder.setGone(R.id.ll_sheet, false)
                    holder.setGone(R.id.v_line, false)
                    holder.setGone(R.id.ll_detail, false)
                }

                // 打开订单详情
                holder.getView<LinearLayout>(R.id.ll_detail).setOnClickListener({ v -> openSheetDetail(item, v) })
            }

            // Parses content the same way convert does and passes yhSheetNo to SheetDetailAct
            // under the bundle key "sheetNo". If parsing fails or the key is missing, a toast is
            // shown and no screen opens.
            fun openSheetDetail(item: Notice, v: View?) {
                try {
                    val s = item.content.replace("\\", "")
                    val json = JSONObject(s)
                    var yhSheetNo: String = json.getString("yhSheetNo")
                    val bundle = Bundle()
                    bundle.putString("sheetNo", yhSheetNo)
                    openActivity(SheetDetailAct::class.java, bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.show("订单号解析错误")
                }
            }
        }

        // The loading view stays up as the empty view until showNotices replaces it or fills the
        // list.
        adapter!!.setEmptyView(createLoadingView())
        rcv_notice.adapter = adapter
    }

    private fun bindClickListeners() {
        iv_back.setOnClickListener({ v -> onBackClick(v) })
        // ll_topRight is the clear-all trigger whose visibility showNotices toggles.
        ll_topRight.setOnClickListener(View.OnClickListener({ v -> onClearAllClick(v) }))
    }


    private fun onBackClick(view: View) {
        finish()
    }

    private fun onClearAllClick(view: View) {
        // The dialog reports the chosen button index: only index 1 calls confirmAllNotices, and
        // any other index does nothing.
        ConfirmDialog(activity, object : DismissCallback {
            override fun onDismiss(index: Int) {
                when (index) {
                    1 -> presenter.confirmAllNotices()
                }
            }
        }).showDownLeftRight("是清空全部消息？", "取消", "确定", 1)
    }

    /*----------------------------------------------监听区域------------------------------------------------------*/
    private fun onEmptyClick(view: View?) {
    }

    private fun onLoadingClick(view: View?) {
    }
}
