/*
 * Holds one image's local and network addresses along with its upload state.
 */
package com.bradavia.bbl.bean

class UploadImage {

    constructor(){}

    /**
     * The property initializers below run before this body, so these arguments replace the
     * defaults.
     */
    constructor(localUrl: String, netUrl: String, uploadState: Int) {
        this.localUrl = localUrl
        this.netUrl = netUrl
        this.uploadState = uploadState
    }

    /**
     * 本地照片地址
     */
    var localUrl: String = ""

    /**
     * 网络照片地址
     */
    var netUrl: String = ""

    /**
     * 上传状态
     */
    var uploadState: Int = 0
}
