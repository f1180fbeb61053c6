/*
 * Lets the user find goods to return by typing a keyword, tapping a saved keyword or scanning a
 * code, then pick one result and hand it back to the calling screen. initData reads stockType and
 * sheetType from the required "bundle" extra, then builds the history list, the goods list and the
 * listeners. Every search goes through presenter.searchGoods. The presenter answers through
 * showSearchResult, which resets the selection, fills the adapter and saves the keyword as a
 * LitePal SearchHistory row with searchType "3". Confirming either asks the presenter to
 * loadExpiredGoods or calls refreshExpiredGoods directly, which returns selectedGoods as the
 * activity result and finishes.
 */
package com.bradavia.bbl.mvp.mine.return_search

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.SearchHistory
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity

import app.goods.promo.GoodsItemBinder
import app.returns2.ReturnGoodsPresenter
import app.returns2.ReturnGoodsView
import app.permission.PermissionRequester
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils

import toast.ToastUtil

import org.litepal.LitePal

import ui.RecyclerLayouts

import adapter.QuickAdapter

class ReturnSearchAct : BaseMvpActivity<ReturnGoodsView, ReturnGoodsPresenter>(),
    ReturnGoodsView {
    override fun createPresenter(): ReturnGoodsPresenter {
        return ReturnGoodsPresenter(this)
    }

    /**
     * Holds the activity so a row can fill its search field, start a search through its presenter
     * and hide its history panel.
     */
    class HistoryAdapter(list: MutableList<SearchHistory>, val act: ReturnSearchAct) :
        QuickAdapter<SearchHistory, BaseViewHolder>(
            R.layout.item_goods_history_search, list
        ) {
        override fun convert(holder: BaseViewHolder, item: SearchHistory) {
            holder.setText(R.id.tv_keyword, item.keyword)
            // Searches with the activity's current stockType and sheetType. Setting the text also
            // fires the TextWatcher, which shows the clear icon because the text is not blank.
            holder.getView<TextView>(R.id.tv_keyword).setOnClickListener {
                act.findViewById<EditText>(R.id.et_search).setText(item.keyword)
                act.presenter.searchGoods(
                    item.keyword, act.getStockType(), act.getSheetType()
                )
            }
            holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
                // Removes the row on screen and deletes the stored rows with the same keyword and
                // searchType "3", the type that loadHistory reads and showSearchResult writes. The
                // panel is hidden once the adapter holds no rows.
                remove(item)
                LitePal.deleteAll(
                    SearchHistory::class.java,
                    "keyword = ? and searchType = ?", item.keyword, "3"
                )
                if (CollectionUtils.isListEmpty(data)) {
                    act.findViewById<LinearLayout>(R.id.ll_history)
                        .setVisibility(View.GONE)
                }
            }
        }
    }

    override fun initData(bundle: Bundle?) {
        // The !! throws if the caller passed no "bundle" extra. Missing keys fall back to "0".
        // Both values must be set here because getStockType and getSheetType read lateinit fields.
        val bundleExtra = getIntent().getBundleExtra("bundle")!!
        setStockType(bundleExtra.getString("stockType", "0"))
        setSheetType(bundleExtra.getString("sheetType", "0"))
        findViewById<TextView>(R.id.tv_topTitle).setText("退货商品搜索")
        // The field starts empty, so the clear icon starts hidden; the TextWatcher toggles it
        // later.
        findViewById<ImageView>(R.id.iv_clean).setVisibility(View.GONE)
        RecyclerLayouts.setBaseVertical(getActivity2(), findViewById<RecyclerView>(R.id.rcv_history))
        loadHistory()
        // This creates the goods adapter that getAdapter returns, so it must run before any search
        // result or click reaches getAdapter.
        setupGoodsList()
        bindListeners()
    }

    /**
     * Builds a new HistoryAdapter from every stored row with searchType "3" on each call. When
     * there are none, it only hides the panel and leaves any earlier adapter in place.
     */
    fun loadHistory() {
        val histories = LitePal.where("searchType = ?", "3").find(SearchHistory::class.java)
        val list = histories.toMutableList()
        if (CollectionUtils.isListEmpty(list)) {
            findViewById<LinearLayout>(R.id.ll_history).setVisibility(View.GONE)
            return
        }
        findViewById<LinearLayout>(R.id.ll_history).setVisibility(View.VISIBLE)
        findViewById<RecyclerView>(R.id.rcv_history)
            .setAdapter(HistoryAdapter(list, this))
    }
    override fun hideLoading() {
        bHideLoading()
    }

    override fun showMessage(text: String) {
        bShowLoading(text)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mine_return_search
    }

    /**
     * Single-select list: the chosen row is tracked by selectedPosition and selectedGoods, and
     * each Goods carries its own isSelected flag.
     */
    fun setupGoodsList() {
        RecyclerLayouts.setBaseVertical(getActivity2(), findViewById<RecyclerView>(R.id.rcv_goods))
        RecyclerLayouts.setItemDecoration(findViewById<RecyclerView>(R.id.rcv_goods), 5, 5, 0, 0)
        val list = mutableListOf<Goods>()
        setAdapter(object :
            QuickAdapter<Goods, BaseViewHolder>(R.layout.item_mine_return_search, list) {
            override fun convert(holder: BaseViewHolder, item: Goods) {
                GoodsItemBinder.loadGoodsPicture(
                    context,
                    holder.getView<ImageView>(R.id.iv_pic),
                    item
                )
                holder.setText(R.id.tv_itemName, item.itemName)
                holder.setText(R.id.tv_itemSubNo, item.itemSubno)
                holder.setText(R.id.tv_itemNo, item.itemNo)
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setText(
                    R.id.tv_itemPrice, "¥" + NumberFormatter.formatDouble(item.price)
                )
                GoodsItemBinder.bindStockType(
                    context, holder.getView<TextView>(R.id.tv_stockType), item
                )
                // The check icon is drawn from item.isSelected on every bind, so recycled rows
                // show the right state.
                if (item.isSelected) {
                    holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                } else {
                    holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                }
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    // Clears the previous choice before marking this one. Example: with row 2
                    // selected, tapping row 5 sets row 2's isSelected to false and refreshes row
                    // 2. Then it marks row 5, sets selectedPosition to 5 and refreshes row 5.
                    if (getSelectedPosition() >= 0) {
                        (getAdapter().data.get(getSelectedPosition()) as Goods)
                            .isSelected = false
                        getAdapter().notifyItemChanged(getSelectedPosition())
                    }
                    item.isSelected = true
                    setSelectedGoods(item)
                    // The position is read when the row is clicked, not when it is bound, so it
                    // stays correct after items shift.
                    setSelectedPosition(holder.getAdapterPosition())
                    getAdapter().notifyItemChanged(getSelectedPosition())
                }
            }
        })
        findViewById<RecyclerView>(R.id.rcv_goods).setAdapter(getAdapter())
    }


    fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_clean).setOnClickListener {
            findViewById<EditText>(R.id.et_search).setText("")
        }
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            // Asks for the camera permission and starts the scanner only if it is granted. The
            // scan result comes back in onActivityResult under the request code DEFAULT_DELAY.
            PermissionRequester.init(getActivity2())
                .permission(Manifest.permission.CAMERA)
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(
                        deniedList,
                        "快采通使用扫码时需要获取相机权限",
                        "确定",
                        "取消"
                    )
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(
                        deniedList,
                        "快采通使用扫码时需要获取相机权限，请在应用设置中开启相机权限",
                        "确定",
                        "取消"
                    )
                }
                .request { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        ScanUtil.startScan(
                            this,
                            this.DEFAULT_DELAY,
                            HmsScanAnalyzerOptions.Creator().setHmsScanTypes(8191).create()
                        )
                    } else {
                        ToastUtil.showToast("您拒绝了权限")
                    }
                }
        }
        findViewById<TextView>(R.id.tv_cleanHistory).setOnClickListener {
            // Deletes every stored keyword of this search type and hides the panel. The adapter's
            // rows stay until loadHistory runs again.
            LitePal.deleteAll(SearchHistory::class.java, "searchType = ?", "3")
            findViewById<LinearLayout>(R.id.ll_history).setVisibility(View.GONE)
        }
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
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
                // When the field becomes blank, history is read again from the database, so
                // keywords saved by recent searches appear.
                if (StringUtils.isBlank(s.toString())) {
                    loadHistory()
                    findViewById<ImageView>(R.id.iv_clean).setVisibility(View.GONE)
                } else {
                    findViewById<ImageView>(R.id.iv_clean).setVisibility(View.VISIBLE)
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(
                v: TextView?,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // Only the keyboard's search action is handled and consumed. Other actions return
                // false so they get default handling. A typed keyword is trimmed before searching.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    presenter.searchGoods(
                        findViewById<EditText>(R.id.et_search).getText().toString().trim(),
                        getStockType(), getSheetType()
                    )
                    return true
                }
                return false
            }
        })
        findViewById<Button>(R.id.bt_sure).setOnClickListener {
            // Confirming with no selection only warns the user, so refreshExpiredGoods is never
            // reached with null goods from this button.
            if (selectedGoods == null) {
                ToastUtil.showWarning("您还没有选择退货商品")
            } else {
                // A sheetType of "0" goes through the presenter first; any other value returns the
                // selection at once.
                if (getSheetType().equals("0")) {
                    presenter.loadExpiredGoods(selectedGoods!!)
                } else {
                    refreshExpiredGoods()
                }
            }
        }
    }

    override fun showSearchResult(
        keyword: String,
        goodsList: MutableList<Goods>
    ) {
        // The selection is reset before the list is replaced, so an old index never points into
        // the new results.
        setSelectedPosition(-1)
        setSelectedGoods(null)
        getAdapter().setList(goodsList)
        // An empty result shows the empty view and the history again, and its keyword is not
        // saved.
        if (CollectionUtils.isListEmpty(goodsList)) {
            getAdapter().setEmptyView(createEmptyView())
            loadHistory()
        } else {
            findViewById<LinearLayout>(R.id.ll_history).setVisibility(View.GONE)
            // Deleting before saving keeps one stored row per keyword, so repeated searches do not
            // duplicate history entries.
            LitePal.deleteAll(
                SearchHistory::class.java,
                "keyword = ? and searchType = ?",
                keyword,
                "3"
            )
            val history = SearchHistory()
            history.keyword = keyword
            history.searchType = "3"
            history.save()
        }
    }

    /**
     * The RecyclerView is passed only for layout params; attachToRoot is false because the adapter
     * attaches the view itself.
     */
    fun createEmptyView(text: String = "没有找到相关商品..."): View {
        val v = getLayoutInflater()
            .inflate(
                R.layout.layout_empty,
                findViewById<RecyclerView>(R.id.rcv_goods),
                false
            )
        v.findViewById<TextView>(R.id.tv_notData).setText(text)
        // Setting even an empty listener makes the view clickable, so taps on it are consumed.
        v.setOnClickListener {

        }
        return v
    }

    /**
     * Assigned in setupGoodsList; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: QuickAdapter<Goods, BaseViewHolder>

    /**
     * -1 means nothing is selected; set by row clicks and reset by showSearchResult.
     */
    private var selectedPosition = -1
    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    private lateinit var sheetType: String
    fun getSheetType(): String {
        return sheetType
    }

    fun setSheetType(sheetType: String) {
        this.sheetType = sheetType
    }

    fun getAdapter(): QuickAdapter<Goods, BaseViewHolder> {
        return adapter
    }

    fun setAdapter(adapter: QuickAdapter<Goods, BaseViewHolder>) {
        this.adapter = adapter
    }

    private lateinit var stockType: String

    fun getStockType(): String {
        return stockType
    }

    fun setStockType(stockType: String) {
        this.stockType = stockType
    }


    /**
     * Stays null until a row is tapped, and goes back to null on every new search result.
     */
    private var selectedGoods: Goods? = null
    fun setSelectedGoods(selectedGoods: Goods?) {
        this.selectedGoods = selectedGoods
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns early when no data Intent comes back, for example when a scan is cancelled.
        if (data == null) {
            return
        }
        // Matches the request code passed to ScanUtil.startScan.
        if (requestCode == this.DEFAULT_DELAY) {
            val obj = data.getParcelableExtra<HmsScan>("SCAN_RESULT")
            if (obj != null) {
                // The scanned text is shown in the field and searched as is, without trimming.
                findViewById<EditText>(R.id.et_search).setText(obj.showResult)
                presenter.searchGoods(obj.showResult, getStockType(), getSheetType())
            }
        }
    }

    /**
     * Puts selectedGoods in the result Intent under "goods" with result code MEDIUM_DELAY, then
     * closes the screen. It is called directly from the confirm button, and it also implements a
     * ReturnGoodsView callback.
     */
    override fun refreshExpiredGoods() {
        val result = Intent()
        result.putExtra("goods", selectedGoods)
        this.setResult(MEDIUM_DELAY, result)
        this.finish()
    }

}
