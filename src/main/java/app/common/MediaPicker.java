/*
 * Wraps the PictureSelector library for picking, capturing, cropping and compressing media.
 * selectMedia opens the gallery with camera, audio-recording, crop and compress hooks wired to the
 * nested classes here, then hands the chosen list to an OnResultCallback. captureMedia opens the
 * camera directly with only the crop and compress hooks. Cropping goes through uCrop with the
 * shared getCropOptions settings, compression goes through Luban, and images load through Glide.
 */
package app.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.lib.camerax.SimpleCameraX;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.entity.MediaExtraInfo;
import com.luck.picture.lib.interfaces.OnCameraInterceptListener;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnRecordAudioInterceptListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.permissions.PermissionChecker;
import com.luck.picture.lib.permissions.PermissionResultCallback;
import com.luck.picture.lib.utils.MediaUtils;
import com.luck.picture.lib.utils.ToastUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropImageEngine;

import top.zibin.luban.Luban;

import java.util.ArrayList;

public class MediaPicker {

    /**
     * Each call builds a new Options object. The frame starts at a 1:1 ratio, but free-style
     * cropping lets the user resize it. The bottom controls and grid are hidden, and GIF and WebP
     * images are not barred from cropping.
     */
    public static UCrop.Options getCropOptions() {

        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(true);
        options.setShowCropFrame(true);
        options.setShowCropGrid(false);
        options.setCircleDimmedLayer(false);
        options.withAspectRatio(1.0F, 1.0F);
        options.isForbidCropGifWebp(false);
        options.setMaxScaleMultiplier(100.0f);

        return options;
    }

