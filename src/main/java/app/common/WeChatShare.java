/*
 * Shares a file to WeChat with an ACTION_SEND intent aimed at the WeChat package and opened
 * through a chooser, after the WeChat SDK confirms the app is installed; otherwise it shows a
 * toast. The app id is read from AppState's common settings on every call.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.session.AppState;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

public class WeChatShare {

    /**
     * 判断已安装微信的 API 版本是否满足要求
     */
    public static boolean isTimelineFileShareSupported(Context context) {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, AppState.instance.getCommonSetting().getWxAppId());
        // Only the SDK's reported API level decides, and a new IWXAPI is created on every call.
        if (wxapi.getWXAppSupportAPI() >= 0x27000D00) {
            return true;
        }
        return false;
    }

    public static void shareFile(Context context, File file) {
        IWXAPI wx = WXAPIFactory.createWXAPI(context, AppState.instance.getCommonSetting().getWxAppId());
        wx.registerApp(AppState.instance.getCommonSetting().getWxAppId());
        if (wx.isWXAppInstalled()) {
            Intent intent = new Intent();
            intent.setPackage("com.tencent.mm");
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("*/*");
            Uri imageUri = null;
            if (file != null) {
                try {
                    // A content URI through the app's .fileprovider authority is used only when
                    // both the target SDK and the device are at API 24 or higher; otherwise a file
                    // URI is used. A null file, or a URI that throws while being built, leaves the
                    // intent without a stream.
                    if (context.getApplicationInfo().targetSdkVersion >= 24 && Build.VERSION.SDK_INT >= 24) {
                        imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
                    } else {
                        imageUri = Uri.fromFile(file);
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // NEW_TASK lets a non-activity context start the chooser.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isTimelineFileShareSupported(context)) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
            context.startActivity(Intent.createChooser(intent, "Share"));
        } else {
            toast.ToastUtil.showToast("请安装微信");
        }
    }
}
