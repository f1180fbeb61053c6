/*
 * Keeps login credentials, branch name and client number as a LitePal row.
 */
package com.bradavia.bbl.bean

import org.litepal.crud.LitePalSupport

class LoginUser : LitePalSupport() {
    var userName = ""
    var userPass = ""
    var branchName = ""
    var clientNo = ""
}
