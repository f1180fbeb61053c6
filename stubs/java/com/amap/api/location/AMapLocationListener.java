/*
 * Stand-in for AMap's AMapLocationListener (not served by a registry here).
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
