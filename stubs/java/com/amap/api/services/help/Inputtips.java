/*
 * Stand-in for AMap's Inputtips (not served by a registry here): suggests the places of the POI
 * data whose name, address or district holds the typed text, on the main thread.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;
import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int code);
    }

    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        List<Tip> tips = new ArrayList<>();
        if (query.keyword != null && !query.keyword.isEmpty()) {
            for (PoiItem item : PoiData.all()) {
                if (PoiData.matches(item, query.keyword)) {
                    tips.add(new Tip(item.getPoiId(), item.getLatLonPoint(), item.getTitle(), item.getSnippet(), item.getAdName()));
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
