/*
 * Turns each Luban compression outcome into one key-value callback call: the source key with the
 * compressed file's absolute path on success, or with null on error. Both do nothing when the
 * callback is null, and onStart is empty.
 */
package app.common;

import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;

import java.io.File;

public class SecondCompressCallback implements top.zibin.luban.OnNewCompressListener {

    private final OnKeyValueResultCallbackListener callback;

    public SecondCompressCallback(OnKeyValueResultCallbackListener callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(String source, File compressFile) {
        if (this.callback != null) {
            this.callback.onCallback(source, compressFile.getAbsolutePath());
        }
    }

    @Override
    public void onError(String source, Throwable e) {
        if (this.callback != null) {
            this.callback.onCallback(source, null);
        }
    }
}
