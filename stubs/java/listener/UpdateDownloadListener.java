/*
 * Stand-in for UpdateAppUtils' UpdateDownloadListener (not served by a registry here): the
 * progress of the apk download.
 */
package listener;

public interface UpdateDownloadListener {
    void onStart();

    void onDownload(int progress);

    void onFinish();

    void onError(Throwable e);
}
