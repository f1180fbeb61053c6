/*
 * Stand-in for AMap's CameraUpdateFactory (not served by a registry here).
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate(null, null, amount);
    }

    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate(target, null, 0f);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom, 0f);
    }
}
