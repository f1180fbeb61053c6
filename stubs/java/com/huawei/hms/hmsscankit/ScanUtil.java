/*
 * Stand-in for HMS ScanKit's ScanUtil (not served by a registry here). Decoding and drawing codes
 * hand on to ZXing. startScan opens the camera screen (a device), which answers the caller's
 * onActivityResult with an HmsScan under RESULT, as the scanner does.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ScanUtil {
    public static final String RESULT = "SCAN_RESULT";
    public static final int SUCCESS = 0;

    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.QR_CODE, BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.PDF_417, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR};

    static List<BarcodeFormat> formats(int mode) {
        List<BarcodeFormat> list = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if (mode == HmsScanBase.ALL_SCAN_TYPE || (mode & (1 << i)) != 0) list.add(FORMATS[i]);
        }
        return list;
    }

    static int scanType(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++) if (FORMATS[i] == format) return 1 << i;
        return HmsScanBase.ALL_SCAN_TYPE;
    }

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        activity.startActivityForResult(new Intent(activity, ScanKitActivity.class)
                .putExtra("scanTypes", options == null ? 0 : options.mode), requestCode);
        return SUCCESS;
    }

    /** The codes in the picture, or an empty array when there is none. */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only options.mode picks what ZXing looks for; the photoMode flag and the context are
        // ignored here, whereas ScanKit expects photoMode to be set when decoding a still picture.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats(options == null ? 0 : options.mode));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return new HmsScan[] {new HmsScan(result.getText(), scanType(result.getBarcodeFormat()))};
        } catch (Exception e) {
            return new HmsScan[0];
        }
    }

    /** Draws the content as a code of the given type. */
    public static Bitmap buildBitmap(String content, int type, int width, int height, HmsBuildBitmapOption options)
            throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, options == null ? 1 : options.margin);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A failed encode throws ZXing's WriterException here, not the WriterException class that
        // ScanKit declares in its own hmsscankit package.
        BitMatrix matrix = new MultiFormatWriter().encode(content, formats(type).get(0), width, height, hints);
        int fore = options == null ? 0xFF000000 : options.color;
        int back = options == null ? 0xFFFFFFFF : options.backgroundColor;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? fore : back;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
