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
    val provinceName: String = "",
    val cityName: String = "",
    val adName: String = "",
    val cityCode: String = "",
) {
    var isSelect = false
    var isMyLocation = false
}