    /**
     * The recording result arrives at the fragment under requestCode. If no activity handles the
     * recording action, only a toast is shown. requireActivity throws if the fragment is not
     * attached.
     */
    public static void startRecordSound(Fragment fragment, int requestCode) {
        Intent takeSoundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (takeSoundIntent.resolveActivity(fragment.requireActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(takeSoundIntent, requestCode);
        } else {
            ToastUtils.showToast(fragment.getContext(), "The system is missing a recording component");
        }
    }

    /**
     * The limits swap with mediaType: for video the filter gets 60 seconds and recording 600;
     * otherwise the filter gets 600 and recording 60. The size filter gets 100 * 1024 * 1024 = 104,857,600.
     */
    public static void selectMedia(Context context, int mediaType, ArrayList<LocalMedia> selectedList, int maxSelectNum, int selectionMode, boolean cropable, OnResultCallback callback) {
        // selectedList preselects items in the gallery. Camera taps go to GlideImageEngine, audio
        // recording goes to AudioPermissionRequester and compression goes to compressMedia. Both
        // the video filter and recording require at least 5 seconds.
        PictureSelector.create(context).openGallery(mediaType).setSelectionMode(selectionMode).setCropEngine(getCropEngine(cropable)).setMaxSelectNum(maxSelectNum).setFilterVideoMaxSecond(mediaType == SelectMimeType.ofVideo() ? 60 : 600).setFilterVideoMinSecond(5).setRecordVideoMaxSecond(mediaType != SelectMimeType.ofVideo() ? 600 : 60).setRecordVideoMinSecond(5).setFilterMaxFileSize(100 * 1024 * 1024).setCameraInterceptListener(new GlideImageEngine()).isDisplayCamera(true).setSelectedData(selectedList).setRecordAudioInterceptListener(new AudioPermissionRequester()).setCompressEngine((CompressFileEngine) (ctx, files, listener) -> compressMedia(ctx, files, listener)).setImageEngine(GlideImageLoader.INSTANCE).forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> list) {
                // Items whose width or height is zero are refilled from the file at their path, as an
                // image or a video by their mime type. Items that match neither keep their zeros.
                for (LocalMedia item : list) {
                    if (item.getWidth() == 0 || item.getHeight() == 0) {
                        if (PictureMimeType.isHasImage(item.getMimeType())) {
                            MediaExtraInfo bits = MediaUtils.getImageSize(context, item.getPath());
                            item.setWidth(bits.getWidth());
                            item.setHeight(bits.getHeight());
                        } else if (PictureMimeType.isHasVideo(item.getMimeType())) {
                            MediaExtraInfo bits = MediaUtils.getVideoSize(context, item.getPath());
                            item.setWidth(bits.getWidth());
                            item.setHeight(bits.getHeight());
                        }
                    }
                }
                // callback is called without a null check, so it must be non-null. The list is
                // passed on whether or not any sizes were refilled.
                callback.onResult(list);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Goes through captureMedia with images; no selection list is shown.
     */
    public static void selectImages(Context context, boolean cropable, OnResultCallback callback) {
        captureMedia(context, SelectMimeType.ofImage(), cropable, callback);
    }

    /**
     * Picks one image from the gallery: at most one item, selection mode 1 and no cropping, with
     * list preselected.
     */
    public static void selectImages(Context context, ArrayList<LocalMedia> list, OnResultCallback callback) {
        selectMedia(context, SelectMimeType.ofImage(), list, 1, 1, false, callback);
    }

    /**
     * When cropable is false, no crop engine is set.
     */
    public static UCropEngine getCropEngine(boolean cropable) {
        return cropable ? new UCropEngine() : null;
    }

    /**
     * Unlike selectMedia, it sets no size or duration limits and no camera, audio or image-loading
     * hooks. It also passes the list on without refilling zero sizes.
     */
    public static void captureMedia(Context context, int mediaType, boolean cropable, OnResultCallback callback) {
        PictureSelector.create(context).openCamera(mediaType).setCropEngine(getCropEngine(cropable)).setCompressEngine((CompressFileEngine) (ctx, files, listener) -> compressCapturedMedia(ctx, files, listener)).forResult(new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(ArrayList<LocalMedia> list) {
                callback.onResult(list);
            }

            @Override
            public void onCancel() {

            }
        });

    }

    /**
     * Both compress methods ignore files under 100 KB. They differ only in the result wrapper, and the two
     * wrappers behave the same.
     */
    public static void compressMedia(Context context, ArrayList list, OnKeyValueResultCallbackListener callback) {
        // Each file reports back separately through SecondCompressCallback, as a compressed path
        // or as null on error.
        Luban.with(context).load(list).ignoreBy(100).setCompressListener(new SecondCompressCallback(callback)).launch();
    }

    public static void compressCapturedMedia(Context context, ArrayList list, OnKeyValueResultCallbackListener callback) {
        Luban.with(context).load(list).ignoreBy(100).setCompressListener(new CompressCallback(callback)).launch();
    }

    /**
     * The selector calls onStartCrop for each crop, and the crop screen returns its result to the
     * fragment under requestCode.
     */
    public static class UCropEngine implements CropFileEngine {

        @Override
        public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> list, int requestCode) {
            // Options come fresh from getCropOptions, so one crop's settings never carry into
            // another.
            UCrop.Options options = getCropOptions();

            UCrop uCrop = UCrop.of(srcUri, destinationUri, list);
            uCrop = advanced(uCrop, options);
            uCrop.start(fragment.requireActivity(), fragment, requestCode);
        }

        /**
         * Applies the options and an image engine to the given instance and returns that same
         * instance.
         */
        private UCrop advanced(UCrop uCrop, UCrop.Options options) {
            uCrop.withOptions(options);
            uCrop.setImageEngine(new UCropImageEngine() {
                @Override
                public void loadImage(Context context, String url, ImageView imageView) {

                    // Preview images load at a fixed 180 by 180 pixels whatever the view's size.
                    Glide.with(context).load(url).override(180, 180).into(imageView);
                }

                @Override
                public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, OnCallbackListener<Bitmap> call) {
                    // Both outcomes report to call: null when cleared and the loaded bitmap when
                    // ready. Both check call for null.
                    Glide.with(context).asBitmap().load(url).override(maxWidth, maxHeight).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            if (call != null) {
                                call.onCall(null);
                            }
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            if (call != null) {
                                call.onCall(resource);
                            }
                        }
                    });
                }
            });
            return uCrop;
        }
    }

    /**
     * The camera mode is selectiveNum, the frame rate 50 and the bit rate 5 * 1024 * 1024 = 5,242,880.
     */
    public static class GlideImageEngine implements OnCameraInterceptListener {
        @Override
        public void openCamera(Fragment fragment, int selectiveNum, int requestCode) {
            // Each camera opening builds a new CameraX configuration, with rotation, manual focus,
            // zoom and the recording-time display turned on.
            SimpleCameraX pictureSelectionModel = SimpleCameraX.of();
            pictureSelectionModel.isAutoRotation(true);
            pictureSelectionModel.setCameraMode(selectiveNum);
            pictureSelectionModel.setVideoFrameRate(50);
            pictureSelectionModel.setVideoBitRate(5 * 1024 * 1024);
            pictureSelectionModel.isDisplayRecordChangeTime(true);
            pictureSelectionModel.isManualFocusCameraPreview(true);
            pictureSelectionModel.isZoomCameraPreview(true);
            pictureSelectionModel.setImageEngine((context, url, imageView) -> {
                Glide.with(context).load(url).into(imageView);
            });
            pictureSelectionModel.start(fragment.requireActivity(), fragment, requestCode);
        }
    }

    /**
     * Records at once if RECORD_AUDIO is already held. Otherwise it asks first and records only
     * when granted; a refusal does nothing.
     */
    public static class AudioPermissionRequester implements OnRecordAudioInterceptListener {

        @Override
        public void onRecordAudio(Fragment fragment, int requestCode) {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            if (PermissionChecker.isCheckSelfPermission(fragment.getContext(), permissions)) {
                startRecordSound(fragment, requestCode);
            } else {
                // After a grant, recording starts with the same fragment and requestCode that the
                // selector passed in.
                PermissionChecker.getInstance().requestPermissions(fragment, new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionResultCallback() {
                    @Override
                    public void onGranted() {
                        startRecordSound(fragment, requestCode);
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            }
        }
    }

    /**
     * Receives the final list only. With no cancel method, a cancelled gallery or camera never
     * calls it.
     */
    public interface OnResultCallback {
        void onResult(ArrayList<LocalMedia> list);
    }
}
