package com.bradavia.bbl.bean

import org.litepal.crud.LitePalSupport

/**
 * Stored through LitePal, so each public var maps to a table column; renaming or retyping a field
 * changes the column that is read and written.
 */
class CommonSetting:LitePalSupport() {
    /**
     * Both rates start at 0.0 and are read as zero until a loaded value replaces them.
     */
    var wxPayRate:Double=0.0 //微信付款手续费
    var zfbPayRate:Double=0.0 //支付宝付款手续费

    /**
     * Starts as "-2" rather than empty, so an unloaded record still holds a non-empty value here.
     */
    var themeColor: String = "-2"           //系统皮肤

    var appName: String = "" //系统标题
    var companyName: String = "" //公司名称
    var rechargeName: String = "" //充值名称

    /*
    1微信-商户
    2微信-开放平台
    3微信-商服平台
    4微信-供应商开放平台
    5微信-供应商开放代理商平台
    */
    var wxPayWay: String = ""

    // 支付宝支付商家
    // 1·中央
    var zfbPayWay: String = ""

    /**
     * This flag and the ones below are strings that start empty, so "" is neither "0" nor "1";
     * each check must decide how to treat an unloaded value.
     */
    var ccb: String = ""    // 建行是否有授权
    var tlPay: String = ""  // 通联支付
    var unPay: String = ""  // 银联全渠道支付

    var wxpayPlatform: String = ""//微信支付平台 SERVICE("SERVICE", "商服平台"), PARTNER("PARTNER", "供应商开放平台"), MERCHANT("MERCHANT", "商户版"), B_PARTNER("B_PARTNER", "供应商开放平台(代理商)")
    var zfbpayPlatform: String = ""//支付宝支付平台 MERCHANT("MERCHANT", "商户版"), B_PARTNER("B_PARTNER", "供应商开放平台(代理商)")

    var wxMiniPayUrl = ""
    var wxAppId = ""
    var wxMiniOrginId = ""//小程序原始ID

    var zfbMiniPayUrl = ""
    var zfbMiniAppid = ""//支付宝appId

    var smfWqfPay: String = ""  // 威富通支付（商服）
    var smfPayWx: String = ""//是否开启商服微信支付
    var smfPayZFB: String = ""//是否开启商服支付宝支付

    var fbPayWx: String = ""    // 是否开启付呗B扫C微信支付
    var fbPayZFB: String = ""   // 是否开启付呗B扫C支付宝支付

    var heLiPayWx: String = ""  // 是否开启河狸B扫C微信支付
    var heLiPayZFB: String = "" // 是否开启河狸B扫C支付宝支付

    var yeePayWx: String = ""    // 是否开启易宝微信支付
    var yeePayZFB: String = ""    // 是否开启易宝支付宝支付

    var wxBPA = ""//小程序类型，1、商户版 2、供应商版

    var isShowStock: String = ""//app首页商品是否显示库存
    var productionDateFlag: String = ""//启用商品生产日期与保质期 0 否  1 是
    var branchSaleFlag: String = ""//启用分货销售 0 否  1 是
    var referencePriceFlag: String = ""//客户切换价格时，是否自动修改商品销售价格   0	否  1	是
    var itemDisplayConfig: String = ""//商城商品详情页面配置信息 1、商品图片 2、商品名称 3、商品销售单位 4、商品销售包装 5、商品价格 6、商品上下架时间  7、可用区间  8、每次限购 9、活动限购 10、初始销量   0	不识别
    var zcOnlineSetting: String = ""//移动端:1.需要审批 2.网页端:1-需要审批  3.网页端:2-不需要审批
    var replenishSheet: String = ""//补货单 1.信任单 2.需求单
    var replenishFlag: String = ""//是否启用补货单  0	否  1	是
    var codPayMjFlag: String = ""//是否启用货到付款满减
    var autoCoupons: String = ""//自动匹配优惠券
    var codPayMzFlag: String = ""//是否启用货到付款满折
    var isInvoice: String = ""//是否有开票  0	否  1	是
    var openYgOrder: String = ""//是否开启预购
    var openSelfPickup: String = ""//是否开启自提 1、总是显示 2、客户设置优先 3、点击结算时自提
    var zcOrderCancelFlag: String = ""//自采订单是否支持取消  1 是
    var yhOrderCancelFlag: String = ""//调货订单是否支持取消  1 是
    var yhApproveFlag: String = ""//是否为调货审批类型 1、审批 2、免审
    var wlStatus: String = ""//是否存在SAAS物流
    var orderIsShowImage: String = ""//是否显示商品图片

    //自定义运费类型
    var transportFeeType: String = ""//未设置[NONE] 隐藏[NONE_DISPLAY] 显示[DISPLAY]  0/1

    var transportFeeChoice: String = ""//设置运费 (0-否，1-是)

    // 充值
    var defaultPayWay: String = ""         //客户端默认充值支付方式: 1、	微信
    /**
     * Recharge switches are compared as text "0"/"1", not as booleans.
     */
    var fastPay: String = ""//是否开通充值  0	否  1	是
    var codPay: String = ""//是否开通货到付款充值  0	否  1	是
    var czPay: String = "" //是否开通预存款充值  0	否  1	是
    var wxPay: String = ""//是否开通微信充值  0	否  1	是
    var zfbPay: String = "" //是否开通支付宝充值  0	否  1	是

    var qqExtend: String = ""//在线客服  :  移动端qq
    var meiqiaKey: String = ""//meiqiaKey
    var wxVisitUrl: String = ""//在线客服  :  微信链接
    var fsText: String = ""//飞朔验证码text
    var erpVersion: String = ""//erp版本
    var wxPayRateOpen = ""//是否显示微信支付手续费
    var zfbPayRateOpen = ""//是否显示支付宝支付手续费

    /**
     * There are six fixed fields rather than a list, so a seventh word needs a new field and
     * column.
     */
    var searchHotWord1: String = "" //热词搜索1
    var searchHotWord2: String = "" //热词搜索2
    var searchHotWord3: String = "" //热词搜索3
    var searchHotWord4: String = "" //热词搜索4
    var searchHotWord5: String = "" //热词搜索5
    var searchHotWord6: String = "" //热词搜索6

    var normal: String = ""//自定义单常规商品
    var refrigeration: String = ""//普通商品自定义需求单（冷链）
    /**
     * Both bounds start at "00:00:00", so before loading the start and end times are equal.
     */
    var orderStartTime: String = "00:00:00" //自定义起始时间
    var orderEndTime: String = "00:00:00" //自定义结束时间

    var picUrl: String = ""

    var autoUpdate: String = ""//自动升级  0  否  1  是

    var isStock:String = ""//是否启用 库存批次   0  否  1  是

    var appSecret: String = ""// 微信密钥

}
