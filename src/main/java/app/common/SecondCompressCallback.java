package app.common;

import d9.l_2;

import java.io.File;

/**
 * Passes each result on as (source, absolute path). On error the path is null, so receivers must
 * handle null. The wrapped callback may itself be null.
 */
public class SecondCompressCallback implements sg.h_2 {

    private final l_2 callback;

    public SecondCompressCallback(l_2 callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void a(String source, File compressFile) {
        if (this.callback != null) {
            this.callback.a(source, compressFile.getAbsolutePath());
        }
    }

    @Override
    public void b(String source, Throwable e) {
        if (this.callback != null) {
            this.callback.a(source, null);
        }
    }
}
