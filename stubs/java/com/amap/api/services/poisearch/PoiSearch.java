/*
 * Stand-in for AMap's PoiSearch (not served by a registry here): finds the places of the POI data
 * that match the query's keyword and lie within the bound, nearest first, and reports them on the
 * main thread.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Unlike AMap, searchPOIAsyn asks no server: it scans the local POI data on the calling thread,
 * posts only the callback to the main thread, always reports success and keeps the first pageSize
 * results.
 */
public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        final String keyword;
        private int pageSize = 20;

        /**
         * Type and city are dropped here.
         */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
        }

        public int getPageSize() { return pageSize; }
        public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() { return bound; }
    public void setBound(SearchBound bound) { this.bound = bound; }
    public void setOnPoiSearchListener(OnPoiSearchListener listener) { this.listener = listener; }

    public void searchPOIAsyn() {
        ArrayList<PoiItem> found = new ArrayList<>();
        for (PoiItem item : PoiData.all()) {
            if (!PoiData.matches(item, query.keyword)) continue;
            if (bound != null && PoiData.distance(bound.center, item.getLatLonPoint()) > bound.radius) continue;
            found.add(item);
        }
        if (bound != null) found.sort(Comparator.comparingDouble(i -> PoiData.distance(bound.center, i.getLatLonPoint())));
        while (found.size() > query.getPageSize()) found.remove(found.size() - 1);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onPoiSearched(new PoiResult(found), AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
