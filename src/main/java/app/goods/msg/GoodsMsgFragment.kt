/*
 * Fills a goods detail panel from the Goods object held by GoodsDetailAct: a picture banner, name
 * and tags, prices, a grid of attribute rows, and a list of promotions. initView stores goods and
 * then calls initGoodsInfo and then initPromotion. initGoodsInfo finishes by calling initPrice,
 * which builds the attribute grid either at once or only after the branch sales request answers.
 * Both adapters read the fragment's goods and views while binding, so goods must be set and the
 * view created before anything here runs. Results of the two network requests come back through
 * ApiObserver callbacks and write into the same view.
 */
package app.goods.msg

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseViewFragment
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.Logger
import app.common.NumberFormatter
import app.common.StringUtils
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionHelper
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import compat.ResourceUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.stx.xhb.androidx.XBanner
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.dialog.PromotionDetailPopup
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.utils.view.WaterMarkView
import org.json.JSONObject
import androidx.recyclerview.widget.RecyclerView
import ui.RecyclerLayouts
import adapter.QuickAdapter

class GoodsMsgFragment : BaseViewFragment() {
    /**
     * Assigned only in initView. Every method and both adapters read it, so calling any of them
     * before initView throws UninitializedPropertyAccessException.
     */
    lateinit var goods: Goods

