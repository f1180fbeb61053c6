/*
 * Stand-in for AMap's AMapLocationClient (not served by a registry here; location is a device):
 * reports the last fix that Android's LocationManager holds (GPS, then network), with the address
 * from Android's Geocoder (or, when it has none, from the nearest POI of the stand-in's POI data)
 * when the option asks for it, once or every interval until stopped.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Empty in this stub, so consent is neither recorded nor required; in the AMap SDK this call
     * and updatePrivacyAgree record the privacy consent that the client needs before it will
     * locate.
     */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public AMapLocationClientOption getLocationOption() {
        return option;
    }

    public void startLocation() {
        started = true;
        handler.post(this::report);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void report() {
        if (!started) return;
        AMapLocation result = locate();
        if (listener != null) listener.onLocationChanged(result);
        if (option.isOnceLocation()) started = false;
        else handler.postDelayed(this::report, option.getInterval());
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        try {
            if (manager != null) {
                fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (fix == null) fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            AMapLocation failed = new AMapLocation("none");
            failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
            failed.setErrorInfo("no location fix");
            return failed;
        }
        AMapLocation location = new AMapLocation(fix);
        if (option.isNeedAddress()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address a = addresses.get(0);
                    location.setProvince(a.getAdminArea() == null ? "" : a.getAdminArea());
                    location.setCity(a.getLocality() == null ? "" : a.getLocality());
                    location.setAddress(a.getAddressLine(0) == null ? "" : a.getAddressLine(0));
                    location.setPoiName(a.getFeatureName() == null ? "" : a.getFeatureName());
                    location.setAdCode(a.getPostalCode() == null ? "" : a.getPostalCode());
                }
            } catch (Exception e) {
                location.setErrorInfo("no address: " + e.getMessage());
            }
            if (location.getAddress() == null || location.getAddress().isEmpty()) {
                // No geocoder on the device: AMap's own reverse geocoding, over the stand-in's POIs.
                LatLonPoint here = new LatLonPoint(fix.getLatitude(), fix.getLongitude());
                PoiItem nearest = null;
                for (PoiItem poi : PoiData.all()) {
                    if (nearest == null || PoiData.distance(here, poi.getLatLonPoint()) < PoiData.distance(here, nearest.getLatLonPoint())) nearest = poi;
                }
                if (nearest != null) {
                    location.setProvince(nearest.getProvinceName());
                    location.setCity(nearest.getCityName());
                    location.setAddress(nearest.getProvinceName() + nearest.getCityName() + nearest.getAdName() + nearest.getSnippet() + "靠近" + nearest.getTitle());
                    location.setPoiName(nearest.getTitle());
                }
            }
        }
        return location;
    }
}
