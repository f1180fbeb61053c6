/*
 * Implements the goods search screen: the user types, scans, or picks a hot word, history entry or
 * name suggestion, and each path ends in presenter.searchItems with the text and the current
 * searchType. The presenter reports back through the GoodsGroupCallback methods, and
 * onGroupsLoaded swaps the hot-word, history and suggestion panels for the sticky grouped result
 * list. A single text watcher on et_search shows these panels again when the field goes blank and
 * drives the local name suggestions while it has text. Cart count and total are read from AppState
 * on start and on restart, and string events on the default EventBus tell other screens to recount
 * or open the cart.
 */
package com.bradavia.bbl.mvp.goods.search_goods

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.QuickAdapter
import app.goods.category.CartFlyAnimator
import com.angcyo.tablayout.DslTabLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.donkingliang.groupedadapter.widget.StickyHeaderLayout
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.GoodsName
import com.bradavia.bbl.bean.SearchHistory
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.utils.view.WaterMarkView
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.SharedPrefs
import app.common.StringUtils
import org.greenrobot.eventbus.EventBus
import cart.goods.CartGroupAdapter
import cart.goods.GoodsGroupCallback
import org.litepal.LitePal
import app.permission.PermissionRequester
import app.goods.promo.PromotionHelper
import app.permission.scope.DeniedScope
import app.permission.scope.RationaleScope
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import ui.RecyclerLayouts

/**
 * The activity is its own presenter view: createPresenter passes this to SearchGoodsPresenter,
 * which calls back through the GoodsGroupCallback overrides below.
 */
