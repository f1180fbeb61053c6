package com.bradavia.bbl.bean

import com.amap.api.services.core.LatLonPoint

/**
 * A place offered on the location screen: a POI found near the map centre, or the current or
 * searched position (isMyLocation, whose address is shown as it is).
 */
class PositionItem(
    val id: String,
    val latLonPoint: LatLonPoint?,
    val poiName: String,
    val address: String,
    var provinceName: String = "",
    var cityName: String = "",
    var adName: String = "",
    var cityCode: String = "",
) {
    var isSelect = false
    var isMyLocation = false
}
