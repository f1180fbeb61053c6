/*
 * Shows a list of timed sale rounds one at a time, with their goods and a running cart total.
 * initData builds the goods adapter and asks the presenter for the rounds; showSeckills then calls
 * updateSeckillView for the current round. updateSeckillView sets the header, the in-progress flag
 * and a countdown, and then requests that round's goods by item number; showGoods puts them in the
 * list. Each row binds its price and quantity controls from the in-progress flag, and quantity
 * changes go through GoodsUtil, then onImageReset recomputes the footer totals. The previous and
 * next arrows move currentIndex through the presenter's round list and repeat updateSeckillView.
 */
package com.bradavia.bbl.mvp.home.seckill

import com.chad.library.adapter.base.BaseQuickAdapter
import adapter.QuickAdapter
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Seckill
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.utils.view.WaterMarkView

import app.goods.promo.GoodsImageCallback
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionHelper

import app.seckill.SeckillView

import app.session.AppState
import app.session.StatusChecker

import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils

import androidx.core.content.ContextCompat

import ui.RecyclerLayouts

import org.greenrobot.eventbus.EventBus


class SeckillOriginAct : BaseMvpActivity<SeckillView, SeckillPresenter>(), SeckillView, GoodsImageCallback {

    /**
     * Index into presenter.getSeckills(). onPrevClicked and onNextClicked keep it between 0 and
     * size - 1; it is not reset when showSeckills receives a new list.
     */
    private var currentIndex = 0
    /**
     * Set only by updateSeckillView. It is read at bind time by convert and by the picture click,
     * so rows bound before a state change keep their old look until they are bound again.
     */
    private var inProgress = false
    /**
     * At most one live timer. updateSeckillView cancels the old one before starting a new one, and
     * onDestroy cancels it so no tick touches views after the screen is gone.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Created in setupRecyclerView; showSeckills, showGoods and onRestart use it, so
     * setupRecyclerView must run before any of them.
     */
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>

    override fun getLayoutId(): Int =
            R.layout.act_home_seckill

    /**
     * setupRecyclerView runs before presenter.getMsData because the presenter's callbacks use
     * goodsAdapter, which is lateinit and would throw if it were read before assignment.
     * onImageReset runs early so the footer shows the current cart totals even before any round
     * loads.
     */
    override fun initData(savedInstanceState: Bundle?) {

        findViewById<TextView>(R.id.tv_topTitle).text = "秒杀"
        setClickListeners()
        onImageReset()

        val appState = AppState.instance
        // The watermark is set only when currentAddress equals "1"; for any other value the view
        // keeps whatever text its layout gives it.
        if (appState.currentAddress == "1") {
            findViewById<WaterMarkView>(R.id.wmv).setMarkText(appState.admin.branchNo)
        }

        setupRecyclerView()
        presenter.getMsData()
    }

    /**
     * An empty or null round list only shows the empty view and leaves the round header hidden. A
     * non-empty list makes llSeckill visible and renders the round at currentIndex.
     */
    override fun showSeckills(seckills: MutableList<Seckill>) {
        if (CollectionUtils.instance.isListEmpty(seckills)) {
            goodsAdapter!!.setEmptyView(inflateEmptyView())
            return
        }

        findViewById<LinearLayout>(R.id.llSeckill).visibility = View.VISIBLE
        updateSeckillView()
    }

    override fun hideLoading() {
        bHideLoading()
    }

    /**
     * An empty result shows the empty view but does not clear rows that are already in the
     * adapter.
     */
    override fun showGoods(goods: MutableList<Goods>) {
        if (CollectionUtils.instance.isListEmpty(goods)) {
            goodsAdapter.setEmptyView(inflateEmptyView())
        } else {
            goodsAdapter.setList(goods)
        }
    }

    override fun onImageAttached(iv_pic: ImageView) {
    }

