/*
 * Searches places by keyword with AMap input tips and returns the chosen Tip to the calling
 * screen. Typing is debounced: each text change replaces a pending handler message, so searchTips
 * runs 500 ms after the last edit, while the keyboard search action searches at once. searchSeq
 * numbers the requests so only the latest callback refills the shared tips list, and clearing the
 * text bumps it so that results still in flight are dropped. LocationAdapter draws each tip and
 * colors the current keyword inside its name.
 */
package com.bradavia.bbl.mvp.about_login.location

import com.chad.library.adapter.base.BaseQuickAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.core.content.ContextCompat
import com.amap.api.services.core.AMapException
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import kotlinx.android.synthetic.main.act_login_search_location.*
import app.linker.TextLinker

class SearchLocationAct : BaseActivity() {

    companion object {

    }

    override fun getLayoutId() = R.layout.act_login_search_location

    private lateinit var adapter: LocationAdapter
    /**
     * The same list object is given to the adapter and refilled in place by every search.
     */
    private val tips: MutableList<Tip> = mutableListOf()
    /**
     * Number of the latest search request; callbacks carrying an older number are ignored.
     */
    private var searchSeq = 0

    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "位置搜索"
        iv_back.setOnClickListener { onBackClick(it) }
        rlv_search.layoutManager = LinearLayoutManager(this)
        val baseThemeColor = ContextCompat.getColor(activity, baseThemeResId)
        adapter = LocationAdapter(tips, baseThemeColor)
        val view = layoutInflater.inflate(R.layout.layout_empty, rlv_search.parent as ViewGroup, false)
        adapter.setEmptyView(view)
        // The empty view stays hidden until a search finishes with no results, so nothing reads as
        // empty before the user types.
        adapter.isUseEmpty = false
        rlv_search.adapter = adapter

        et_search.setOnEditorActionListener { view, actionId, event ->
            onEditorAction(view, actionId, event)
        }
        focusAndShowKeyboard(et_search)
        et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Dropping the pending message leaves only the last edit alive. For example,
                // typing "a" then "ab" within 500 ms sends a single search for "ab".
                handler.removeMessages(2003)
                val message = handler.obtainMessage()
                message.what = 2003
                message.obj = s.toString()
                handler.sendMessageDelayed(message, 500)
            }
        })
        adapter.setOnItemClickListener { adapter1, view, position ->
            onItemClick(adapter1, view, position)
        }

    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Old suggestions are cleared at once, before the async search returns.
            tips.clear()
            adapter.setList(tips)
            searchTips(et_search.text.toString())
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                currentFocus!!.windowToken,

                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
        // Returning false lets the editor's default action handling continue.
        return false
    }

    fun onItemClick(adapter: BaseQuickAdapter<*, *>, v: View, position: Int) {
        val intent = Intent()
        // Returns the tip at the clicked row under "location" with result code MEDIUM_DELAY, which
        // the caller has to match.
        intent.putExtra("location", tips[position])
        setResult(MEDIUM_DELAY, intent)
        finish()
    }

    private fun handleSearchMessage(msg: Message): Boolean {
        val keyword = msg.obj as String
        if (keyword.isNotEmpty()) {
            searchTips(keyword)
        } else {
            // Bumping the counter makes any search still in flight drop its result instead of
            // refilling the list after it was cleared.
            searchSeq++
            tips.clear()
            adapter.setList(tips)
        }
        // True marks the message as handled.
        return true
    }

    /**
     * Bound to the main looper so list updates run on the UI thread.
     */
    val handler =
        Handler(Looper.getMainLooper()) { msg: Message -> this.handleSearchMessage(msg) }

    private fun searchTips(keyword: String) {
        val inputquery = InputtipsQuery(keyword, "")
        // cityLimit false keeps results from being limited to one city.
        inputquery.cityLimit = false
        val inputTips = Inputtips(this, inputquery)
        // For example, searches for "a" then "ab" get numbers 1 and 2. If the result for "a"
        // arrives after "ab" was sent, searchSeq is 2, so it is dropped.
        val seq = ++searchSeq
        inputTips.setInputtipsListener { result, rCode ->
            if (seq == searchSeq) {
                onInputTipsResult(keyword, result, rCode)
            }
        }
        inputTips.requestInputtipsAsyn()
    }

    private fun onInputTipsResult(keyword: String, result: MutableList<Tip>, rCode: Int) {
        // The list is cleared even when rCode is an error, so a failed search shows the empty
        // state instead of stale rows.
        tips.clear()
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (!result.isNullOrEmpty()) {
                result.forEach {
                    // Keeps a tip if it has either a point or a POI id.
                    if (it.point != null || it.poiID.isNotEmpty()) { // 过滤没有经纬度的
                        tips.add(it)
                    }
                }
            }
        }
        // The keyword is set before setList so the rebound rows highlight the term that produced
        // them.
        adapter.setKeyword(keyword)
        // The empty view shows only when this search left no tips.
        adapter.isUseEmpty = tips.isEmpty()
        adapter.setList(tips)
    }

    private fun focusAndShowKeyboard(v: EditText) {
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        v.requestFocus()

        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm!!.showSoftInput(v, 0)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Removes pending debounced messages so no search starts after the screen is destroyed.
        handler.removeCallbacksAndMessages(null)
    }


    /**
     * Each row shows district plus address as its description and the tip name with matches of the
     * keyword drawn in highlightColor through TextLinker.
     */
    class LocationAdapter(
        data: MutableList<Tip>,
        private var highlightColor:Int,
    ) : BaseQuickAdapter<Tip, BaseViewHolder>(
        R.layout.item_location_search, data
    ) {

        /**
         * Stays empty until the first result arrives, so rows bound before then get an empty
         * keyword.
         */
        private var keyword:String = ""

        override fun convert(
            helper: BaseViewHolder,
            item: Tip
        ) {
            helper.setText(
                R.id.tv_search_name_dec,
                item.district + item.address
            )

            val highlighterKeywords = arrayOf(keyword)
            TextLinker.Builder().setText(item.name)
                .setTextView(helper.getView(R.id.tv_search_name))
                .setKeywords(
                    highlighterKeywords
                )
                .setColor(highlightColor)
                .build()
        }

        fun setKeyword(searchString: String) {
            keyword = searchString
        }

    }

}
