/*
 * Keeps every promotion kind in process-wide collections filled from one promotion JSON object.
 * parsePromotion empties everything through clearAll, then runs one parser per top-level key (MS,
 * FS, SD, ZK, SZ, BF, BG, MJ, MQ, BD). Each parser catches its own JSONException, so a missing key
 * leaves only that collection empty while the others still load. Keyed kinds map JSON property
 * names to single goods, and array kinds become lists. BG and MQ are split into three tier maps of
 * group key to goods, plus an id index. Callers read the plain HashMap and ArrayList fields
 * directly.
 */
package app.goods.promo

import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import app.common.CollectionUtils
import app.common.StringUtils
import app.net.ApiClient
import app.session.AppState
import org.json.JSONException
import org.json.JSONObject

/**
 * filename: PromotionCache
 *
 * description：促销商品数据缓存
 *
 */
object PromotionCache {

    /**
     * MS goods keyed by the property names of the MS JSON object.
     */
    val msGoods: HashMap<String, PromotionGoods> = HashMap()

    /**
     * FS goods keyed by the FS object's property names.
     */
    val fsGoods: HashMap<String, PromotionGoods> = HashMap()

    /**
     * SD goods keyed by the SD object's property names.
     */
    val sdGoods: HashMap<String, PromotionGoods> = HashMap()

    val promotionTypeCodes = arrayOf("MS", "FS", "SD", "ZK", "SZ", "BF", "BG", "MJ", "MQ", "BD", "JF")

    /**
     * ZK goods in array order, each with zkText already filled during parsing.
     */
    val zkGoods: MutableList<PromotionGoods> = ArrayList()

    val szGoods: MutableList<PromotionGoods> = ArrayList()

    val bfGoods: MutableList<PromotionGoods> = ArrayList()

    val mjGoods: MutableList<PromotionGoods> = ArrayList()

    /**
     * MQ groups for keys with tier "1", mapping each group key to its goods; tiers "2" and "3"
     * follow. Goods listed under several comma-separated keys appear in each of those groups.
     */
    val mqTier1Groups: HashMap<String, MutableList<PromotionGoods>> = HashMap()
    val mqTier2Groups: HashMap<String, MutableList<PromotionGoods>> = HashMap()
    val mqTier3Groups: HashMap<String, MutableList<PromotionGoods>> = HashMap()
    /**
     * Every MQ goods by id, even when its key fails the tier check; a repeated id keeps the last
     * entry.
     */
    val mqGoodsById: HashMap<String, PromotionGoods> = HashMap()

    /**
     * BG groups per tier, filled by the same addToGroup rules as the MQ tier maps.
     */
    val bgTier1Groups: HashMap<String, MutableList<PromotionGoods>> = HashMap()
    val bgTier2Groups: HashMap<String, MutableList<PromotionGoods>> = HashMap()
    val bgTier3Groups: HashMap<String, MutableList<PromotionGoods>> = HashMap()
    /**
     * BG goods by id; only entries under well-formed tier keys are indexed, and later duplicates
     * overwrite earlier ones.
     */
    val promotionGoodsById: HashMap<String, PromotionGoods> = HashMap()

    /**
     * BD bundles stored as Goods rather than PromotionGoods, each carrying its parts in
     * childGoodsList.
     */
    val bdGoods: MutableList<Goods> = ArrayList()

    /** 清空所有促销缓存数据 */
    fun clearAll() {
        // The tier maps and id indexes are emptied only here; parseBgGroups and parseMqGoods never
        // clear them themselves.
        msGoods.clear()
        fsGoods.clear()
        sdGoods.clear()
        szGoods.clear()
        zkGoods.clear()
        bfGoods.clear()
        mjGoods.clear()
        mqTier1Groups.clear()
        mqTier2Groups.clear()
        mqTier3Groups.clear()
        mqGoodsById.clear()
        bgTier1Groups.clear()
        bgTier2Groups.clear()
        bgTier3Groups.clear()
        promotionGoodsById.clear()
        bdGoods.clear()
    }

