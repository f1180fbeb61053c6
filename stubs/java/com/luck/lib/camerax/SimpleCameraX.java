package com.luck.lib.camerax;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for PictureSelector's CameraX screen (not served here). The camera is a device: start()
 * opens no preview and hands the caller the result of a capture the user left, RESULT_CANCELED,
 * the way the camera screen reports it.
 */
public class SimpleCameraX {
    private int cameraMode;

    public static SimpleCameraX of() {
        return new SimpleCameraX();
    }

    public void isAutoRotation(boolean autoRotation) {
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    public void setVideoFrameRate(int frameRate) {
    }

    public void setVideoBitRate(int bitRate) {
    }

    public void isDisplayRecordChangeTime(boolean display) {
    }

    public void isManualFocusCameraPreview(boolean manualFocus) {
    }

    public void isZoomCameraPreview(boolean zoom) {
    }

    public void setImageEngine(CameraImageEngine engine) {
    }

    public void start(Activity activity, Fragment fragment, int requestCode) {
        fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
    }

    public interface CameraImageEngine {
        void loadImage(Context context, String url, ImageView imageView);
    }
}
