/*
 * Keeps an in-memory cache of promotion goods for each supplier number. The goods are parsed from
 * one JSON object whose fields are named by a promotion-type prefix and the supplier, such as
 * "RZK:<supplierNo>". loadAllSuppliers drives the flow: for each supplier it first empties that
 * supplier's entries with clearSupplier, then runs every loader. Each loader deserializes its
 * field with ApiClient.gson and stores the result in its own map. Most loaders replace the stored
 * entry, but the RBG and RMQ loaders merge into the existing per-supplier maps, so the clearing
 * step must come first.
 */
package app.goods.promo

import app.common.CollectionUtils
import app.common.StringUtils
import app.net.ApiClient
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PromotionCache2 {

    /**
     * Exposed only through getSupplierTimestamps, and nothing in this object writes it; neither
     * clear nor clearSupplier empties it.
     */
    private val supplierTimestamps = hashMapOf<String, Long>()
    /**
     * Per supplier, RMS goods keyed by the field names of the RMS object; the RFS and RSD maps
     * below have the same shape.
     */
    private val rmsSdGoods = hashMapOf<String, HashMap<String, PromotionGoods>>()
    private val rfsSdGoods = hashMapOf<String, HashMap<String, PromotionGoods>>()
    private val rsdSdGoods = hashMapOf<String, HashMap<String, PromotionGoods>>()
    /**
     * The ZK, RSZ, BF and RMJ lists keep the order of their JSON arrays.
     */
    private val zkGoods = hashMapOf<String, MutableList<PromotionGoods>>()
    private val rszGoods = hashMapOf<String, MutableList<PromotionGoods>>()
    private val bfGoods = hashMapOf<String, MutableList<PromotionGoods>>()
    /**
     * Per supplier, group key to goods list, filled from RBG keys whose type part is "1", "2" or
     * "3" respectively.
     */
    private val type1Groups = hashMapOf<String, HashMap<String, MutableList<PromotionGoods>>>()
    private val type2Groups = hashMapOf<String, HashMap<String, MutableList<PromotionGoods>>>()
    private val type3Groups = hashMapOf<String, HashMap<String, MutableList<PromotionGoods>>>()
    /**
     * Per supplier, every RBG goods by id across all group keys; a later goods with the same id
     * replaces the earlier one.
     */
    private val bgGoodsMap = hashMapOf<String, HashMap<String, PromotionGoods>>()
    private val rmjGoods = hashMapOf<String, MutableList<PromotionGoods>>()
    /**
     * Same layout as type1Groups to type3Groups, but filled from the RMQ object.
     */
    private val mjType1Groups = hashMapOf<String, HashMap<String, MutableList<PromotionGoods>>>()
    private val mjType2Groups = hashMapOf<String, HashMap<String, MutableList<PromotionGoods>>>()
    private val mjType3Groups = hashMapOf<String, HashMap<String, MutableList<PromotionGoods>>>()
    private val rmqGoodsMap = hashMapOf<String, HashMap<String, PromotionGoods>>()
    /**
     * Bundle goods per supplier, each holding its itemDetails entries as child goods.
     */
    private val bundleGoods = hashMapOf<String, MutableList<Goods>>()


    /**
     * Returns the live map, so callers read and write it directly.
     */
    fun getSupplierTimestamps() = supplierTimestamps

    /**
     * Replaces the supplier's ZK list with the goods in array "RZK:<supplierNo>", each given
     * zkText from StringUtils.formatChineseAmount of its discount. A missing field or bad element
     * throws JSONException before the assignment, so the stored list stays as it was.
     */
    fun loadZkGoods(jsonObject: JSONObject, supplierNo: String) {
        try {
            val jsonArray: JSONArray = jsonObject.getJSONArray("RZK:$supplierNo")
            val promotionGoodsList = mutableListOf<PromotionGoods>()
            (0..<jsonArray.length()).forEach { i ->
                val goodsJsonObject = jsonArray.getJSONObject(i)
                val promotionGoods: PromotionGoods = ApiClient.gson.fromJson(
                    goodsJsonObject.toString(),
                    PromotionGoods::class.java
                )
                promotionGoods.zkText = StringUtils.formatChineseAmount(promotionGoods.discount)
                promotionGoodsList.add(promotionGoods)
            }
            zkGoods[supplierNo] = promotionGoodsList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Removes every supplier's entries from all promotion maps, whereas clearSupplier empties one
     * supplier's entries but keeps their keys; supplierTimestamps is not touched.
     */
    fun clear(){
        rmsSdGoods.clear()
        rfsSdGoods.clear()
        rsdSdGoods.clear()
        zkGoods.clear()
        rszGoods.clear()
        bfGoods.clear()
        bgGoodsMap.clear()
        type1Groups.clear()
        type2Groups.clear()
        type3Groups.clear()
        rmjGoods.clear()
        rmqGoodsMap.clear()
        mjType1Groups.clear()
        mjType2Groups.clear()
        mjType3Groups.clear()
        bundleGoods.clear()
    }

    /**
     * supplierNos is one supplier or a comma-joined list such as "S1,S2", and the pieces are used
     * as given, without trimming. For each supplier the clear must run before the loaders, because
     * loadBgGroups and loadMjGroups add to what is already stored and would otherwise append the
     * same goods to the group lists again.
     */
    fun loadAllSuppliers(json: JSONObject, supplierNos: String) {
        if (supplierNos.contains(",")) {
            val supplierArr = supplierNos.split(",".toRegex()).toTypedArray()
            supplierArr.forEach { s ->
                clearSupplier(s)
                // Each loader catches its own JSON errors, so a missing field for one promotion
                // type does not stop the loaders after it.
                loadRmsSdGoods(json, s)
                loadRfsSdGoods(json, s)
                loadRsdSdGoods(json, s)
                loadZkGoods(json, s)
                loadRszGoods(json, s)
                loadBfGoods(json, s)
                loadBgGroups(json, s)
                loadRmjGoods(json, s)
                loadMjGroups(json, s)
                loadBundleGoods(json, s)
            }
        } else {
            clearSupplier(supplierNos)
            loadRmsSdGoods(json, supplierNos)
            loadRfsSdGoods(json, supplierNos)
            loadRsdSdGoods(json, supplierNos)
            loadZkGoods(json, supplierNos)
            loadRszGoods(json, supplierNos)
            loadBfGoods(json, supplierNos)
            loadBgGroups(json, supplierNos)
            loadRmjGoods(json, supplierNos)
            loadMjGroups(json, supplierNos)
            loadBundleGoods(json, supplierNos)
        }
    }

    /**
     * Builds a fresh map from the RSD object, one goods per field name, copying each goods'
     * orderQty into orderedQty. The map is stored only after every field parses; on JSONException
     * the stored entry is left unchanged.
     */
    fun loadRsdSdGoods(jsonObject: JSONObject, supplierNo: String) {
        val map = hashMapOf<String, PromotionGoods>()
        try {
            val groupObj: JSONObject = jsonObject.getJSONObject("RSD:$supplierNo")
            val keys: MutableIterator<*> = groupObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val ja: JSONObject = groupObj.getJSONObject(key)
                val goods: PromotionGoods = ApiClient.gson.fromJson(
                    ja.toString(),
                    PromotionGoods::class.java
                )
                goods.orderedQty = goods.orderQty
                map[key] = goods
            }
            rsdSdGoods[supplierNo] = map
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Empties the supplier's stored maps and lists in place, keeping their keys; an unknown
     * supplier is a no-op. Because the getters hand out these same objects, a list a caller still
     * holds from an earlier load becomes empty here.
     */
    fun clearSupplier(supplierNo: String) {
        // Clearing a map's values view removes every entry of that map.
        rmsSdGoods[supplierNo]?.values?.clear()
        rfsSdGoods[supplierNo]?.values?.clear()
        rsdSdGoods[supplierNo]?.values?.clear()
        zkGoods[supplierNo]?.clear()
        rszGoods[supplierNo]?.clear()
        bfGoods[supplierNo]?.clear()
        bgGoodsMap[supplierNo]?.values?.clear()
        type1Groups[supplierNo]?.values?.clear()
        type2Groups[supplierNo]?.values?.clear()
        type3Groups[supplierNo]?.values?.clear()
        rmjGoods[supplierNo]?.clear()
        rmqGoodsMap[supplierNo]?.values?.clear()
        mjType1Groups[supplierNo]?.values?.clear()
        mjType2Groups[supplierNo]?.values?.clear()
        mjType3Groups[supplierNo]?.values?.clear()
        bundleGoods[supplierNo]?.clear()
    }

    /**
     * Parses array "RBD:<supplierNo>" into Goods, adds each element's itemDetails entries as child
     * Goods, and stamps every bundle with the supplier and fixed bundle fields.
     */
    fun loadBundleGoods(jsonObject: JSONObject, supplierNo: String) {
        try {
            val jsonArray = jsonObject.getJSONArray("RBD:$supplierNo")
            val goodsList = mutableListOf<Goods>()
            (0..<jsonArray.length()).forEach { i ->
                val jo = jsonArray.getJSONObject(i)
                val goods: Goods = ApiClient.gson.fromJson(
                    jo.toString(),
                    Goods::class.java
                )
                if (jo.has("itemDetails")) {
                    val tempArray = jo.getJSONArray("itemDetails")
                    (0..<tempArray.length()).forEach { j ->
                        val json = tempArray.getJSONObject(j)
                        val childGoods = ApiClient.gson.fromJson(
                            json.toString(),
                            Goods::class.java
                        )
                        // Children are appended to childGoodsList in array order.
                        goods.childGoodsList.add(childGoods)
                    }
                }
                goods.sourceNo = supplierNo
                goods.sourceType = "1"
                goods.isBind = "1"
                goods.supplySpec = 1.0
                goods.unit = "组" // 单位为"组"
                goods.bdPromotionSheetNo = goods.promotionSheetNo
                goodsList.add(goods)
                // The list is stored inside the loop. An empty array therefore leaves the existing
                // entry untouched, and an element that fails to parse leaves the bundles read
                // before it stored.
                bundleGoods[supplierNo] = goodsList
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Folds each promotion's bfItemData array into three slash-joined strings, appended to the
     * string form of what giftListQty, giftName and giftUnitNo held after deserialization.
     * Example: items {giftQty 2.0, giftName "A"} and {giftQty 3.9} append "2/3" to giftListQty and
     * "A/" to giftName.
     */
    fun loadBfGoods(jsonObject: JSONObject, supplierNo: String) {
        try {
            val ja: JSONArray = jsonObject.getJSONArray("RBF:$supplierNo")
            val bfGoodsList = mutableListOf<PromotionGoods>()
            (0..<ja.length()).forEach { i ->
                val json: JSONObject = ja.getJSONObject(i)
                val promotionGoods: PromotionGoods = ApiClient.gson.fromJson(
                    json.toString(),
                    PromotionGoods::class.java
                )
                // A missing bfItemData throws JSONException, which drops the whole supplier's BF
                // list for this load.
                val giftItemData: JSONArray = json.getJSONArray("bfItemData")
                (0..<giftItemData.length()).forEach { j ->
                    val jo: JSONObject = giftItemData.getJSONObject(j)
                    // getDouble followed by toInt truncates, so 2.7 becomes "2". A missing giftQty
                    // contributes "0", while a missing name or unit contributes an empty string.
                    val str: String = promotionGoods.giftListQty.toString() + if (jo.has("giftQty")) {
                        jo.getDouble("giftQty").toInt().toString()
                    } else {
                        "0"
                    }
                    promotionGoods.giftListQty = str
                    val str2: String = promotionGoods.giftName.toString() + if (jo.has("giftName")) {
                        jo.getString("giftName")
                    } else {
                        ""
                    }
                    promotionGoods.giftName = str2
                    val str3: String = promotionGoods.giftUnitNo.toString() + if (jo.has("giftUnitNo")) {
                        jo.getString("giftUnitNo")
                    } else {
                        ""
                    }
                    promotionGoods.giftUnitNo = str3
                    // The separator follows every item but the last, so n items give n-1 slashes.
                    if (j < giftItemData.length() - 1) {
                        promotionGoods.giftListQty = promotionGoods.giftListQty + "/"
                        promotionGoods.giftName = promotionGoods.giftName + "/"
                        promotionGoods.giftUnitNo = promotionGoods.giftUnitNo + "/"
                    }
                }
                bfGoodsList.add(promotionGoods)
            }
            bfGoods[supplierNo] = bfGoodsList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Each field of the RBG object maps a group key to an array of goods. All goods are merged
     * into bgGoodsMap by id. When the array is non-empty, the goods list is also filed by putGroup
     * in the type map named by the key. Any exception ends the loop, keeping what earlier keys
     * already stored.
     */
    fun loadBgGroups(jsonObject: JSONObject, supplierNo: String) {
        try {
            val groupObj = jsonObject.getJSONObject("RBG:$supplierNo")
            val iterator = groupObj.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val logicArray = groupObj.getJSONArray(key)
                val goodsList = mutableListOf<PromotionGoods>()
                val goodsMap = hashMapOf<String, PromotionGoods>()
                (0..<logicArray.length()).forEach { i ->
                    val obj = logicArray.getJSONObject(i)
                    val promotionGoods = ApiClient.gson
                        .fromJson(obj.toString(), PromotionGoods::class.java)
                    goodsList.add(promotionGoods)
                    goodsMap[promotionGoods.id] = promotionGoods
                }

                // Merged, not replaced: entries from earlier keys stay, and so do entries from
                // earlier loads unless clearSupplier ran first.
                bgGoodsMap.getOrPut(supplierNo) { hashMapOf() }.putAll(goodsMap)
                if (!CollectionUtils.instance.isListEmpty(goodsList)) {
                    // key is "<type>|<comma separated group keys>"
                    val sourceArr = key.trim { it <= ' ' }.split("\\|".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A key without "|" has no second element and adds no groups.
                    if (sourceArr.size > 1 && !StringUtils.isBlank(sourceArr[0]) && !StringUtils.isBlank(sourceArr[1])) {
                        // Example: "2|a,b" puts a copy of the list under "a" and under "b" in
                        // type2Groups. A type other than "1", "2" or "3" files no group, though
                        // its goods stay in bgGoodsMap.
                        if ("1" == sourceArr[0]) {
                            val type1Map = type1Groups.getOrPut(supplierNo) { hashMapOf() }
                            putGroup(goodsList, sourceArr[1], type1Map)
                            type1Groups[supplierNo] = type1Map
                        } else if ("2" == sourceArr[0]) {
                            val type2Map = type2Groups.getOrPut(supplierNo) { hashMapOf() }
                            putGroup(goodsList, sourceArr[1], type2Map)
                            type2Groups[supplierNo] = type2Map
                        } else if ("3" == sourceArr[0]) {
                            val type3Map = type3Groups.getOrPut(supplierNo) { hashMapOf() }
                            putGroup(goodsList, sourceArr[1], type3Map)
                            type3Groups[supplierNo] = type3Map
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same shape as loadRsdSdGoods, but orderedQty is left as deserialized; goods are keyed by
     * field name, not by id.
     */
    fun loadRfsSdGoods(jsonObject: JSONObject, supplierNo: String) {
        val map = hashMapOf<String, PromotionGoods>()
        try {
            val groupObj: JSONObject = jsonObject.getJSONObject("RFS:$supplierNo")
            val keys: MutableIterator<*> = groupObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                val ja: JSONObject = groupObj.getJSONObject(key)
                val goods: PromotionGoods = ApiClient.gson.fromJson(
                    ja.toString(),
                    PromotionGoods::class.java
                )
                map[key] = goods
            }
            rfsSdGoods[supplierNo] = map
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the caller's list itself under a plain group key that has no goods yet, and a copy
     * under each piece of a comma-joined key such as "a,b", so the pieces share no list. A key
     * that already has goods gets them appended instead.
     */
    fun putGroup(
        goodsList: MutableList<PromotionGoods>,
        key: String,
        groups: HashMap<String, MutableList<PromotionGoods>>
    ) {
        if (key.contains(",")) {
            // Trailing empty pieces are dropped, so "a,b," files under "a" and "b" only.
            key.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                .forEach { k ->
                    if (CollectionUtils.instance.isListEmpty(groups[k])) {
                        groups[k] = ArrayList(goodsList)
                    } else {
                        // The list appended to is the one already stored, which may be a caller's
                        // list kept by the plain-key branch, so that caller's list grows as well.
                        groups[k]!!.addAll(goodsList)
                    }
                }
        } else {
            if (CollectionUtils.instance.isListEmpty(groups[key])) {
                groups[key] = goodsList
            } else {
                groups[key]!!.addAll(goodsList)
            }
        }
    }

    /**
     * Replaces the supplier's RMJ list with the array's goods, unchanged after deserialization; on
     * JSONException the old list stays.
     */
    fun loadRmjGoods(jsonObject: JSONObject, supplierNo: String) {
        try {
            val jsonArray: JSONArray = jsonObject.getJSONArray("RMJ:$supplierNo")
            val promotionGoodsList = mutableListOf<PromotionGoods>()
            (0..<jsonArray.length()).forEach { i ->
                val goodsJsonObject: JSONObject = jsonArray.getJSONObject(i)
                val promotionGoods: PromotionGoods = ApiClient.gson.fromJson(
                    goodsJsonObject.toString(),
                    PromotionGoods::class.java
                )
                promotionGoodsList.add(promotionGoods)
            }
            rmjGoods[supplierNo] = promotionGoodsList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Mirrors loadBgGroups for the "RMQ:<supplierNo>" object, with two differences. Every goods
     * gets mjType "1". putGroup also runs for an empty array, so a plain group key can end up
     * mapped to an empty list.
     */
    fun loadMjGroups(jsonObject: JSONObject, supplierNo: String) {
        try {
            val groupObj = jsonObject.getJSONObject("RMQ:$supplierNo")
            val iterator = groupObj.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val goodsList = mutableListOf<PromotionGoods>()
                val logicArray = groupObj.getJSONArray(key)
                val goodsMap = hashMapOf<String, PromotionGoods>()
                (0..<logicArray.length()).forEach { i ->
                    val obj = logicArray.getJSONObject(i)
                    val promotionGoods = ApiClient.gson.fromJson(
                        obj.toString(),
                        PromotionGoods::class.java
                    )
                    promotionGoods.mjType = "1"
                    goodsList.add(promotionGoods)
                    goodsMap[promotionGoods.id] = promotionGoods
                }

                // Stored by id across all keys and merged into what is already there.
                rmqGoodsMap.getOrPut(supplierNo) { hashMapOf() }.putAll(goodsMap)
                val sourceArr = key.trim { it <= ' ' }.split("\\|".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                if (sourceArr.size > 1 && !StringUtils.isBlank(sourceArr[0]) && !StringUtils.isBlank(
                        sourceArr[1]
                    )
                ) {
                    if ("1" == sourceArr[0]) {
                        val type1Map = mjType1Groups.getOrPut(supplierNo) { hashMapOf() }
                        putGroup(goodsList, sourceArr[1], type1Map)
                        mjType1Groups[supplierNo] = type1Map
                    } else if ("2" == sourceArr[0]) {
                        val type2Map = mjType2Groups.getOrPut(supplierNo) { hashMapOf() }
                        putGroup(goodsList, sourceArr[1], type2Map)
                        mjType2Groups[supplierNo] = type2Map
                    } else if ("3" == sourceArr[0]) {
                        val type3Map = mjType3Groups.getOrPut(supplierNo) { hashMapOf() }
                        putGroup(goodsList, sourceArr[1], type3Map)
                        mjType3Groups[supplierNo] = type3Map
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same shape as loadRfsSdGoods, read from "RMS:<supplierNo>".
     */
    fun loadRmsSdGoods(jsonObject: JSONObject, supplierNo: String) {
        val map = hashMapOf<String, PromotionGoods>()
        try {
            val groupObj = jsonObject.getJSONObject("RMS:$supplierNo")
            val iterator = groupObj.keys()
            while (iterator.hasNext()) {
                val key = iterator.next().toString()
                val ja = groupObj.getJSONObject(key)
                val goods = ApiClient.gson.fromJson(
                    ja.toString(),
                    PromotionGoods::class.java
                )
                map[key] = goods
            }
            rmsSdGoods[supplierNo] = map
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Same steps as loadZkGoods, including zkText from the discount, but read from
     * "RSZ:<supplierNo>" and stored in rszGoods.
     */
    fun loadRszGoods(jsonObject: JSONObject, supplierNo: String) {
        try {
            val jsonArray: JSONArray = jsonObject.getJSONArray("RSZ:$supplierNo")
            val promotionGoodsList = mutableListOf<PromotionGoods>()
            (0..<jsonArray.length()).forEach { i ->
                val goodsJsonObject = jsonArray.getJSONObject(i)
                val promotionGoods: PromotionGoods = ApiClient.gson.fromJson(
                    goodsJsonObject.toString(),
                    PromotionGoods::class.java
                )
                promotionGoods.zkText = StringUtils.formatChineseAmount(promotionGoods.discount)
                promotionGoodsList.add(promotionGoods)
            }
            rszGoods[supplierNo] = promotionGoodsList

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The getters return the live maps, not copies. Changes a caller makes show up in the cache,
     * and each later load or clear is seen by callers holding them.
     */
    fun getBundleGoods() = bundleGoods

    fun getBfGoods() = bfGoods

    fun getBgGoodsMap() = bgGoodsMap

    fun getRfsSdGoods() = rfsSdGoods

    fun getType1Groups() = type1Groups

    fun getMjType1Groups() = mjType1Groups

    fun getRmjGoods() = rmjGoods

    /**
     * Returns the RMQ id map filled by loadMjGroups.
     */
    fun getMjGoodsMap() = rmqGoodsMap

    fun getRmsSdGoods() = rmsSdGoods

    fun getType2Groups() = type2Groups

    fun getMjType2Groups() = mjType2Groups

    fun getRsdSdGoods() = rsdSdGoods

    fun getRszGoods() = rszGoods

    fun getType3Groups() = type3Groups

    fun getMjType3Groups() = mjType3Groups

    /**
     * Each goods in these lists carries the zkText set by loadZkGoods.
     */
    fun getZkGoods() = zkGoods
}
