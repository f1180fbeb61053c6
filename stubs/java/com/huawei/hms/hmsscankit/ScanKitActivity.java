/*
 * Stand-in for HMS ScanKit's camera screen (the camera is a device): it shows the camera view and
 * answers its caller with the first code that the view reports, under ScanUtil.RESULT.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ScanKitActivity extends Activity {
    private RemoteView remoteView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteView = new RemoteView.Builder().setContext(this).setFormat(getIntent().getIntExtra("scanTypes", 0)).build();
        remoteView.setOnResultCallback(results -> {
            if (results != null && results.length > 0) {
                setResult(RESULT_OK, new Intent().putExtra(ScanUtil.RESULT, results[0]));
                finish();
            }
        });
        setContentView(remoteView);
    }
}
