/*
 * Holds three date strings, all empty by default, with no parsing.
 */
package com.bradavia.bbl.bean

class DateInfo {
    var week: String=""
    var showDate: String=""
    var dateTime: String=""
}
