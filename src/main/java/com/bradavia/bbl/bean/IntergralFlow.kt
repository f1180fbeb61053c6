package com.bradavia.bbl.bean

/**
 * 积分流水
 */
class IntergralFlow {
 var operDate =""//操作时间
 /**
  * The points value is a Double that stays at 0.0 until it is set.
  */
 var accNum = 0.0//积分值
 var operType  ="" //操作类型
 var operDes =""//操作描述
}