    /**
     * Recomputes the footer from the cart entries stored in AppState under the admin's dbBranchNo.
     * Example: counts 2 and 1.5 sum to 3.5, which toInt shows as "3". If their calcPrice values
     * are 4.0 and 10.0, the money is 4.0×2 + 10.0×1.5 = 23.0, then formatted.
     */
    override fun onImageReset() {
        val appState = AppState.instance
        val toCart: List<Goods>? = appState.goodsByCategory[appState.admin.dbBranchNo]
        // A missing key or empty list resets both fields to zero. Without this early return, the
        // !! on the next loop would throw for a null list.
        if (CollectionUtils.instance.isListEmpty(toCart)) {
            findViewById<TextView>(R.id.tv_count).text = "0"
            findViewById<TextView>(R.id.tv_money).text = "0.0"
            return
        }

        var count = 0.0
        for (g in toCart!!) {
            count += g.count
        }

        findViewById<TextView>(R.id.tv_count).text =
            count.toInt().toString()

        // Only entries with a positive count add to the money total; the item count above adds
        // every entry's count.
        val filtered = toCart.filter { it.count > 0 }
        var total = 0.0
        for (it in filtered) {
            total += NumberFormatter.multiplyDouble(PromotionHelper.calcPrice(it), it.count)
        }
        findViewById<TextView>(R.id.tv_money).text = NumberFormatter.formatDouble(total)
    }

    override fun createPresenter(): SeckillPresenter = SeckillPresenter(this)

    /**
     * The timer is cancelled first so its callbacks cannot fire during teardown. The event is
     * posted after super.onDestroy, so subscribers refresh the cart count once this screen is
     * going away.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()

        EventBus.getDefault().post("count_cart")
    }

    /**
     * Rows are rebound on return because each convert calls GoodsUtil.refreshCount again. Changes
     * made on a detail screen therefore show up both in the rows and in the footer totals.
     */
    override fun onRestart() {
        super.onRestart()

        goodsAdapter.notifyDataSetChanged()
        onImageReset()
    }