    /**
     * Each list entry is a row label. Values are looked up on fragment.goods when a row binds, not
     * stored, so a row shows whatever goods holds at that moment. saleQty is the text passed to
     * initBaseMsg, either blank or the branch sales data.
     */
    class BaseMsgAdapter(list:MutableList<String>, private val fragment: GoodsMsgFragment, private val saleQty:String): QuickAdapter<String, BaseViewHolder>(R.layout.item_goods_detail_basemsg,list){
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.tv_title,item)
            // Each title must match a label added in initBaseMsg exactly, or the value is blank.
            // The minimum order amount is computed from the text currently shown in tv_price, so
            // it relies on initPrice having filled that view first. For example, minSupplyQty 3
            // and a shown price of 12.50 give 37.5 before formatting. Stock below zero shows 0,
            // stock above StatusChecker.getMaxConcreteValue() shows 99+, and other values are truncated, so
            // 12.7 shows as 12.
            holder.setText(R.id.tv_value,when(item){
                "条码"-> fragment.goods.itemSubno
                "编号"-> fragment.goods.itemNo
                "规格"-> fragment.goods.itemSize
                "单位"-> fragment.goods.unit
                "品牌"-> fragment.goods.itemBrandname
                "保质期"-> "${fragment.goods.validDay}天"
                "订货组数"-> "${fragment.goods.supplySpec.toInt()}"
                "限购"-> "${fragment.goods.maxSupplyQty.toInt()}"
                "秒杀限购"-> "${fragment.goods.msLimitedQty.toInt()}"
                "特价限购"-> "${fragment.goods.limitedQty.toInt()}"
                "起订数量"-> "${fragment.goods.minSupplyQty.toInt()}"
                "起订金额"-> {"¥${NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(fragment.goods.minSupplyQty,
                    NumberFormatter.scaleString(fragment.requireView().findViewById<TextView>(R.id.tv_price).text.toString())
                ))}"}
                "销量"-> saleQty
                "库存"-> if(fragment.goods.stockQty < 0) "0" else if(fragment.goods.stockQty > StatusChecker.getMaxConcreteValue()) "99+" else "${fragment.goods.stockQty.toInt()}"
                else-> ""
            })
        }
    }


    /**
     * Rows are the PromotionGoods entries built by initPromotion. The adapter only formats them
     * and hands the detail popup over to the fragment through bindDetailButton.
     */
    class PromotionAdapter(list:List<PromotionGoods>, private val fragment: GoodsMsgFragment): QuickAdapter<PromotionGoods, BaseViewHolder>(R.layout.item_goods_detail_promotion,list){
        override fun convert(holder: BaseViewHolder, item: PromotionGoods) {
            holder.setText(R.id.tv_promotionName,item.promotionName)
            // The points entry built at the end of initPromotion is a fresh PromotionGoods with no
            // end date, so it is recognised by its name. Visibility is set in both branches
            // because rows are recycled, and a row that last showed the points entry would
            // otherwise keep its end date hidden.
            if(item.promotionName!="积分促销"){
                holder.setText(R.id.tv_endDate,"截止时间："+DateUtils.getBeforeDot(item.endDate))
                holder.setGone(R.id.tv_endDate,false)
            }else{
                holder.setGone(R.id.tv_endDate,true)
            }
            holder.setText(R.id.tv_explain,item.explain)
            val tvDetail=holder.getView<TextView>(R.id.tv_detail)
            // The markers are checked in order and every match calls the same method, so a sheetNo
            // containing several markers still gets one button. Other entries hide the button in
            // the else branch, which resets a recycled row that bindDetailButton had made visible.
            if(item.sheetNo.contains("SZ")){
                fragment.bindDetailButton(tvDetail,item)
            }else if(item.sheetNo.contains("BF")){
                fragment.bindDetailButton(tvDetail,item)
            }else if(item.sheetNo.contains("BG")){
                fragment.bindDetailButton(tvDetail,item)
            }else if(item.sheetNo.contains("MJ")){
                fragment.bindDetailButton(tvDetail,item)
            }else if(item.sheetNo.contains("MQ")){
                fragment.bindDetailButton(tvDetail,item)
            }else{
                tvDetail.visibility=View.GONE
            }
        }
    }

    // An empty saleQty leaves the sales row out
    @SuppressLint("SetTextI18n")
    fun initBaseMsg(saleQty:String= ""){
        // Rows appear in the order they are added here. setGridBase is given 2, and each call to
        // initBaseMsg builds a new list and adapter instead of appending to the old one.
        val list= mutableListOf<String>()
        list.add("条码")
        list.add("编号")
        list.add("规格")
        list.add("单位")
        list.add("品牌")
        // Without this check, a blank validDay would produce a shelf-life row showing only the 天
        // suffix.
        if(!StringUtils.isBlank(goods.validDay)){
            list.add("保质期")
        }
        list.add("订货组数")
        // Exactly one limit row is added, and the first matching price decides which. For example,
        // currentPrice 9.9 equal to msPromotionPrice 9.9 gives 秒杀限购, even if promotionPrice is
        // also 9.9. The special-price limit also needs an sd or fs promotion object; otherwise the
        // general 限购 row is used.
        list.add(
            if(goods.currentPrice==goods.msPromotionPrice) "秒杀限购"
            else if(goods.currentPrice==goods.promotionPrice&&(goods.sdPromotionGoods!=null||goods.fsPromotionGoods!=null)) "特价限购"
            else "限购"
        )
        // This row's value is read from tv_price while binding. initBaseMsg is only reached from
        // initPrice or from the apiBranchSale callbacks, both after tv_price was set and after
        // PromotionHelper.bindPrice had its chance to change it.
        list.add("起订金额")
        list.add("起订数量")
        // Both conditions are needed: the common setting must be exactly "1" and specType must not
        // be "2".
        if(AppState.commonSetting.isShowStock=="1"&&goods.specType!="2"){
            list.add("库存")
        }

        if(!StringUtils.isBlank(saleQty))  list.add("销量")

        requireView().findViewById<RecyclerView>(R.id.rcv_baseMsg).let {
            RecyclerLayouts.setGridBase(hostActivity,it,2)
            RecyclerLayouts.setItemDecoration(it,2,2,2,2)
            it.adapter= BaseMsgAdapter(list,this,saleQty)
        }
    }


    @SuppressLint("SetTextI18n")
    fun initPrice(){
        // The plain price is written first. For specType other than "2", PromotionHelper.bindPrice
        // then gets both price views and may change them.
        requireView().findViewById<TextView>(R.id.tv_price).let {
            it.text=goods.price.toString()
        }
        requireView().findViewById<TextView>(R.id.tv_priceUnit).let {
            it.text="/"+goods.unit
        }
        requireView().findViewById<TextView>(R.id.tv_oldPrice).let {
            // The old price starts hidden, so it appears only if bindPrice shows it.
            it.visibility=View.GONE
            if(goods.specType!="2"){
                PromotionHelper.bindPrice(goods, requireView().findViewById(R.id.tv_price), requireView().findViewById(R.id.tv_oldPrice))
            }
        }
        // Only combineSta "5" requests the per-unit price. tv_basePrice is written only when that
        // request succeeds and is otherwise left as the layout has it.
        if("5"==goods.combineSta){
            apiBaseDescription()
        }
        // Shows the flash-sale quota and the amount already bought, both truncated to whole
        // numbers: buyQty 5.0 and orderQty 2.0 give 5(已购2). Without a flash-sale entry the strip
        // is hidden.
        if(goods.msPromotionGoods!=null){
            requireView().findViewById<LinearLayout>(R.id.ll_mslimitedQty).let {
                it.visibility=View.VISIBLE
                val buyQty=goods.msPromotionGoods?.buyQty?.toInt()
                val orderQty=goods.msPromotionGoods?.orderQty?.toInt()
                requireView().findViewById<TextView>(R.id.tv_mslimitedQty).let {tv->
                    tv.text="$buyQty"+"(已购$orderQty)"
                }
            }
        }else{
            requireView().findViewById<LinearLayout>(R.id.ll_mslimitedQty).let {
                it.visibility=View.GONE
            }
        }
        // With the flag "1", the grid stays empty until the branch sales request returns. Every
        // callback then builds it, so it gets filled on success or failure. Any other flag builds
        // it immediately with no sales row.
        if("1"==AppState.commonSetting.branchSaleFlag){
            apiBranchSale()
        }else{
            initBaseMsg()
        }
    }

    /**
     * Asks for the bound item mapping of this itemNo and shows the price per basic unit. The data
     * is turned into JSON with gson and read with org.json, so itemQty and basicUnit must be
     * present. Example: currentPrice 24.0 and itemQty 12 give 2.0 before scaleDouble. An itemQty
     * of 0 yields Infinity rather than throwing, because the division is done on Double.
     */
    fun apiBaseDescription(){
        val params=SupplierUrls.getCommonParams()
        params["bindItemNo"] = goods.itemNo
        ApiClient.request(hostActivity,SupplierUrls.getItemMapByBindUrl(), params,object : ApiObserver(){
            @SuppressLint("SetTextI18n")
            override fun onSucceed(baseBean: BaseBean) {
                val json= JSONObject(ApiClient.gson.toJson(baseBean.data))
                val itemQty=json.getDouble("itemQty")
                val basicUnit=json.getString("basicUnit")
                // price per basic unit of the bound item
                val basePrice=NumberFormatter.scaleDouble(goods.currentPrice/itemQty)
                requireView().findViewById<TextView>(R.id.tv_basePrice).let {
                    it.text="(¥$basePrice/$basicUnit)"
                }
            }

            // Both error callbacks do nothing, leaving tv_basePrice unchanged.
            override fun onFailed(errorCode: Int, errorMeg: String) {
            }

            override fun onBizError(baseBean: BaseBean) {
            }
        })
    }

    fun apiBranchSale(){
        val params=SupplierUrls.getCommonParams()
        // The goods' sourceNo is sent as the branch number.
        params["branchNo"] = goods.sourceNo
        params["itemNo"] = goods.itemNo
        ApiClient.request(hostActivity,SupplierUrls.getBranchSlaeUrl(), params,object : ApiObserver(){
            override fun onSucceed(baseBean: BaseBean) {
                // The string form of the whole data value becomes saleQty and is shown as-is in
                // the sales row; a blank result drops the row.
                initBaseMsg(baseBean.data.toString())
            }

            override fun onFailed(errorCode: Int, errorMeg: String) {
                // Failures still build the grid, only without the sales row, so the grid is not
                // left empty.
                initBaseMsg()
            }

            override fun onBizError(baseBean: BaseBean) {
                initBaseMsg()
            }
        })
    }


    /**
     * Collects at most one entry per promotion field, in the order of the checks below, and that
     * order is the display order. Entries are the PromotionGoods objects on goods, changed in
     * place: promotionName is always overwritten, while explain is filled only when blank. The
     * discount entry is the exception and always replaces explain.
     */
    fun initPromotion() {
        var list=mutableListOf<PromotionGoods>()
        if(goods.msPromotionGoods!=null){
            goods.msPromotionGoods!!.let {
                it.promotionName="限时秒杀"
                if(StringUtils.isBlank(it.explain)) it.explain="数量有限，先到先得，赶快抢购吧！"
                list.add(it)
            }
        }

        if(goods.fsPromotionGoods!=null){
            goods.fsPromotionGoods!!.let {
                it.promotionName="首单特价"
                if(StringUtils.isBlank(it.explain)) it.explain="活动期内，首次购买享受特价优惠，赶快抢购吧！"
                list.add(it)
            }
        }

        if(goods.sdPromotionGoods!=null){
            goods.sdPromotionGoods!!.let {
                it.promotionName="每日特价"
                if(StringUtils.isBlank(it.explain)) it.explain="活动期内，每天都可享受特价优惠，赶快抢购吧！"
                list.add(it)
            }
        }

        if(goods.zkPromotionGoods!=null){
            // discount is multiplied by 10 before scaling with 3. For example, 0.85 gives 8.5,
            // which reads as 8.5折 in the text.
            val discount=NumberFormatter.scaleDouble(goods.zkPromotionGoods!!.discount*10,3)
            goods.zkPromotionGoods!!.let {
                // filterType "1", "2" and "3" choose the category, brand or single-item wording.
                // Any other value, including null, falls back to the whole-store wording.
                when(it.filterType){
                    "1"->{
                        it.promotionName="类别折扣"
                        it.explain="活动期内，该类别商品享受${discount}折优惠，赶快抢购吧！"
                    }
                    "2"->{
                        it.promotionName="品牌折扣"
                        it.explain="活动期内，该品牌商品享受${discount}折优惠，赶快抢购吧！"
                    }
                    "3"->{
                        it.promotionName="商品折扣"
                        it.explain="活动期内，该商品享受${discount}折优惠，赶快抢购吧！"
                    }
                    else->{
                        it.promotionName="全场折扣"
                        it.explain="活动期内，全场商品享受${discount}折优惠，赶快抢购吧！"
                    }
                }
                list.add(it)
            }
        }

        if(!CollectionUtils.isListEmpty(goods.szPromotionGoods)){
            // For each list-valued promotion, only the first element is shown, however many the
            // list holds.
            goods.szPromotionGoods.first().let {
                it.promotionName=when(it.filterType){
                    "1"->"类别首赠"
                    "2"->"品牌首赠"
                    "3"->"商品首赠"
                    else->"全场首赠"
                }
                if(StringUtils.isBlank(it.explain)){
                    it.explain=when(it.filterType){
                        "1"-> "活动期内，首次购买此类别商品可获得赠品，赶快下单吧！"
                        "2"-> "活动期内，首次购买此品牌商品可获得赠品，赶快下单吧！"
                        "3"-> "活动期内，首次购买指定商品可获得赠品，赶快下单吧！"
                        else-> "活动期内，首次购买可获得赠品，赶快下单吧！"
                    }
                }
                list.add(it)
            }
        }

        if(!CollectionUtils.isListEmpty(goods.aszPromotionGoods)){
            // Entries from the a-prefixed lists always get the whole-store name, without checking
            // filterType.
            var promotionGoodsBF=goods.aszPromotionGoods.first()
            promotionGoodsBF.let {
                it.promotionName="全场首赠"
                if(StringUtils.isBlank(it.explain)) it.explain="活动期内，首次购买可获得赠品，赶快下单吧！"
                list.add(it)
            }
        }


        if(!CollectionUtils.isListEmpty(goods.bfPromotionGoods)){
            goods.bfPromotionGoods.first().let {
                it.promotionName=when(it.filterType){
                    "1"->"类别满赠"
                    "2"->"品牌满赠"
                    "3"->"商品满赠"
                    else->"全场满赠"
                }
                if(StringUtils.isBlank(it.explain)) it.explain="活动期内，购买此商品可获得赠品，赶快下单吧！"
                list.add(it)
            }
        }

        if(!CollectionUtils.isListEmpty(goods.abfPromotionGoods)){
            goods.abfPromotionGoods.first().let {
                it.promotionName="全场满赠"
                if(StringUtils.isBlank(it.explain)) it.explain="活动期内，购买全场商品可获得赠品，赶快下单吧！"
                list.add(it)
            }
        }

        if(!CollectionUtils.isListEmpty(goods.bgPromotionGoods)){
            goods.bgPromotionGoods.first().let {
                it.promotionName=when(it.filterType){
                    "1"->"类别买赠"
                    "2"->"品牌买赠"
                    "3"->"商品买赠"
                    else->"全场买赠"
                }
                if(StringUtils.isBlank(it.explain)) {
                    it.explain = when (it.filterType) {
                        "1" -> "活动期内，购买此类别商品可获得赠品，赶快下单吧！"
                        "2" -> "活动期内，购买此品牌商品可获得赠品，赶快下单吧！"
                        "3" -> "活动期内，购买此商品可获得赠品，赶快下单吧！"
                        else -> "活动期内，购买全场商品可获得赠品，赶快下单吧！"
                    }
                }
                list.add(it)
            }
        }

        if(!CollectionUtils.isListEmpty(goods.mjPromotionGoods)){
            goods.mjPromotionGoods.first().let {
                it.promotionName=when(it.filterType){
                    "1"->"类别满减"
                    "2"->"品牌满减"
                    "3"->"商品满减"
                    else->"全场满减"
                }
                if(StringUtils.isBlank(it.explain)) it.explain="活动期内，购买此商品可享受金额满减优惠，赶快下单吧！"
                list.add(it)
            }
        }

        if(!CollectionUtils.isListEmpty(goods.amjPromotionGoods)) {
            goods.amjPromotionGoods.first().let {
                it.promotionName="全场满减"
                if(StringUtils.isBlank(it.explain)) it.explain="活动期内，全场商品可享受金额满减优惠，赶快下单吧！"
                list.add(it)
            }
        }

        if(!CollectionUtils.isListEmpty(goods.mqPromotionGoods)){
            // Uses the same names as the mj list. Its default explain differs by naming a quantity
            // reduction instead of an amount reduction.
            goods.mqPromotionGoods.first().let {
                it.promotionName=when(it.filterType){
                    "1"->"类别满减"
                    "2"->"品牌满减"
                    "3"->"商品满减"
                    else->"全场满减"
                }
                if(StringUtils.isBlank(it.explain)) it.explain="活动期内，购买此商品可享受数量满减优惠，赶快下单吧！"
                list.add(it)
            }
        }

        // Not taken from goods: a new entry is built only when rewardPoint is above 0. With buyQty
        // 10.0, unit 箱 and rewardPoint 50, the text reads 购买满10箱可获得50积分. PromotionAdapter relies
        // on this exact name to hide the end date.
        if(goods.rewardPoint>0){
            val p=PromotionGoods()
            p.promotionName="积分促销"
            p.explain="购买满${goods.buyQty.toInt()}${goods.unit}可获得${goods.rewardPoint}积分，赶快下单吧！"
            list.add(p)
        }

        // With no entries, the whole promotion block is hidden and the method returns before
        // rcv_promotion gets a layout or adapter.
        if(CollectionUtils.isListEmpty(list)){
            requireView().findViewById<LinearLayout>(R.id.ll_promotion).visibility=View.GONE
            return
        }

        requireView().findViewById<RecyclerView>(R.id.rcv_promotion).let {
            RecyclerLayouts.setBaseVertical(hostActivity,it)
            RecyclerLayouts.setItemDecoration(it,5,5,0,0)
            it.adapter= PromotionAdapter(list,this)
        }
    }

    /**
     * Makes the button visible and replaces any earlier click listener. The popup gets both the
     * fragment's goods and the chosen entry.
     */
    fun bindDetailButton(tv_detail:TextView, pGoods: PromotionGoods){
        tv_detail.visibility=View.VISIBLE
        tv_detail.setOnClickListener {
            PromotionDetailPopup(hostActivity).showPromotionDetail(goods,pGoods)
        }
    }

    @SuppressLint("SetTextI18n")
    fun initGoodsInfo(){
        // non-blank entries of the comma separated picture list, else the raw value
        val listStr= mutableListOf<String>()
        // Example: "a-0.jpg,,b-0.jpg" gives [a-0.jpg, b-0.jpg]. A value of just "," splits into
        // blanks only, so ifEmpty falls back to the raw "," as a single picture.
        val picUrls=if(goods.picUrl.contains(",")){
            goods.picUrl.split(",").let {
                for(picUrl in it){
                    if(!StringUtils.isBlank(picUrl)) listStr.add(picUrl)
                }
                listStr
            }
        }else{
            listOf(goods.picUrl)
        }.ifEmpty {
            listOf(goods.picUrl)
        }

        // The loader and the click listener build the same address. The base is chosen by
        // sourceType "0" and then by isBind or type, followed by the itemNo folder and the file
        // name with every "-0" replaced by "-2". So "abc-0.jpg" becomes "abc-2.jpg" and
        // "x-0-0.jpg" becomes "x-2-2.jpg".
        requireView().findViewById<XBanner>(R.id.xb_pic).let {
            it.setData(picUrls,null)
            it.loadImage { _, _, view, position ->  run {
                val iv=view as ImageView
                iv.scaleType= ImageView.ScaleType.CENTER_CROP
                val url=if(goods.sourceType=="0"){
                    val url=if(goods.isBind=="1"||goods.type=="2"){
                        SupplierUrls.getBindItemPicUrl()
                    }else{
                        SupplierUrls.getItemInfoPicUrl()
                    }
                    "$url${goods.itemNo}/${picUrls[position].replace("-0", "-2")}"
                }else{
                    val url= SupplierUrls.getSupplierItemPicUrl()
                    "$url${goods.itemNo}/${picUrls[position].replace("-0", "-2")}"
                }
                Glide.with(hostActivity).load(url).placeholder(R.mipmap.loading_pic).error(R.mipmap.erro).into(iv)
            } }
            // Clicking a picture only logs the address it resolves to.
            it.setOnItemClickListener { _, _, _, position ->
                val url=if(goods.sourceType=="0"){
                    val url=if(goods.isBind=="1"||goods.type=="2"){
                        SupplierUrls.getBindItemPicUrl()
                    }else{
                        SupplierUrls.getItemInfoPicUrl()
                    }
                    "$url${goods.itemNo}/${picUrls[position].replace("-0", "-2")}"
                }else{
                    val url= SupplierUrls.getSupplierItemPicUrl()
                    "$url${goods.itemNo}/${picUrls[position].replace("-0", "-2")}"
                }
                Logger.info("商品图片",url)
            }
        }

        GoodsItemBinder.hideReturnTag(requireView().findViewById(R.id.tv_enReturnGoods),goods)
        GoodsItemBinder.bindProhibitTag(requireView().findViewById(R.id.tv_isProhibit),goods)
        requireView().findViewById<TextView>(R.id.tv_itemName).let {
            // appNote is prefixed directly to the name with no separator.
            it.text="${goods.appNote}${goods.itemName}"
        }
        requireView().findViewById<TextView>(R.id.tv_attachInfo).let {
            if(StringUtils.isBlank(goods.attachInfo)) it.visibility=View.GONE  else it.text= goods.attachInfo
        }

        GoodsItemBinder.bindStockType(hostActivity,requireView().findViewById<TextView>(R.id.tv_stockType),goods)

        GoodsItemBinder.bindProductionDate(goods, requireView().findViewById(R.id.ll_productionDate), requireView().findViewById(R.id.tv_productionDate))

        if(StringUtils.isBlank(goods.expiredDisplay)){
            requireView().findViewById<TextView>(R.id.tvExpiredDisplay).visibility=View.GONE
        }else{
            requireView().findViewById<TextView>(R.id.tvExpiredDisplay).let {
                it.visibility=View.VISIBLE
                // 临期 is checked first, so a value containing both words gets the first label. A
                // non-blank value containing neither hides the tag.
                if(goods.expiredDisplay.contains("临期")){
                    it.text="临期商品"
                    it.setBackgroundColor(ResourceUtils.getColor(hostActivity,R.color.theme3))
                }else if(goods.expiredDisplay.contains("保鲜")){
                    it.text="日期过半"
                    it.setBackgroundColor(ResourceUtils.getColor(hostActivity,R.color.theme5))
                }else{
                    it.visibility=View.GONE
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tv_salePrice).let {
            it.text= goods.salePrice.toString()
        }
        requireView().findViewById<TextView>(R.id.tv_oldPrice).let {
            // Assigning flags replaces every paint flag with just these two, giving strike-through
            // text with anti-aliasing.
            it.paint.flags= Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        }

        // Called last, so the price and grid code runs after the rest of the panel is filled.
        initPrice()
    }

    override fun initView(savedInstanceState: Bundle?, view: View) {
        // The host must be GoodsDetailAct with non-null goods; otherwise the cast or the !! throws
        // before anything is shown.
        goods=(activity as GoodsDetailAct).goods!!
        // When ordering is closed, only the two price captions are relabelled; the prices
        // themselves are unchanged.
        if(StatusChecker.isOrderClosed()){
            requireView().findViewById<TextView>(R.id.tvPriceStr).let {
                it.text="B价："
            }
            requireView().findViewById<TextView>(R.id.tvSalePriceStr).let {
                it.text="C价："
            }
        }
        // The watermark is set only when currentAddress is "1", and it shows the admin's branchNo.
        if(AppState.currentAddress=="1"){
            requireView().findViewById<WaterMarkView>(R.id.wmv).let {
                it.setMarkText(AppState.admin.branchNo)
            }
        }
        // initGoodsInfo runs first and, through initPrice, may start the network requests.
        // initPromotion then builds its list independently of those results.
        initGoodsInfo()
        initPromotion()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_goods_msg
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
