/*
 * Holds one goods item's catalogue, price, stock, promotion and cart data as mutable properties.
 * Every string defaults to empty and every number to zero, so a new instance has no null text or
 * numbers. Promotion data is stored as pairs: a sheet number plus either a single nullable
 * PromotionGoods or a mutable list of them. Items can contain other Goods through subItemNos and
 * childGoodsList. The class is Serializable so that copy() can write the whole object graph to
 * bytes and read it back as a separate deep copy, which requires every object reachable from these
 * fields to be serializable too.
 */
package com.bradavia.bbl.bean

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class Goods : Serializable {

    var deliveryUnit: String = ""  // 发货单位名称(箱/斤,原单位)
    var goodsDetailFlag: String = ""  // 明细标记
    var itemNo: String = ""  // 商品编码

    var hasList: Boolean = false  // 是否有规格
    var smallestUnit: String = ""  // 最小单位
    var itemSubno: String = ""  // 货号
    var currentPrice: Double = 0.0  // 折后价
    var rewardPoint: Int = 0  // 赠送积分
    var orgiPrice: Double = 0.0  // 原价
    /**
     * This is a separate field from orgiPrice above, and nothing in this class keeps the two in
     * step, so each one has to be set on its own.
     */
    var origPrice: Double = 0.0

    var discount: Double = 0.0  // 折扣
    var bdPsPrice: Double = 0.0  // 物流折后价
    var itemSize: String = ""  // 规格
    var count: Double = 0.0  // 数量
    var itemQty: Double = 0.0  // 物流数量

    var itemName: String = ""  // 商品名称
    var picUrl: String = ""  // 商品主图
    var picLockUrl: String = ""
    var unit: String = ""  // 基本单位名称
    var startPrice: Double = 0.0  // 最小价

    var price: Double = 0.0
    var promotionPrice: Double = 0.0
    var msPromotionPrice: Double = 0.0

    var lastBuyCount: Double = 0.0  // 上次采购数量
    var bdPromotionSheetNo: String = ""  // 物流促销单号
    var salePrice: Double = 0.0  // 销售价
    var supplySpec: Double = 0.0  // 包装规格

    var isChange: Boolean = false  // 是否变价
    var productionDate: String = ""  // 生产日期
    var newProductionDate: String = ""

    var createDate: String = ""  // 创建时间
    var purchaseTimes: Double = 0.0
    var purchaseQuantity: Double = 0.0
    var startDate: String = ""  // 保质期提醒时间(起)
    var endDate: String = ""  // 保质期提醒时间(止)

    var supcustLimit: Double = 0.0
    var avgAmt: Double = 0.0
    var maxSupplyQty: Double = 0.0  // 最高供货量
    var minSupplyQty: Double = 0.0  // 最低供货量
    var avgPrice: Double = 0.0  // 平均价

    var serialNo: String = ""  // 外包装条码
    var validateStock: String = ""  // 商品状态
    var validDay: String = ""  // 原保质期
    var modifyDate: String = ""
    var isFclItem: String = ""  // 零售标记

    var isProhibit: String = ""  // 禁售标记
    var enReturnGoods: String = ""  // 可退货标记
    var type: String = ""  // 类型
    var itemBrandno: String = ""  // 品牌代码
    var itemBrandname: String = ""  // 品牌名称

    var itemClsno: String = ""  // 类别代码
    var itemClsName: String = ""  // 小类名称
    var parentItemNo: String = ""
    var pubStatus: String = ""
    var shopStewardDisplay: String = ""  // 店务通显示
    var attachInfo: String = ""  // 附件信息

    var promotionNos: String = ""  // 商品参与促销的促销单号
    var couponsQnty: Double = 0.0  // 商品 可用券数量
    var realQty: Double = 0.0  // 商品 可用数量
    var itemRate: String = ""  // 兑换率
    var validPrice: Double = 0.0  // 单品预估价

    var parentItemQty: String = ""  // 组合单品中对应的数量
    var refrigeration: Double = 0.0  // 存储温度
    var memo: String = ""  // 备注
    var sheetNo: String = ""
    var zsQty: Double = 0.0  // 赠送数量
    var yhQty: Double = 0.0

    var giftFlag: String = ""  // 赠送单品标记
    var photograph: String = ""

    var __row_number__: Int = 0

    /**
     * Unlike the other Boolean flags here, this defaults to true, so a freshly built instance
     * starts out selected.
     */
    var isSelected: Boolean = true

    var currentPromotionNo: String = ""  // 参加促销的促销号

    var promotionSheetNo: String = ""  // 商品促销单号
    var promotionCollections: String = ""  // 单商品当前促销类型集合
    var promotionType: String = ""  // 单商品当前促销类型

    var appNote: String = ""  // 领取商品时附言
    var supplierName: String = ""
    var supcustNo: String = ""  // 供应商编号
    var status: String = ""  // 商品状态
    var validStartDate: String = ""
    var validEndDate: String = ""  // 商品保质期截至时间

    var flowNo: String = ""  // 商品促销行号
    var batchNo: String = ""  // 商品批号
    var groupNo: String = ""
    var sdPromotionSheetNo: String = ""
    var zkPromotionSheetNo: String = ""  // 打折单号
    /**
     * This is nullable, unlike the list-valued promotion fields below; null means no such
     * promotion object is attached, and copy() carries the null through unchanged.
     */
    var sdPromotionGoods: PromotionGoods? = null
    var msPromotionSheetNo: String = ""
    var fsPromotionSheetNo: String = ""

    var giftType: String = ""
    var fsPromotionGoods: PromotionGoods? = null
    var msPromotionGoods: PromotionGoods? = null

    var zkPromotionGoods: PromotionGoods? = null  // 折扣

    var aszPromotionSheetNo: String = ""
    /**
     * Each list-valued promotion field starts as its own empty ArrayList, so callers can add
     * entries without a null check, and copy() gives the copy new lists holding new PromotionGoods
     * elements.
     */
    var aszPromotionGoods: MutableList<PromotionGoods> = ArrayList()
    var abfPromotionSheetNo: String = ""
    var abfPromotionGoods: MutableList<PromotionGoods> = ArrayList()
    var amjPromotionSheetNo: String = ""
    var amjPromotionGoods: MutableList<PromotionGoods> = ArrayList()
    var szPromotionSheetNo: String = ""
    var szPromotionGoods: MutableList<PromotionGoods> = ArrayList()
    var bfPromotionSheetNo: String = ""
    var bfPromotionGoods: MutableList<PromotionGoods> = ArrayList()
    var bgPromotionSheetNo: String = ""
    var bgPromotionGoods: MutableList<PromotionGoods> = ArrayList()
    var mjPromotionSheetNo: String = ""
    var mjPromotionGoods: MutableList<PromotionGoods> = ArrayList()
    var mqPromotionSheetNo: String = ""
    var mqPromotionGoods: MutableList<PromotionGoods> = ArrayList()

    var expireDate: String = ""
    var expiredDisplay: String = ""
    var lastPurchaseDate: String = ""

    var deliveryType: String = ""

    var minSchemePrice: Double = 0.0  // 最小供货量阶梯价
    /**
     * The six schemePrice slots are independent values with 0.0 defaults, and this class applies
     * no ordering or selection among them.
     */
    var schemePrice: Double = 0.0
    var schemePrice2: Double = 0.0
    var schemePrice3: Double = 0.0
    var schemePrice4: Double = 0.0
    var schemePrice5: Double = 0.0
    var schemePrice6: Double = 0.0

    var surplusQnty: Double = 0.0
    var reachVal: Double = 0.0
    var giftCount: Double = 0.0
    var exchangeCount: Double = 0.0
    var buyQty: Double = 0.0

    var alreadyQnty: Double = 0.0  // 已领券数量
    var voucherId: String = ""  // 赠券号
    var subAmt: Double = 0.0  // 优惠合计
    var cartState: Int = 0

    var normalTemperature: Double = 0.0

    var limitedQty: Double = 0.0
    var msLimitedQty: Double = 0.0

    var receivedQty: Double = 0.0
    var shippedQty: Double = 0.0
    var stockQty: Double = 0.0

    var fillState: String = ""
    var measureFlag: String = ""
    var combineSta: String = ""

    var sourceNo: String = ""
    var branchNo: String = ""
    var sourceName: String = ""
    var sourceType: String = ""

    // Deep copy through Java serialization
    fun copy(): Goods {
        var copy: Goods?
        try {
            val byteOut = ByteArrayOutputStream()
            val objOut = ObjectOutputStream(byteOut)
            // writeObject throws NotSerializableException, which is an IOException, if any
            // reachable object does not implement Serializable.
            objOut.writeObject(this)
            val byteIn = ByteArrayInputStream(byteOut.toByteArray())
            val objIn = ObjectInputStream(byteIn)
            copy = objIn.readObject() as Goods
        } catch (e: IOException) {
            e.printStackTrace()
            copy = null
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            copy = null
        }

        // The !! turns that null into a NullPointerException, so a caller never gets null back but
        // does get an exception whenever serialization or deserialization fails.
        return copy!!
    }

    /**
     * This is a read-only List type, so callers replace the whole list instead of adding to it;
     * its Goods are deep-copied along with the parent by copy().
     */
    var subItemNos: List<Goods> = ArrayList()  // 组合商品的单品

    var parentNo: String = ""  // 父商品
    var isBind: String = ""

    var returnType: String = ""
    var returnPicName: String = ""

    var id: String = ""

    var stockType: String = ""

    var specType: String = ""  // 规格

    /**
     * This mutable list of nested Goods is separate from subItemNos; both are copied by copy(),
     * and a Goods held in both stays one shared object in the copy.
     */
    var childGoodsList: MutableList<Goods> = ArrayList()

    var imgName: String = ""

    var itemType: String = ""
}
