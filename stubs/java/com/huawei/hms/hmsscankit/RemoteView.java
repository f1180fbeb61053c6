/*
 * Stand-in for HMS ScanKit's RemoteView (not served by a registry here). The camera preview is a
 * device: this view stands where the preview would be, keeps the torch state and the callbacks,
 * and reports to the result callback the codes that the camera decodes.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;

public class RemoteView extends FrameLayout {
    private OnResultCallback resultCallback;
    private OnLightVisibleCallBack lightVisibleCallback;
    private boolean lightOn;
    private boolean scanning = true;
    final int format;

    RemoteView(Activity context, int format) {
        super(context);
        this.format = format;
        setBackgroundColor(Color.BLACK);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        resultCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        lightVisibleCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
        if (lightVisibleCallback != null) lightVisibleCallback.onVisibleChanged(true);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        resultCallback = null;
    }

    public void switchLight() {
        lightOn = !lightOn;
    }

    public boolean getLightStatus() {
        return lightOn;
    }

    public void pauseContinuouslyScan() {
        scanning = false;
    }

    public void resumeContinuouslyScan() {
        scanning = true;
    }

    /** The camera decoded a code: it reaches the result callback while continuous scanning is on. */
    public void onCameraDecoded(HmsScan scan) {
        if (scanning && resultCallback != null) resultCallback.onResult(new HmsScan[]{scan});
    }

    public static class Builder {
        private Activity context;
        private int format;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setFormat(int format, int... moreFormats) {
            this.format = format;
            for (int f : moreFormats) this.format |= f;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, format);
        }
    }
}
