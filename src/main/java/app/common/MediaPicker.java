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
import com.luck.picture.lib.entity.LocalMedia;
import com.yalantis.ucrop.UCrop;

import d9.b0_2;
import d9.l_2;
import d9.w_2;

import java.util.ArrayList;

/**
 * Starts media picking, capture, cropping and compression, and hands results back through
 * OnResultCallback.
 */
public class MediaPicker {

    /**
     * Builds a new Options object on each call, so one crop's settings never leak into another.
     */
    public static UCrop.Options getCropOptions() {

        UCrop.Options options = new UCrop.Options();
        options.e(true);
        options.d(true);
        options.g(true);
        options.h(false);
        options.c(false);
        options.i(1.0F, 1.0F);
        options.b(false);
        options.f(100.0f);

        return options;
    }

    /**
     * Shows a message instead of starting the recorder when no activity handles
     * RECORD_SOUND_ACTION.
     */
    public static void startRecordSound(Fragment fragment, int requestCode) {
        Intent takeSoundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (takeSoundIntent.resolveActivity(fragment.requireActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(takeSoundIntent, requestCode);
        } else {
            l9.s_2.c(fragment.getContext(), "The system is missing a recording component");
        }
    }

    /**
     * The limits swap with mediaType: when it equals x8.e_2.d(), g gets 60 and n gets 600;
     * otherwise g gets 600 and n gets 60. f gets 100 * 1024 * 1024 = 104,857,600.
     */
    public static void selectMedia(Context context, int mediaType, ArrayList<LocalMedia> selectedList, int maxSelectNum, int selectionMode, boolean cropable, OnResultCallback callback) {
        w8.l_2.a(context).d(mediaType).j(selectionMode).e(getCropEngine(cropable)).l(maxSelectNum).g(mediaType == x8.e_2.d() ? 60 : 600).h(5).n(mediaType != x8.e_2.d() ? 600 : 60).o(5).f(100 * 1024 * 1024).c(new GlideImageEngine()).b(true).p(selectedList).m(new AudioPermissionRequester()).d((ctx, files, listener) -> compressMedia(ctx, files, listener)).i(GlideImageLoader.INSTANCE).a(new b0_2<LocalMedia>() {
            @Override
            public void a(ArrayList<LocalMedia> list) {
                // Items whose J() or p() is zero are refilled from l9.k_2 using D(). i or j on z()
                // picks the call, c() goes into D0 and b() into o0. Items that match neither keep
                // their zeros.
                for (LocalMedia item : list) {
                    if (item.J() == 0 || item.p() == 0) {
                        if (x8.d_2.i(item.z())) {
                            b9.b_2 bits = l9.k_2.f(context, item.D());
                            item.D0(bits.c());
                            item.o0(bits.b());
                        } else if (x8.d_2.j(item.z())) {
                            b9.b_2 bits = l9.k_2.l(context, item.D());
                            item.D0(bits.c());
                            item.o0(bits.b());
                        }
                    }
                }
                // Every item is passed on, including ones that could not be refilled.
                callback.onResult(list);
            }

            // Cancelling does nothing, so callback is never called in that case.
            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Goes through captureMedia with x8.e_2.c(); no selection list is shown.
     */
    public static void selectImages(Context context, boolean cropable, OnResultCallback callback) {
        captureMedia(context, x8.e_2.c(), cropable, callback);
    }

    /**
     * Single pick: maxSelectNum 1, selectionMode 1, no crop engine.
     */
    public static void selectImages(Context context, ArrayList<LocalMedia> list, OnResultCallback callback) {
        selectMedia(context, x8.e_2.c(), list, 1, 1, false, callback);
    }

    /**
     * When cropable is false, null is passed to e() in selectMedia.
     */
    public static UCropEngine getCropEngine(boolean cropable) {
        return cropable ? new UCropEngine() : null;
    }

    /**
     * Unlike selectMedia, no size refill is done here. Cancel is also ignored.
     */
    public static void captureMedia(Context context, int mediaType, boolean cropable, OnResultCallback callback) {
        w8.l_2.a(context).c(mediaType).b(cropable).c((ctx, files, listener) -> compressCapturedMedia(ctx, files, listener)).a(new b0_2<LocalMedia>() {
            @Override
            public void a(ArrayList<LocalMedia> list) {
                callback.onResult(list);
            }

            @Override
            public void onCancel() {

            }
        });

    }

    /**
     * Both compress methods pass 100 to l(). They differ only in the result wrapper, and the two
     * wrappers behave the same.
     */
    public static void compressMedia(Context context, ArrayList list, l_2 callback) {
        sg.e_2.k(context).q(list).l(100).r(new SecondCompressCallback(callback)).m();
    }

    public static void compressCapturedMedia(Context context, ArrayList list, l_2 callback) {
        sg.e_2.k(context).q(list).l(100).r(new CompressCallback(callback)).m();
    }

    /**
     * Each crop reads fresh options from getCropOptions(). Thumbnails load at 180x180 and bitmaps
     * load at the requested maximum size.
     */
    public static class UCropEngine implements a9.d_2 {

        @Override
        public void a(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> list, int requestCode) {
            UCrop.Options options = getCropOptions();

            UCrop uCrop = UCrop.of(srcUri, destinationUri, list);
            uCrop = advanced(uCrop, options);
            uCrop.start(fragment.requireActivity(), fragment, requestCode);
        }

        private UCrop advanced(UCrop uCrop, UCrop.Options options) {
            uCrop.withOptions(options);
            uCrop.setImageEngine(new va.l_2() {
                @Override
                public void a(Context context, String url, ImageView imageView) {

                    Glide.with(context).load(url).override(180, 180).into(imageView);
                }

                @Override
                public void b(Context context, Uri url, int maxWidth, int maxHeight, va.l_2.a_2<Bitmap> call) {
                    // Both outcomes report to call: null from k and the loaded bitmap from e. Both
                    // check call for null.
                    Glide.with(context).asBitmap().load(url).override(maxWidth, maxHeight).into(new t4.c_2<Bitmap>() {
                        @Override
                        public void k(Drawable placeholder) {
                            if (call != null) {
                                call.a(null);
                            }
                        }

                        @Override
                        public void e(Bitmap resource, u4.b_2<? super Bitmap> transition) {

                            if (call != null) {
                                call.a(resource);
                            }
                        }
                    });
                }
            });
            return uCrop;
        }
    }

    /**
     * i gets selectiveNum, l gets 50, and k gets 5 * 1024 * 1024 = 5,242,880.
     */
    public static class GlideImageEngine implements d9.e_2 {
        @Override
        public void a(Fragment fragment, int selectiveNum, int requestCode) {
            m8.k_2 pictureSelectionModel = m8.k_2.g();
            pictureSelectionModel.c(true);
            pictureSelectionModel.i(selectiveNum);
            pictureSelectionModel.l(50);
            pictureSelectionModel.k(5 * 1024 * 1024);
            pictureSelectionModel.d(true);
            pictureSelectionModel.e(true);
            pictureSelectionModel.f(true);
            pictureSelectionModel.j((context, url, imageView) -> {
                Glide.with(context).load(url).into(imageView);
            });
            pictureSelectionModel.m(fragment.requireActivity(), fragment, requestCode);
        }
    }

    /**
     * Records at once if RECORD_AUDIO is already held. Otherwise it asks first and records only
     * from a(); b() does nothing.
     */
    public static class AudioPermissionRequester implements w_2 {

        @Override
        public void a(Fragment fragment, int requestCode) {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            if (i9.a_2.i(fragment.getContext(), permissions)) {
                startRecordSound(fragment, requestCode);
            } else {
                i9.a_2.b().m(fragment, new String[]{Manifest.permission.RECORD_AUDIO}, new i9.c_2() {
                    @Override
                    public void a() {
                        startRecordSound(fragment, requestCode);
                    }

                    @Override
                    public void b() {

                    }
                });
            }
        }
    }

    public interface OnResultCallback {
        void onResult(ArrayList<LocalMedia> list);
    }
}
