/*
 * Stand-in for AMap's Tip (not served by a registry here): one suggestion for typed text.
 */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private final String poiID;
    private final LatLonPoint point;
    private final String name;
    private final String address;
    private final String district;

    public Tip(String poiID, LatLonPoint point, String name, String address, String district) {
        this.poiID = poiID;
        this.point = point;
        this.name = name;
        this.address = address;
        this.district = district;
    }

    public String getPoiID() { return poiID; }
    public LatLonPoint getPoint() { return point; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getDistrict() { return district; }
}
