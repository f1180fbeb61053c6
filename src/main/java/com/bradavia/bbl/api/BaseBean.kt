/*
 * Wrapper for API replies. The string code decides the outcome: succeed checks for "0", and
 * loginOut checks for "-2", "-3" or "2".
 */
package com.bradavia.bbl.api

class BaseBean {
    var msg:String=""
    var data:Any?=null
    /**
     * The default is empty, so a reply without a code is neither succeeded nor logged out.
     */
    var code=""
    var other=""                   //自定义其他
    var fail=""                   //定义返回失败
    var success=""                 //定义返回成功
    var notSuccess=""               //定义返回不成功
    var access_token=""    //授权登陆
    var openid=""           //授权登陆

    //授权登陆
    var nickname=""
    var sex=0
    var headimgurl=""

    var result:Any?=null


    var title=""             //赠品
    var price=""


    /**
     * 返回码为 -2、-3 或 2 时表示登录已失效
     */
    fun loginOut():Boolean{
        return code=="-2"||code=="-3"||code=="2"
    }

    /**
     * 0 请求成功
     * 非0 ,返回错误
     */
    fun succeed():Boolean{
        return code=="0"
    }

    /**
     * Only msg, data and code are printed; the other fields are left out.
     */
    override fun toString(): String {
        return "{" +
                "msg='" + msg + '\'' +
                ", data=" + data +
                ", code='" + code + '\'' +
                '}';
    }

}
