/*
 * Part of the AMap search stand-in (not served by a registry here): the small POI data file
 * (amap-pois.json beside these classes on the class path), searched by keyword and by distance.
 */
package com.amap.api.services.core;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the JSON resource into a cached list on the first call to all(), and turns any read or
 * parse failure into an IllegalStateException; keyword matching is a case-sensitive substring
 * test, with a null or empty keyword matching every place.
 */
public class PoiData {
    private static List<PoiItem> all;

    public static synchronized List<PoiItem> all() {
        if (all == null) {
            all = new ArrayList<>();
            try (InputStream in = PoiData.class.getResourceAsStream("/com/amap/api/services/amap-pois.json")) {
                JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    all.add(new PoiItem(o.getString("id"), new LatLonPoint(o.getDouble("lat"), o.getDouble("lon")),
                            o.getString("name"), o.getString("address"), o.getString("province"), o.getString("city"),
                            o.getString("district"), o.getString("cityCode")));
                }
            } catch (Exception e) {
                throw new IllegalStateException("POI data not readable", e);
            }
        }
        return all;
    }

    /** Metres between two points (haversine). */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double r = 6371000, dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    public static boolean matches(PoiItem item, String keyword) {
        return keyword == null || keyword.isEmpty() || item.getTitle().contains(keyword) || item.getSnippet().contains(keyword)
                || item.getAdName().contains(keyword) || item.getCityName().contains(keyword);
    }
}
