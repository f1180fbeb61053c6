/*
 * Stand-in for HMS ScanKit's OnLightVisibleCallBack (not served by a registry here): whether the
 * torch button should show.
 */
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
