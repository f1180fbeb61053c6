/*
 * Client entry whose number, name and URL are set only through the one constructor.
 */
package com.bradavia.bbl.bean

class Client {
    var clientName = ""
    var clientUrl = ""
    var clientNo = 0

    constructor(clientNo: Int, clientName: String, clientUrl: String) {
        this.clientName = clientName
        this.clientUrl = clientUrl
        this.clientNo = clientNo
    }
}
