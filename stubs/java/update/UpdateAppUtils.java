/*
 * Stand-in for UpdateAppUtils (update.UpdateAppUtils, not served by a registry here): shows the
 * update dialog (the app's custom layout when UiConfig says "CUSTOM", with its tv_update_title,
 * tv_update_content, btn_update_sure and btn_update_cancel views if present) and downloads the apk
 * to the configured path, reporting to the download listener. Installing it is the device's part.
 */
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import app.common.AppManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import listener.UpdateDownloadListener;
import model.UiConfig;
import model.UpdateConfig;

public class UpdateAppUtils {
    private static Context appContext;
    private String apkUrl = "";
    private CharSequence updateTitle = "";
    private CharSequence updateContent = "";
    private UpdateConfig updateConfig = new UpdateConfig();
    private UiConfig uiConfig = new UiConfig();
    private UpdateDownloadListener listener;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static UpdateAppUtils getInstance() {
        // Each call gives a new builder with default settings in this stub, whereas the library's
        // getInstance returns one shared object whose settings stay between calls.
        return new UpdateAppUtils();
    }

    public UpdateAppUtils apkUrl(String url) { apkUrl = url; return this; }
    public UpdateAppUtils updateTitle(CharSequence title) { updateTitle = title; return this; }
    public UpdateAppUtils updateContent(CharSequence content) { updateContent = content; return this; }
    public UpdateAppUtils updateConfig(UpdateConfig config) { updateConfig = config; return this; }
    public UpdateAppUtils uiConfig(UiConfig config) { uiConfig = config; return this; }
    public UpdateAppUtils setUpdateDownloadListener(UpdateDownloadListener l) { listener = l; return this; }

    public void update() {
        Activity activity = AppManager.getInstance().getCurrentActivity();
        // With no current activity, this stub shows nothing. The library instead starts its own
        // dialog activity from the context given to init.
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(!updateConfig.getForce());
        View custom = null;
        if ("CUSTOM".equals(uiConfig.getUiType()) && uiConfig.getCustomLayoutId() != null) {
            custom = LayoutInflater.from(activity).inflate(uiConfig.getCustomLayoutId(), null);
            builder.setView(custom);
        } else {
            builder.setTitle(updateTitle).setMessage(updateContent)
                    .setPositiveButton("升级", (d, w) -> download());
            if (!updateConfig.getForce()) builder.setNegativeButton("取消", null);
        }
        AlertDialog dialog = builder.show();
        if (custom != null) {
            setText(custom, "tv_update_title", updateTitle);
            setText(custom, "tv_update_content", updateContent);
            View sure = find(custom, "btn_update_sure");
            if (sure != null) sure.setOnClickListener(v -> { if (!updateConfig.getForce()) dialog.dismiss(); download(); });
            View cancel = find(custom, "btn_update_cancel");
            if (cancel != null) {
                cancel.setVisibility(updateConfig.getForce() ? View.GONE : View.VISIBLE);
                cancel.setOnClickListener(v -> dialog.dismiss());
            }
        }
    }

    private static View find(View root, String name) {
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    private static void setText(View root, String name, CharSequence text) {
        View v = find(root, name);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    /** Downloads the apk on a worker thread; the listener hears of it on the main thread. */
    private void download() {
        Handler main = new Handler(Looper.getMainLooper());
        if (listener != null) listener.onStart();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                int length = connection.getContentLength();
                File dir = new File(updateConfig.getApkSavePath().isEmpty() && appContext != null
                        ? appContext.getCacheDir().getPath() : updateConfig.getApkSavePath());
                dir.mkdirs();
                File apk = new File(dir, (updateConfig.getApkSaveName().isEmpty() ? "update" : updateConfig.getApkSaveName()) + ".apk");
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        final int progress = length > 0 ? (int) (done * 100 / length) : 0;
                        main.post(() -> { if (listener != null) listener.onDownload(progress); });
                    }
                }
                main.post(() -> { if (listener != null) listener.onFinish(); });
            } catch (Exception e) {
                main.post(() -> { if (listener != null) listener.onError(e); });
            }
        }).start();
    }
}
