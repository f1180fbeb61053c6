/*
 * Stand-in for AMap's CameraUpdate (not served by a registry here): a move of the camera.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition from) {
        float z = zoom != null ? zoom : from.zoom + zoomBy;
        return new CameraPosition(target != null ? target : from.target, Math.max(3f, Math.min(20f, z)));
    }
}
