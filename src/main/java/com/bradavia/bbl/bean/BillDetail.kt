package com.bradavia.bbl.bean

/*
itemNo:"A0000001",  物料编码
itemName:"物料A",   物料名称
itemSubno:"1010",   规格型号
measureFlag:"1",    按量计算
unitNo:"u001",      单位（扣费账号）
realQty:100,        实际扣费数量
validPrice:10,      计费价格
subAmt:10000,    扣费金额
imgName:"imgname",  签收图片
branchName:"门店",  门店名称
sheetNo:"结算单",    单号
masterMemo:"扣费",  来源及备注
arrearsImgName:"imgName",   （支持jpg和png格式的图片，支持上传多张图片，单个文件大小不超过1M，两个文件用逗号分隔，不超过6个文件）
* */


class BillDetail {
    var itemNo: String = ""
    var itemName: String = ""
    var itemSubno: String = ""
    var measureFlag: String = ""
    var unitNo: String = ""
    /**
     * Quantities, prices and amounts are Double, so sums can carry binary rounding.
     */
    var realQty: Double = 0.0
    var validPrice: Double = 0.0
    var subAmt: Double = 0.0
    var imgName: String = ""
    var branchName: String = ""
    var sheetNo: String = ""
    var masterMemo: String = ""
    var arrearsImgName: String = ""
    /**
     * itemSize, orgiPrice and orgiAmt are not in the sample above; they keep these defaults unless
     * set.
     */
    var itemSize: String = ""
    var orgiPrice: Double = 0.0
    var orgiAmt: Double = 0.0
    var StringidPrice: String = ""//批发价
}