class SearchGoodsAct : BaseMvpActivity<GoodsGroupCallback, SearchGoodsPresenter>(),
    GoodsGroupCallback {

    /**
     * Created in initData over presenter.goodsGroups, so onGroupsLoaded and onRestart may only run
     * after initData.
     */
    private lateinit var goodsAdapter: CartGroupAdapter
    /**
     * Must be built by initKeywordList before the first text change, because
     * loadKeywordSuggestions calls setList on it.
     */
    lateinit var keywordAdapter: QuickAdapter<GoodsName, BaseViewHolder>

    override fun getLayoutId(): Int = R.layout.act_goods_search

    override fun createPresenter(): SearchGoodsPresenter = SearchGoodsPresenter(this)

    /**
     * Order matters here: listeners are bound before the lists exist, but the text watcher only
     * fires on user or programmatic edits, which come after initData returns.
     */
    override fun initData(b: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "商品搜索"
        findViewById<ImageView>(R.id.iv_clean).visibility = View.GONE
        // The watermark with the admin's branch number is set only when currentAddress is exactly
        // "1"; otherwise the view keeps whatever text it had.
        if (AppState.currentAddress == "1") {
            findViewById<WaterMarkView>(R.id.wmv).setMarkText(
                AppState.admin.branchNo
            )
        }
        bindListeners()
        refreshCartSummary()
        RecyclerLayouts.setGridBase(activity2, findViewById<RecyclerView>(R.id.rcv_hotSearch), 3)
        RecyclerLayouts.setItemDecoration(
            findViewById<RecyclerView>(R.id.rcv_hotSearch),
            20,
            20,
            20,
            20
        )
        RecyclerLayouts.setBaseVertical(activity2, findViewById<RecyclerView>(R.id.rcv_history))
        loadHotSearchWords()
        loadSearchHistory()
        initKeywordList()
        val recyclerView = findViewById<RecyclerView>(R.id.rcv_goods)
        recyclerView.layoutManager = LinearLayoutManager(activity2)
        // Starts with the presenter's current groups; later results replace groupList instead of
        // building a new adapter.
        goodsAdapter = CartGroupAdapter(this, presenter.goodsGroups)
        recyclerView.adapter = goodsAdapter
    }

    /**
     * Any result, even an empty one, hides all three input-side panels, including a suggestion
     * list that a setText earlier in the same search flow had reopened.
     */
    override fun onGroupsLoaded(groups: List<GoodsGroup>?) {
        findViewById<StickyHeaderLayout>(R.id.sticky_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_hotSearch).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rcv_keyword).visibility = View.GONE

        // Null and empty lists both show the adapter's empty view without touching groupList, so
        // the old rows stay behind the empty view.
        if (CollectionUtils.isListEmpty(groups)) {
            goodsAdapter.showEmptyView(true)
        } else {
            goodsAdapter.showEmptyView(false)
            goodsAdapter.groupList = groups!!
            goodsAdapter.notifyDataSetChanged()
            if (groups.isNotEmpty()) {
                // Jumps back to the top so a new result set is not shown from the old scroll
                // offset.
                findViewById<RecyclerView>(R.id.rcv_goods).scrollToPosition(0)
            }
        }
    }

    override fun onLoadFinished() {
        bHideLoading()
    }

    /**
     * Shown before the presenter queries and hidden again by onLoadFinished.
     */
    override fun onLoadStarted() {
        bShowLoading("正在查询...")
    }

    /**
     * Animates the tapped goods image across rl_content toward the cart button tv_toCart.
     */
    fun startFlyToCartAnimation(imageView: ImageView) {
        CartFlyAnimator.startFly(
            activity2,
            imageView,
            findViewById<RelativeLayout>(R.id.rl_content),
            findViewById<TextView>(R.id.tv_toCart)
        )
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        // DEFAULT_DELAY is the request code that onCameraPermissionResult passes to
        // ScanUtil.startScan, so only results from this screen's scanner are handled here.
        if (requestCode == DEFAULT_DELAY) {
            val scanResult = data.getParcelableExtra<HmsScan>("SCAN_RESULT") ?: return
            val barcodeText = scanResult.showResult
            if (StringUtils.isBlank(barcodeText)) return
            // Example: with tag parsing on, "12o34o567o8" splits into four parts and "567" is
            // searched; "12o34" has only two parts and is searched unchanged.
            var shouldProcessTag = barcodeText
            // Price-tag parsing follows the "priceTag" preference. When that preference is unset,
            // StatusChecker.isEarlyStatus decides.
            if (SharedPrefs.getInstance().getBooleanOr(
                    "priceTag",
                    StatusChecker.isEarlyStatus()
                )
            ) {
                // Price tag codes carry the item number as the third of four "o"-separated parts
                if (shouldProcessTag.contains("o")) {
                    val segments = shouldProcessTag.split("o")
                    if (segments.size == 4) {
                        shouldProcessTag = segments[2]
                    }
                }
            }
            // setText fires the text watcher first, so with searchType 0 the suggestion list opens
            // until onGroupsLoaded hides it.
            findViewById<EditText>(R.id.et_search).setText(shouldProcessTag)
            presenter.searchItems(shouldProcessTag, this.searchType)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every destroy, including the one after onToCartClick, posts "count_cart" so listeners
        // can recount the cart.
        EventBus.getDefault().post("count_cart")
    }

    /**
     * Redraws the rows and the totals from AppState each time the activity comes back to the
     * foreground, since the cart state they read lives outside this screen.
     */
    override fun onRestart() {
        super.onRestart()
        goodsAdapter.notifyDataSetChanged()
        refreshCartSummary()
    }

    /**
     * Index of the selected tab, set only by the tab listener; 0 is the name, barcode and number
     * search that also gets live suggestions, and any other index uses the brand hint.
     */
    var searchType = 0

    /**
     * Reads the cart list for the admin's dbBranchNo from AppState.goodsByCategory; a missing or
     * empty list shows "0" and "0.0".
     */
    fun refreshCartSummary() {
        val allCartGoods =
            AppState.goodsByCategory[AppState.admin.dbBranchNo]
        if (!CollectionUtils.isListEmpty(allCartGoods)) {
            // The count sums every item's count, but the money only sums items with count above 0;
            // for counts 2, 0 and 3 the badge shows 5, and only the first and third add calcPrice
            // times count to the total.
            findViewById<TextView>(R.id.tv_count).text =
                allCartGoods!!.sumOf { it.count }.toInt().toString()
            val positiveItems: List<Goods> = allCartGoods.filter { it.count > 0 }
            val totalPrice = positiveItems.sumOf {
                NumberFormatter.multiplyDouble(
                    PromotionHelper.calcPrice(
                        it
                    ), it.count
                )
            }
            findViewById<TextView>(R.id.tv_money).text =
                NumberFormatter.formatDouble(totalPrice)
        } else {
            findViewById<TextView>(R.id.tv_count).text = "0"
            findViewById<TextView>(R.id.tv_money).text = "0.0"
        }
    }

    /**
     * Collects up to six hot words in setting order, skipping blank ones, so words 1, 3 and 6 set
     * give a list of three in that order.
     */
    fun loadHotSearchWords() {
        val words: MutableList<String> = ArrayList<String>()
        val cs = AppState.commonSetting
        if (!StringUtils.isBlank(cs.searchHotWord1)) words.add(cs.searchHotWord1)
        if (!StringUtils.isBlank(cs.searchHotWord2)) words.add(cs.searchHotWord2)
        if (!StringUtils.isBlank(cs.searchHotWord3)) words.add(cs.searchHotWord3)
        if (!StringUtils.isBlank(cs.searchHotWord4)) words.add(cs.searchHotWord4)
        if (!StringUtils.isBlank(cs.searchHotWord5)) words.add(cs.searchHotWord5)
        if (!StringUtils.isBlank(cs.searchHotWord6)) words.add(cs.searchHotWord6)

        // With no words the whole hot-search block is hidden rather than showing an empty grid.
        if (CollectionUtils.isListEmpty(words)) {
            findViewById<LinearLayout>(R.id.ll_hotSearch).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_hotSearch).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rcv_hotSearch).adapter = HotSearchAdapter(words, this)
        }
    }

    /**
     * Only history rows stored with searchType "1" are read, whatever tab is selected.
     */
    fun loadSearchHistory() {
        val histories =
            LitePal.where("searchType = ?", "1").find(SearchHistory::class.java)
        // asReversed returns a reversed view of the query result, so the adapter shows the rows
        // last first and removals go through to the same list.
        val recentHistories = histories.asReversed()
        if (CollectionUtils.isListEmpty(recentHistories)) {
            findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_history).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rcv_history).adapter =
                HistoryAdapter(recentHistories, this)
        }
    }

    /**
     * Runs on each text change while searchType is 0 and queries the local GoodsName table
     * directly, not the presenter.
     */
    fun loadKeywordSuggestions() {
        val query = findViewById<EditText>(R.id.et_search).text.toString()
        val chars = query.toCharArray()
        // Matches item names containing the typed characters in order
        val pattern = StringBuffer()
        // Example: query "ab" builds "a%b%", and the argument "%a%b%" matches any name with an a
        // followed later by a b, such as "xaYb".
        for (c in chars) {
            pattern.append(c).append("%")
        }

        val suggestions = LitePal.where(
            "itemName like ?",
            "%$pattern"
        ).find(GoodsName::class.java)

        // Sorting only changes anything with two or more matches.
        if (suggestions.size > 1) {
            suggestions.sortWith(KeywordComparator<GoodsName>(query))
        }

        // An empty result hides the list but leaves the adapter's old data in place until the next
        // match.
        if (!CollectionUtils.isListEmpty(suggestions)) {
            findViewById<RecyclerView>(R.id.rcv_keyword).visibility = View.VISIBLE
            keywordAdapter.setList(suggestions)
        } else {
            findViewById<RecyclerView>(R.id.rcv_keyword).visibility = View.GONE
        }
    }

    // Orders names by where the keyword first occurs; names without it go last
    private class KeywordComparator<T>(private val keyword: String) : Comparator<T> {
        /**
         * Example: keyword "ab" gives "abc" 0, "xab" 1 and "a-b" -1, which becomes 9999, so the
         * order is "abc", "xab", "a-b"; names reached only by the in-order pattern fall to the
         * end.
         */
        override fun compare(o1: T, o2: T): Int {
            val pos1 = (o1 as GoodsName).itemName.indexOf(keyword)
            val pos2 = (o2 as GoodsName).itemName.indexOf(keyword)
            return compareValues(
                if (pos1 < 0) 9999 else pos1,
                if (pos2 < 0) 9999 else pos2
            )
        }
    }

    /**
     * Builds the suggestion adapter with an empty list; loadKeywordSuggestions fills it later.
     */
    fun initKeywordList() {
        RecyclerLayouts.setBaseVertical(
            activity2,
            findViewById<RecyclerView>(R.id.rcv_keyword)
        )

        val suggestions: MutableList<GoodsName> = ArrayList<GoodsName>()

        keywordAdapter =
            object : QuickAdapter<GoodsName, BaseViewHolder>(R.layout.item_goods_keyword, suggestions) {
                override fun convert(holder: BaseViewHolder, item: GoodsName) {
                    // Reads the live field text at bind time, so the highlight always follows what
                    // is typed now, not what produced the list.
                    val search = findViewById<EditText>(R.id.et_search).text.toString()
                    // Only a contiguous match is coloured; names matched only by the scattered
                    // pattern are shown plain.
                    val start = item.itemName.indexOf(search)
                    if (start >= 0) {
                        val end = start + search.length
                        val span = SpannableStringBuilder(item.itemName)
                        // The red span covers exactly the search text, from start up to start plus
                        // its length.
                        span.setSpan(
                            ForegroundColorSpan(Color.RED),
                            start,
                            end,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        holder.setText(R.id.tv_keyword, span)
                    } else {
                        holder.setText(R.id.tv_keyword, item.itemName)
                    }

                    // The listener is set again on every bind, so a recycled row always refers to
                    // the item it currently shows.
                    holder.getView<LinearLayout>(R.id.ll_item)
                        .setOnClickListener {
                            onKeywordItemClick(
                                this@SearchGoodsAct,
                                item,
                                it
                            )
                        }
                }
            }

        findViewById<RecyclerView>(R.id.rcv_keyword).adapter = keywordAdapter
    }

    /**
     * Connects every control on the screen; each handler ends in presenter.searchItems, a database
     * change or finishing the activity.
     */
    fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener { v ->
                onBackClick(
                    this,
                    v
                )
            }
        findViewById<ImageView>(R.id.iv_clean)
            .setOnClickListener { v ->
                onCleanClick(
                    this,
                    v
                )
            }

        findViewById<ImageView>(R.id.iv_scan)
            .setOnClickListener { v ->
                onScanClick(
                    this,
                    v
                )
            }

        // Tab changes search at once with the trimmed field text, even when that text is empty.
        findViewById<DslTabLayout>(R.id.tab_layout)
            .configTabLayoutConfig {
                onSelectIndexChange = { index, selectIndexList, reselect, fromClick ->
                    if (fromClick && !reselect) {
                        // The first selected index becomes searchType, so the tab order fixes the
                        // meaning of each type value.
                        this@SearchGoodsAct.searchType = selectIndexList.first()
                        presenter.searchItems(
                            findViewById<EditText>(
                                R.id.et_search
                            ).text.toString().trim(),
                            this@SearchGoodsAct.searchType
                        )
                        if (this@SearchGoodsAct.searchType == 0) {
                            findViewById<EditText>(R.id.et_search)
                                .setHint("请输入商品名称、条码、编号")
                        } else {
                            findViewById<EditText>(R.id.et_search)
                                .setHint("请输入品牌名称")
                        }
                    }
                }
            }

        findViewById<TextView>(R.id.tv_cleanHistory).setOnClickListener { v ->
            onClearHistoryClick(this, v)
        }
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener { v ->
            onToCartClick(this, v)
        }
        // The watcher also runs for setText calls from scans, history, hot words, suggestions and
        // the clean button, not only for typing.
        findViewById<EditText>(R.id.et_search)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // A blank field, including one made blank by onCleanClick, hides the results
                    // and reloads hot words and history from storage.
                    if (StringUtils.isBlank(s.toString())) {
                        findViewById<StickyHeaderLayout>(R.id.sticky_layout).visibility =
                            View.GONE
                        loadHotSearchWords()
                        loadSearchHistory()
                        findViewById<ImageView>(R.id.iv_clean).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rcv_keyword).visibility =
                            View.GONE
                    } else {
                        findViewById<ImageView>(R.id.iv_clean).visibility =
                            View.VISIBLE
                        // Suggestions come from the goods name table, so they are only looked up
                        // on the name search tab.
                        if (this@SearchGoodsAct.searchType == 0) {
                            loadKeywordSuggestions()
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        findViewById<TextView>(R.id.tv_search).setOnClickListener { v ->
            onSearchClick(
                this,
                v
            )
        }

        // Lets the keyboard's search key run the same search as tv_search.
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener(
            TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                onEditorAction(
                    this,
                    v,
                    actionId,
                    event
                )
            })
    }

    companion object {
        @JvmStatic
        private fun onBackClick(act: SearchGoodsAct, v: View) {
            act.finish()
        }

        @JvmStatic
        private fun onCleanClick(act: SearchGoodsAct, v: View) {
            // Clearing the field hands the rest of the reset to the text watcher's blank branch.
            act.findViewById<EditText>(R.id.et_search).setText("")
        }

        @JvmStatic
        private fun onScanClick(act: SearchGoodsAct, v: View) {
            // The camera permission is explained before the request; the rationale and settings
            // callbacks each show a dialog over the denied list, and the scanner only starts when
            // all permissions are granted.
            PermissionRequester.init(act.activity2).permissions(Manifest.permission.CAMERA)
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList ->
                    showCameraRationale(
                        scope, deniedList
                    )
                }
                .onForwardToSettings { scope, deniedList ->
                    showCameraDeniedRationale(
                        scope, deniedList
                    )
                }
                .request { allGranted, grantedList, deniedList ->
                    onCameraPermissionResult(
                        act, allGranted, grantedList,
                        deniedList
                    )
                }
        }


        @JvmStatic
        private fun onKeywordItemClick(
            act: SearchGoodsAct,
            item: GoodsName,
            it: View?
        ) {
            // setText first, so the watcher reopens the suggestion list, and the GONE line below
            // closes it again.
            act.findViewById<EditText>(R.id.et_search).setText(item.itemName)
            act.presenter.searchItems(item.itemName, act.searchType)
            act.findViewById<RecyclerView>(R.id.rcv_keyword).visibility = View.GONE
        }

        @JvmStatic
        private fun onClearHistoryClick(act: SearchGoodsAct, v: View) {
            // Deletes every stored history row of type "1" and hides the block, but the adapter
            // keeps its rows until the next loadSearchHistory.
            LitePal.deleteAll(
                SearchHistory::class.java,
                "searchType = ?",
                "1"
            )
            act.findViewById<LinearLayout>(R.id.ll_history).visibility = View.GONE
        }

        @JvmStatic
        private fun onToCartClick(act: SearchGoodsAct, v: View) {
            // Posts "to_cart" before finishing; onDestroy then adds "count_cart", so listeners
            // receive the two events in that order.
            EventBus.getDefault().post("to_cart")
            act.finish()
        }

        @JvmStatic
        private fun onSearchClick(act: SearchGoodsAct, v: View) {
            // Closes the keyboard before searching, as onEditorAction does, so the result list is
            // not hidden behind it.
            act.hideKeyboard()
            act.presenter.searchItems(
                act.findViewById<EditText>(R.id.et_search).text.toString().trim(),
                act.searchType
            )
        }

        @JvmStatic
        private fun onEditorAction(
            act: SearchGoodsAct,
            v: TextView?,
            actionId: Int,
            event: KeyEvent?
        ): Boolean {
            // Returning true consumes only the search action; every other editor action returns
            // false and keeps its default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                act.hideKeyboard()
                act.presenter.searchItems(
                    act.findViewById<EditText>(R.id.et_search).text.toString().trim(),
                    act.searchType
                )
                return true
            }
            return false
        }

        @JvmStatic
        private fun showCameraRationale(scope: RationaleScope, deniedList: List<String>) {
            scope.showRequestReasonDialog(
                deniedList,
                "易购通使用扫码时需要获取相机权限",
                "确定",
                "取消"
            )
        }

        @JvmStatic
        private fun showCameraDeniedRationale(scope: DeniedScope, deniedList: List<String>) {
            scope.showForwardToSettingsDialog(
                deniedList,
                "易购通使用扫码时需要获取相机权限，请在应用设置中开启相机权限",
                "确定",
                "取消"
            )
        }

        @JvmStatic
        private fun onCameraPermissionResult(act: SearchGoodsAct, allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
            if (allGranted) {
                // The scan is started with DEFAULT_DELAY as its request code so onActivityResult
                // can match the result.
                ScanUtil.startScan(
                    act,
                    act.DEFAULT_DELAY,
                    HmsScanAnalyzerOptions.Creator().setHmsScanTypes(8191).create()
                )
            } else {
                ToastUtil.show("您拒绝了权限")
            }
        }
    }

    /**
     * Shows the stored keywords, taken from the view that loadSearchHistory reversed; a tap
     * searches a keyword and the delete icon removes it.
     */
    private class HistoryAdapter(list: MutableList<SearchHistory>, val act: SearchGoodsAct) : QuickAdapter<SearchHistory, BaseViewHolder>(R.layout.item_goods_history_search,list) {
        override fun convert(holder: BaseViewHolder, item: SearchHistory) {
            holder.setText(R.id.tv_keyword, item.keyword)
            holder.getView<TextView>(R.id.tv_keyword).setOnClickListener { v ->
                onHistoryItemClick(
                    act,
                    item,
                    v
                )
            }
            holder.getView<ImageView>(R.id.iv_delete).setOnClickListener { v ->
                onHistoryDeleteClick(
                    this,
                    item,
                    act,
                    v
                )
            }
        }

        companion object {
            /**
             * Searches with the stored keyword and the current tab, so the same history entry can
             * give name or brand results.
             */
            fun onHistoryItemClick(act: SearchGoodsAct, item: SearchHistory, v: View) {
                act.findViewById<EditText>(R.id.et_search).setText(item.keyword)
                act.presenter.searchItems(item.keyword, act.searchType)
            }

            fun onHistoryDeleteClick(adapter: HistoryAdapter, item: SearchHistory, act: SearchGoodsAct, v: View) {
                // Removes the entry from the list first, so adapter.data is up to date for the
                // empty check below.
                adapter.remove(item)
                // Removes every stored row with this keyword and type "1", not only the row that
                // was shown.
                LitePal.deleteAll(
                    SearchHistory::class.java,
                    "keyword = ? and searchType = ?",
                    item.keyword,
                    "1"
                )
                // Hides the block once the last entry is removed, the same way loadSearchHistory
                // does for an empty table.
                if (CollectionUtils.isListEmpty(adapter.data)) {
                    act.findViewById<LinearLayout>(R.id.ll_history).visibility =
                        View.GONE
                }
            }

        }

    }

    /**
     * Each hot word is shown in a grid cell and searched with the current tab when tapped.
     */
    private class HotSearchAdapter(list: MutableList<String>, val act: SearchGoodsAct) : QuickAdapter<String, BaseViewHolder>(R.layout.item_goods_hot_search,list) {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.tv_hotSearch, item)
            holder.getView<TextView>(R.id.tv_hotSearch).setOnClickListener { v ->
                onHotWordClick(
                    act,
                    item,
                    v
                )
            }
        }

        companion object {
            fun onHotWordClick(act: SearchGoodsAct, item: String, v: View) {
                // setText triggers the text watcher before the search starts, as on the history
                // and scan paths.
                act.findViewById<EditText>(R.id.et_search).setText(item)
                act.presenter.searchItems(item, act.searchType)
            }
        }
    }
}
