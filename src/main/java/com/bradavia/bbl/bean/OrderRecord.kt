package com.bradavia.bbl.bean

/**
 * A past purchase of a scanned item: when, at what price and unit, from which supplier.
 */
class OrderRecord {
    var add_date: String = ""
    var sale_price: String = ""
    var specifications: String = ""
    var sup_name: String = ""
}