    /** 解析 BD 促销，转换为组合商品 */
    private fun parseBdGoods(pObject: JSONObject) {
        // A missing BD array leaves the list empty, and a JSONException partway through keeps the
        // bundles added before it.
        bdGoods.clear()
        try {
            val bd = pObject.getJSONArray("BD")
            for (i in 0 until bd.length()) {
                val item = bd.getJSONObject(i)
                val goods = ApiClient.gson.fromJson(item.toString(), Goods::class.java)
                if (item.has("itemDetails")) {
                    val itemsArray = item.getJSONArray("itemDetails")
                    for (j in 0 until itemsArray.length()) {
                        val child = ApiClient.gson.fromJson(itemsArray.getJSONObject(j).toString(), Goods::class.java)
                        // Each itemDetails entry becomes a child Goods of the bundle, kept in
                        // array order.
                        goods.childGoodsList.add(child)
                    }
                }
                // Fixed values mark the bundle as a bound item with supplySpec 1 and unit 组,
                // sourced from the admin's dbBranchNo.
                goods.sourceNo = AppState.admin.dbBranchNo
                goods.sourceType = "0"
                goods.isBind = "1"
                goods.supplySpec = 1.0
                goods.unit = "组"
                // The bundle's own promotionSheetNo is copied into bdPromotionSheetNo.
                goods.bdPromotionSheetNo = goods.promotionSheetNo
                bdGoods.add(goods)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** 解析 BF 促销 */
    private fun parseBfGoods(pObject: JSONObject) {
        bfGoods.clear()
        try {
            val bf = pObject.getJSONArray("BF")
            for (i in 0 until bf.length()) {
                val item = bf.getJSONObject(i)
                val goods = ApiClient.gson.fromJson(item.toString(), PromotionGoods::class.java)
                bfGoods.add(goods)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** 解析 BG 促销分组，键格式为 "类型|分组键" */
    private fun parseBgGroups(pObject: JSONObject) {
        // Nothing here clears the BG maps, so a fresh result depends on clearAll running first; a
        // second direct call would append to the existing groups.
        try {
            val bg = pObject.getJSONObject("BG")
            val keys = bg.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                // Keys are trimmed and split on a literal pipe, e.g. "2|A,B" gives tier "2" and
                // group "A,B"; trailing empty parts are dropped, so "2|" yields one part and is
                // skipped.
                val tier = key.trim().split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (tier.size > 1 && !StringUtils.isBlank(tier[0]) && !StringUtils.isBlank(tier[1])) {
                    val goodsArray = bg.getJSONArray(key)
                    val goodsList: MutableList<PromotionGoods> = ArrayList()
                    for (j in 0 until goodsArray.length()) {
                        val pg = ApiClient.gson.fromJson(goodsArray.getJSONObject(j).toString(), PromotionGoods::class.java)
                        // Tier "3" goods get their filterValue set to their itemNo.
                        if ("3" == tier[0]) pg.filterValue = pg.itemNo
                        goodsList.add(pg)
                        promotionGoodsById[pg.id] = pg
                    }
                    // An empty BG array adds no group.
                    if (!CollectionUtils.isListEmpty(goodsList)) {
                        // A tier other than "1", "2" or "3" is left out of every group, though its
                        // goods are already in promotionGoodsById.
                        when (tier[0]) {
                            "1" -> addToGroup(goodsList, tier[1], bgTier1Groups)
                            "2" -> addToGroup(goodsList, tier[1], bgTier2Groups)
                            "3" -> addToGroup(goodsList, tier[1], bgTier3Groups)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 解析 FS 促销 */
    private fun parseFsGoods(pObject: JSONObject) {
        fsGoods.clear()
        try {
            val fs = pObject.getJSONObject("FS")
            val keys = fs.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                // Each property value must be an object; a non-object value throws JSONException
                // and the remaining FS keys are not read.
                val goods = ApiClient.gson.fromJson(fs.getJSONObject(key).toString(), PromotionGoods::class.java)
                fsGoods[key] = goods
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** 将商品列表添加到分组中，支持逗号分隔多个分组键 */
    private fun addToGroup(goodsList: MutableList<PromotionGoods>, groupKey: String, targetMap: HashMap<String, MutableList<PromotionGoods>>) {
        if (groupKey.contains(",")) {
            // E.g. "A,B" puts the goods into groups A and B; a trailing comma adds no empty key
            // because trailing empty parts are dropped.
            val keyArray = groupKey.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (key in keyArray) {
                // An absent or empty group takes its own copy of the incoming list; otherwise the
                // goods are appended to the existing list.
                if (CollectionUtils.isListEmpty(targetMap[key])) targetMap[key] = ArrayList(goodsList)
                else targetMap[key]!!.addAll(goodsList)
            }
        } else {
            // A single key stores the incoming list itself, not a copy, so later additions to that
            // group grow that same list; an existing empty list is replaced rather than appended
            // to.
            if (CollectionUtils.isListEmpty(targetMap[groupKey])) targetMap[groupKey] = goodsList
            else targetMap[groupKey]!!.addAll(goodsList)
        }
    }

    /** 解析 MJ 促销 */
    private fun parseMjGoods(pObject: JSONObject) {
        mjGoods.clear()
        try {
            val mj = pObject.getJSONArray("MJ")
            for (i in 0 until mj.length()) {
                val item = mj.getJSONObject(i)
                val goods = ApiClient.gson.fromJson(item.toString(), PromotionGoods::class.java)
                mjGoods.add(goods)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** 解析 MQ 促销分组，键格式为 "类型|分组键" */
    private fun parseMqGoods(pObject: JSONObject) {
        // As with BG, nothing here clears the MQ maps, so a fresh parse relies on clearAll running
        // first.
        try {
            val mq = pObject.getJSONObject("MQ")
            val keys = mq.keys()
            while (keys.hasNext()) {
                val tierKey = keys.next().toString()
                val goodsList: MutableList<PromotionGoods> = ArrayList()
                val goodsArray = mq.getJSONArray(tierKey)
                for (j in 0 until goodsArray.length()) {
                    val pg = ApiClient.gson.fromJson(goodsArray.getJSONObject(j).toString(), PromotionGoods::class.java)
                    // Every MQ goods is tagged mjType "1" before grouping.
                    pg.mjType = "1"
                    goodsList.add(pg)
                    // Goods are indexed by id before their key is checked, so goods under a
                    // malformed key can still be found here while being in no tier group.
                    mqGoodsById[pg.id] = pg
                }
                // Same key format as BG, e.g. "1|X" groups under tier 1 key X; unlike BG, an empty
                // array still reaches addToGroup and can create an empty group.
                val tier = tierKey.trim().split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (tier.size > 1 && !StringUtils.isBlank(tier[0]) && !StringUtils.isBlank(tier[1])) {
                    when (tier[0]) {
                        "1" -> addToGroup(goodsList, tier[1], mqTier1Groups)
                        "2" -> addToGroup(goodsList, tier[1], mqTier2Groups)
                        "3" -> addToGroup(goodsList, tier[1], mqTier3Groups)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** 解析 MS 促销 */
    private fun parseMsGoods(pObject: JSONObject) {
        msGoods.clear()
        try {
            val msArray = pObject.getJSONObject("MS")
            val keys = msArray.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val goods = ApiClient.gson.fromJson(msArray.getJSONObject(key).toString(), PromotionGoods::class.java)
                msGoods[key] = goods
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** 从 pObject 中解析并缓存所有促销数据 */
    fun parsePromotion(pObject: JSONObject) {
        // clearAll runs first so each call replaces the previous promotion set; the parsers read
        // separate keys, so only clearAll's place at the start matters.
        clearAll()
        parseMsGoods(pObject)
        parseFsGoods(pObject)
        parseSdGoods(pObject)
        parseZkGoods(pObject)
        parseSzGoods(pObject)
        parseBfGoods(pObject)
        parseBgGroups(pObject)
        parseMjGoods(pObject)
        parseMqGoods(pObject)
        parseBdGoods(pObject)
    }

    /** 解析 SD 促销 */
    private fun parseSdGoods(pObject: JSONObject) {
        sdGoods.clear()
        try {
            // A missing SD object throws JSONException, which is caught, and the map stays empty.
            val sd = pObject.getJSONObject("SD")
            val keys = sd.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val goods = ApiClient.gson.fromJson(sd.getJSONObject(key).toString(), PromotionGoods::class.java)
                sdGoods[key] = goods
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** 解析 SZ 促销 */
    private fun parseSzGoods(pObject: JSONObject) {
        szGoods.clear()
        try {
            // SZ must be an array; any other type leaves the list empty.
            val sz = pObject.getJSONArray("SZ")
            for (i in 0 until sz.length()) {
                val item = sz.getJSONObject(i)
                val goods = ApiClient.gson.fromJson(item.toString(), PromotionGoods::class.java)
                szGoods.add(goods)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /** 解析 ZK 促销，并生成折扣文案 */
    private fun parseZkGoods(pObject: JSONObject) {
        zkGoods.clear()
        try {
            val zk = pObject.getJSONArray("ZK")
            for (i in 0 until zk.length()) {
                val item = zk.getJSONObject(i)
                val goods = ApiClient.gson.fromJson(item.toString(), PromotionGoods::class.java)
                // zkText is derived from discount once at parse time, so readers get the formatted
                // text without formatting it again.
                goods.zkText = StringUtils.formatChineseAmount(goods.discount)
                zkGoods.add(goods)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
