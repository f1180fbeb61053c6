/*
 * Stand-in for AMap's Tip (not served by a registry here): one suggestion for typed text.
 */
package com.amap.api.services.help;

import android.os.Parcel;
import android.os.Parcelable;
import com.amap.api.services.core.LatLonPoint;

/**
 * Unlike AMap's Tip, which is built empty and filled through setters, this one is fixed at
 * construction; its parcel holds id, a point flag, the point, name, address and district, read
 * back in that order.
 */
public class Tip implements Parcelable {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(poiID);
        dest.writeInt(point == null ? 0 : 1);
        if (point != null) {
            dest.writeDouble(point.getLatitude());
            dest.writeDouble(point.getLongitude());
        }
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(district);
    }

    public static final Creator<Tip> CREATOR = new Creator<Tip>() {
        @Override
        public Tip createFromParcel(Parcel in) {
            String id = in.readString();
            LatLonPoint point = in.readInt() == 1 ? new LatLonPoint(in.readDouble(), in.readDouble()) : null;
            return new Tip(id, point, in.readString(), in.readString(), in.readString());
        }

        @Override
        public Tip[] newArray(int size) {
            return new Tip[size];
        }
    };
}