    fun setClickListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClicked(it) }
        findViewById<ImageView>(R.id.ivLast).setOnClickListener { onPrevClicked(it) }
        findViewById<ImageView>(R.id.ivNext).setOnClickListener { onNextClicked(it) }
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener { onCartClicked(it) }
    }

    /**
     * Builds the single adapter used for every round; updateSeckillView swaps its contents instead
     * of creating a new one.
     */
    fun setupRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity, findViewById(R.id.rcvGoods))

        goodsAdapter = object :
            QuickAdapter<Goods, BaseViewHolder>(
                R.layout.item_goods_horizontal,
                mutableListOf()
            ) {
            // Views are recycled, so every visibility that one branch changes is set again in
            // other branches or reset first. Later blocks override earlier ones: the
            // not-in-progress block near the end wins over the count, state and promotion settings
            // above it.
            override fun convert(holder: BaseViewHolder, item: Goods) {
                // An alias is needed because inside the InputPopup.IInput object below,
                // this refers to the listener, not the adapter.
                val adapter = this

                GoodsUtil.instance.refreshCount(item)
                // With a positive count the minus button and count show and the minimum-order hint
                // hides; at zero it is the reverse.
                if (item.count > 0) {
                    holder.setGone(R.id.iv_minus, false)
                    holder.setGone(R.id.tv_count, false)
                    holder.setGone(R.id.tv_minSupplyQty, true)
                } else {
                    holder.setGone(R.id.iv_minus, true)
                    holder.setGone(R.id.tv_count, true)
                    holder.setGone(R.id.tv_minSupplyQty, false)
                }

                // When ordering is closed, every price view is hidden. Nothing in this method
                // shows them again, so they reappear only if the item binders or PromotionHelper
                // below set them.
                if (StatusChecker.instance.isOrderClosed()) {
                    holder.setGone(R.id.tvRMB, true)
                    holder.setGone(R.id.tv_price, true)
                    holder.setGone(R.id.tv_unit, true)
                    holder.setGone(R.id.tv_oldPrice, true)
                }

                holder.setText(R.id.tv_itemName, item.appNote + item.itemName)
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setText(R.id.tv_unit, "/" + item.unit)
                holder.setText(R.id.tv_price, item.price.toString())
                holder.setText(R.id.tv_minSupplyQty, "起订" + item.minSupplyQty.toInt())

                val ivPic = holder.getView<ImageView>(R.id.iv_pic)
                GoodsItemBinder.loadGoodsPicture(context, ivPic, item)
                GoodsItemBinder.hideReturnTag(
                    holder.getView<TextView>(R.id.tv_enReturnGoods),
                    item
                )
                GoodsItemBinder.bindProhibitTag(
                    holder.getView<TextView>(R.id.tv_isProhibit),
                    item
                )
                GoodsItemBinder.bindStockType(
                    context,
                    holder.getView<TextView>(R.id.tv_stockType),
                    item
                )
                GoodsItemBinder.bindProductionDate(
                    item,
                    holder.getView<LinearLayout>(R.id.ll_productionDate),
                    holder.getView<TextView>(R.id.tv_productionDate)
                )
                GoodsItemBinder.bindStockQty(
                    item,
                    holder.getView<TextView>(R.id.tv_stockQty)
                )

                // A blank expiry text hides the badge. The text is matched on two substrings; any
                // other non-blank value also hides the badge, and each match also sets its own
                // background color.
                if (StringUtils.isBlank(item.expiredDisplay)) {
                    holder.setGone(R.id.tvExpiredDisplay, true)
                } else {
                    holder.setGone(R.id.tvExpiredDisplay, false)
                    if (item.expiredDisplay?.contains("临期") == true) {
                        holder.setText(R.id.tvExpiredDisplay, "临期商品")
                        holder.setBackgroundColor(
                            R.id.tvExpiredDisplay,
                            ContextCompat.getColor(this@SeckillOriginAct.activity, R.color.theme3)
                        )
                    } else if (item.expiredDisplay?.contains("保鲜") == true) {
                        holder.setText(R.id.tvExpiredDisplay, "日期过半")
                        holder.setBackgroundColor(
                            R.id.tvExpiredDisplay,
                            ContextCompat.getColor(this@SeckillOriginAct.activity, R.color.theme5)
                        )
                    } else {
                        holder.setGone(R.id.tvExpiredDisplay, true)
                    }
                }

                // The restocking label is shown, and quantity controls hidden, when fillState is
                // "1" or stock is below the minimum order. Example: stockQty 3 with minSupplyQty 5
                // hides the controls.
                holder.setText(R.id.tv_state, "补货中")
                if (item.fillState == "1" || item.stockQty < item.minSupplyQty) {
                    holder.setGone(R.id.tv_state, false)
                    holder.setGone(R.id.ll_changeCount, true)
                } else {
                    holder.setGone(R.id.tv_state, true)
                    holder.setGone(R.id.ll_changeCount, false)
                }

                val priceView = holder.getView<TextView>(R.id.tv_price)
                val oldPriceView = holder.getView<TextView>(R.id.tv_oldPrice)
                // The old price is struck through and hidden by default. Only the bundle branch,
                // PromotionHelper.updatePrice, or the not-in-progress block below show it again.
                oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
                oldPriceView.setVisibility(View.GONE)

                // The corner tag is reset to hidden first so a recycled row does not keep the
                // previous item's tag. The branches are checked in order: specType "2" comes
                // before isBind "1", and the promotion helpers run only when neither matches.
                holder.setGone(R.id.tv_imgTopRight, true)
                if (item.specType == "2") {
                    holder.setGone(R.id.tv_imgTopRight, false)
                    holder.setText(R.id.tv_imgTopRight, "多规格")
                    holder.setGone(R.id.ll_promotion, true)
                } else if (item.isBind == "1") {
                    oldPriceView.setText("¥" + item.bdPsPrice)
                    oldPriceView.setVisibility(View.VISIBLE)
                    holder.setGone(R.id.tv_imgTopRight, false)
                    holder.setText(R.id.tv_imgTopRight, "组合促销")
                    holder.setGone(R.id.ll_promotion, true)
                } else {
                    // The multi-unit tag needs all three of these: the global display setting "1",
                    // hasList, and a non-empty subItemNos. The same test routes the plus, minus
                    // and count clicks below.
                    if (AppState.instance.commonSetting!!
                            .itemDisplayConfig == "1" && item.hasList && !CollectionUtils.instance.isListEmpty(
                            item.subItemNos
                        )
                    ) {
                        holder.setGone(R.id.tv_imgTopRight, false)
                        holder.setText(R.id.tv_imgTopRight, "多单位")
                    }

                    PromotionHelper.bindPromotionGone(holder, item)
                    PromotionHelper.updatePrice(item, priceView, oldPriceView)
                }

                val countView = holder.getView<TextView>(R.id.tv_count)
                // Items with measureFlag "1" show a decimal count (1.5); all others are truncated
                // to an integer (1).
                countView.setText(if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString())

                // Outside the sale window the real price is masked and the original price is shown
                // as the struck-through old price. Promotions and quantity controls are hidden,
                // and the state label is shown with fixed text, which overrides the restocking
                // text set above.
                if (!isInProgress()) {
                    priceView.setText("???")
                    oldPriceView.setVisibility(View.VISIBLE)
                    oldPriceView.setText("¥" + item.price)
                    holder.setGone(R.id.ll_promotion, true)
                    holder.setGone(R.id.ll_changeCount, true)
                    holder.setGone(R.id.tv_state, false)
                    holder.setText(R.id.tv_state, "未开始")
                }

                // Opening the detail screen is blocked outside the sale window. Bundle items
                // (isBind "1") go to BDGoodsDetailAct, others to GoodsDetailAct, and both receive
                // the item in a Bundle under "goods".
                ivPic.setOnClickListener {
                    if (!isInProgress()) return@setOnClickListener
                    val bundle = Bundle()
                    bundle.putSerializable("goods", item)
                    if (item.isBind == "1") {
                        activity.startActivity(Intent(activity, BDGoodsDetailAct::class.java).apply { putExtra("bundle", bundle) })
                    } else {
                        activity.startActivity(Intent(activity, GoodsDetailAct::class.java).apply { putExtra("bundle", bundle) })
                    }
                }

                // Multi-unit items and specType "2" items do not change the count here. They hand
                // the row position to GoodsAdapter helpers, which get the activity as the image
                // callback.
                holder.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                    if (AppState.instance.commonSetting!!
                            .itemDisplayConfig == "1" && item.hasList && !CollectionUtils.instance.isListEmpty(
                            item.subItemNos
                        )
                    ) {
                        GoodsAdapter.getDerivative(
                            adapter,
                            holder.getLayoutPosition(),
                            activity,
                            this@SeckillOriginAct
                        )
                    } else {
                        if (item.specType == "2") {
                            GoodsAdapter.loadSubItems(
                                adapter,
                                holder.getLayoutPosition(),
                                activity,
                                this@SeckillOriginAct
                            )
                        } else {
                            // The price is taken before the count changes and is passed to
                            // checkPurchaseLimit with the updated item.
                            val price = PromotionHelper.calcPrice(item)
                            // item.count is read before plusCount runs, so this compares the old
                            // count with the value increaseCount returns. Totals are refreshed and
                            // checkPurchaseLimit is called only when the count actually changed.
                            if (item.count != GoodsUtil.instance.increaseCount(item)) {
                                onImageAttached(ivPic)
                                onImageReset()
                                GoodsAdapter.checkPurchaseLimit(
                                    item,
                                    holder,
                                    price,
                                    adapter,
                                    adapter.context
                                )
                            }
                        }
                    }
                }

                // Same routing as the plus button, but a changed count only refreshes the totals;
                // onImageAttached is not called here.
                holder.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                    if (AppState.instance.commonSetting!!
                            .itemDisplayConfig == "1" && item.hasList && !CollectionUtils.instance.isListEmpty(
                            item.subItemNos
                        )
                    ) {
                        GoodsAdapter.getDerivative(
                            adapter,
                            holder.getLayoutPosition(),
                            activity,
                            this@SeckillOriginAct
                        )
                    } else {
                        if (item.specType == "2") {
                            GoodsAdapter.loadSubItems(
                                adapter,
                                holder.getLayoutPosition(),
                                activity,
                                this@SeckillOriginAct
                            )
                        } else {
                            val price = PromotionHelper.calcPrice(item)
                            // As with the plus button, item.count is read before reduceCount runs.
                            // Totals refresh only when the returned count differs, so a click at
                            // the lowest allowed count does nothing.
                            if (item.count != GoodsUtil.instance.reduceCount(item)) {
                                onImageReset()
                                GoodsAdapter.checkPurchaseLimit(
                                    item,
                                    holder,
                                    price,
                                    adapter,
                                    adapter.context
                                )
                            }
                        }
                    }
                }

                // Tapping the count opens a numeric input popup for simple items; the other two
                // kinds of item route as in the plus and minus handlers.
                countView.setOnClickListener {
                    if (AppState.instance.commonSetting!!
                            .itemDisplayConfig == "1" && item.hasList && !CollectionUtils.instance.isListEmpty(
                            item.subItemNos
                        )
                    ) {
                        GoodsAdapter.getDerivative(
                            adapter,
                            holder.getLayoutPosition(),
                            activity,
                            this@SeckillOriginAct
                        )
                    } else {
                        if (item.specType == "2") {
                            GoodsAdapter.loadSubItems(
                                adapter,
                                holder.getLayoutPosition(),
                                activity,
                                this@SeckillOriginAct
                            )
                        } else {
                            val popup = InputPopup(adapter.context, object : InputPopup.IInput {
                                override fun onInput(text: String, flag: Int) {
                                    val price = PromotionHelper.calcPrice(item)
                                    // The typed text is converted by NumberFormatter.scaleString
                                    // before applyQuantity. Totals refresh and the limit check
                                    // runs only when the applied count differs from the count
                                    // before.
                                    val count = NumberFormatter.scaleString(text)
                                    if (item.count != GoodsUtil.instance.applyQuantity(
                                                item,
                                                count
                                            )
                                    ) {
                                        onImageAttached(ivPic)
                                        onImageReset()
                                        GoodsAdapter.checkPurchaseLimit(
                                            item,
                                            holder,
                                            price,
                                            adapter,
                                            adapter.context
                                        )
                                    }
                                }
                            })
                            // measureFlag "1" opens the popup in mode 2, prefilled with a decimal
                            // such as "1.5"; otherwise it uses mode 1, prefilled with "1".
                            popup.show(
                                "请输入购买数量",
                                if (item.measureFlag == "1") 2 else 1,
                                if (item.measureFlag == "1") item.count.toString() else item.count.toInt()
                                    .toString()
                            )
                        }
                    }
                }
            }
        }

        // The loading view shows until the first showGoods or showSeckills call replaces it.
        goodsAdapter.setEmptyView(inflateLoadingView())
        findViewById<RecyclerView>(R.id.rcvGoods).setAdapter(goodsAdapter)
    }

    /**
     * Stops at the first round; updateSeckillView also hides this arrow there.
     */
    fun onPrevClicked(view: View) {
        if (currentIndex == 0) return
        currentIndex--
        updateSeckillView()
    }

    /**
     * Stops at the last round, using the presenter's current list size.
     */
    fun onNextClicked(view: View) {
        if (currentIndex == presenter.getSeckills().size - 1) return
        currentIndex++
        updateSeckillView()
    }

    fun onBackClicked(view: View) {
        finish()
    }

    /**
     * The screen closes first, then the event is posted for whatever screen shows the cart.
     */
    fun onCartClicked(view: View) {
        finish()
        EventBus.getDefault().post("to_cart")
    }

    fun onEmptyClicked(view: View) {
    }

    fun onLoadingClicked(view: View) {
        //Do nothing
    }

    /**
     * Recomputes everything for the round at currentIndex. This covers arrow visibility, dates,
     * state, the countdown and a fresh goods search. CountDownTimer.onFinish calls it again, so a
     * round that starts while the screen is open moves to its in-progress state and reloads its
     * goods.
     */
    fun updateSeckillView() {
        // With one round both arrows hide. Otherwise, for 3 rounds at index 0, only the next arrow
        // shows; at index 2, only the previous arrow shows.
        if (presenter.getSeckills().size == 1) {
            findViewById<ImageView>(R.id.ivLast).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.ivNext).visibility = View.INVISIBLE
        } else {
            if (currentIndex > 0) {
                findViewById<ImageView>(R.id.ivLast).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ivLast).visibility = View.INVISIBLE
            }
            if (currentIndex < presenter.getSeckills().size - 1) {
                findViewById<ImageView>(R.id.ivNext).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.ivNext).visibility = View.INVISIBLE
            }
        }

        val seckill: Seckill = presenter.getSeckills().get(currentIndex)

        val dateUtils = DateUtils.instance
        findViewById<TextView>(R.id.tvStartDate).text = dateUtils.getDatePart(seckill.startDate)
        // Only the first five characters of the time part are shown, such as hours and minutes of
        // an "HH:mm:ss" value.
        findViewById<TextView>(R.id.tvStarttime).text =
            dateUtils.getTimePart(seckill.startDate).substring(0, 5)

        findViewById<TextView>(R.id.tvEndDate).text = dateUtils.getDatePart(seckill.endDate)
        findViewById<TextView>(R.id.tvEndtime).text =
            dateUtils.getTimePart(seckill.endDate).substring(0, 5)

        // Both bounds are parsed with the same pattern so they compare directly with
        // System.currentTimeMillis.
        val start = dateUtils.parseMillis(seckill.startDate, dateUtils.getMillisPattern()!!)
        val end = dateUtils.parseMillis(seckill.endDate, dateUtils.getMillisPattern()!!)
        val now = System.currentTimeMillis()

        // Cancelling before a new timer starts keeps an older timer's onFinish from calling this
        // method again for a round that is no longer shown.
        if (this.countDownTimer != null) {
            this.countDownTimer!!.cancel()
        }

        // The window includes its start and excludes its end: start <= now < end is in progress
        // and counts down to end, now > end is finished with a zero time, and the last branch
        // counts down to start.
        if (start <= now && now < end) {
            inProgress = true
            findViewById<LinearLayout>(R.id.llSeckillList).setBackgroundColor(
                ContextCompat.getColor(
                    activity, baseThemeResId
                )
            )
            findViewById<TextView>(R.id.tvState).text = "正在进行"
            findViewById<TextView>(R.id.tvTimeType).text = "距离本场结束"
            startCountDown(now, end)
        } else if (now > end) {
            inProgress = false
            findViewById<LinearLayout>(R.id.llSeckillList).setBackgroundColor(
                ContextCompat.getColor(
                    activity, R.color.gray_9
                )
            )
            findViewById<TextView>(R.id.tvState).text = "已结束"
            findViewById<TextView>(R.id.tvTimeType).text =
                "距离本场结束"
            findViewById<TextView>(R.id.tvTime).text = "0天0小时0分钟0秒"
        } else {
            inProgress = false
            findViewById<LinearLayout>(R.id.llSeckillList).setBackgroundColor(
                ContextCompat.getColor(
                    activity, R.color.gray_9
                )
            )
            findViewById<TextView>(R.id.tvState).text = "未开始"
            findViewById<TextView>(R.id.tvTimeType).text =
                "距离本场开始"

            startCountDown(now, start)
        }


        // Joins the round's item numbers with commas but no trailing comma: A1, B2, C3 become
        // "A1,B2,C3". A round with no goods gives an empty string and shows the empty view.
        val sb = StringBuffer()
        for (i in seckill.goodsList.indices) {
            val seckillGoods: Goods = seckill.goodsList.get(i)
            sb.append(seckillGoods.itemNo)
            if (i != seckill.goodsList.size - 1) {
                sb.append(",")
            }
        }
        if (StringUtils.isBlank(sb.toString())) {
            goodsAdapter!!.setEmptyView(inflateEmptyView())
        } else {
            // The old round's rows are cleared before the search, so they are not shown while the
            // new goods load.
            goodsAdapter!!.setList(mutableListOf<Goods>())
            goodsAdapter!!.setEmptyView(inflateLoadingView())
            presenter.itemSearch(sb.toString())
        }
    }

    /**
     * Counts down end - now milliseconds in one-second ticks, writing the formatted remainder into
     * tvTime. On finish it re-runs updateSeckillView, which picks the next state and, if needed,
     * starts the next timer.
     */
    fun startCountDown(now: Long, end: Long) {
        this.countDownTimer = object : CountDownTimer(end - now, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tvTime).text =
                    DateUtils.instance.formatDuration(millisUntilFinished)
            }

            override fun onFinish() {
                updateSeckillView()
            }
        }.start()
    }

    fun isInProgress(): Boolean {
        return inProgress
    }

    /**
     * Inflated with the list as parent but not attached, so the layout gets that parent's layout
     * params while the adapter adds the view as its empty view.
     */
    fun inflateLoadingView(message: String = "正在加载..."): View {

        val layoutLoading: View = layoutInflater
            .inflate(R.layout.layout_loading, findViewById<RecyclerView>(R.id.rcvGoods), false)
        layoutLoading.findViewById<TextView>(R.id.tv_loading).text = message
        layoutLoading.setOnClickListener { v: View -> onLoadingClicked(v) }
        return layoutLoading
    }

    /**
     * Built the same way as the loading view; its click goes to onEmptyClicked, which does
     * nothing.
     */
    fun inflateEmptyView(message: String = "没有数据..."): View {
        val layoutEmpty: View = layoutInflater
            .inflate(R.layout.layout_empty, findViewById<RecyclerView>(R.id.rcvGoods), false)
        layoutEmpty.findViewById<TextView>(R.id.tv_notData).text = message
        layoutEmpty.setOnClickListener { v: View -> onEmptyClicked(v) }
        return layoutEmpty
    }
}
