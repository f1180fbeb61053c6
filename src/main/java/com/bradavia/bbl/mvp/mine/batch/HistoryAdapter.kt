/*
 * Lists stored search keywords for BatchAct and works directly on that activity's views and
 * presenter. Tapping a keyword fills the search field and searches for it. Tapping delete removes
 * the row from the list and from storage, and the history panel is hidden once no rows remain.
 */
package com.bradavia.bbl.mvp.mine.batch

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.SearchHistory

import org.litepal.LitePal

import adapter.QuickAdapter

import app.common.CollectionUtils

import kotlinx.android.synthetic.main.act_mine_batch.*

/** 搜索历史 */
class HistoryAdapter(list: MutableList<SearchHistory>, private val act: BatchAct) :
    QuickAdapter<SearchHistory, BaseViewHolder>(R.layout.item_goods_history_search, list) {

    override fun convert(holder: BaseViewHolder, item: SearchHistory) {
        holder.setText(R.id.tv_keyword, item.keyword)
        holder.getView<TextView>(R.id.tv_keyword).setOnClickListener {
            act.et_content.setText(item.keyword)
            act.presenter.searchGoods(item.keyword)
        }
        holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
            remove(item)
            // Deletes every stored row with this keyword and searchType "2", so stored duplicates
            // of the keyword go as well.
            LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", item.keyword, "2")
            if (CollectionUtils.isListEmpty(data)) {
                act.ll_history.visibility = View.GONE
            }
        }
    }
}
