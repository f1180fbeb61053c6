package com.bradavia.bbl.bean

/**
 * A latitude and longitude in degrees.
 */
class LatLng(val latitude: Double, val longitude: Double)
