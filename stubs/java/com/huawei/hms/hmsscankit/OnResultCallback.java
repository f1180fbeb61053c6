/*
 * Stand-in for HMS ScanKit's OnResultCallback (not served by a registry here): codes the camera
 * view decoded.
 */
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] results);
}
