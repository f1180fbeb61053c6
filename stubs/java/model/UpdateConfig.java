/*
 * Stand-in for UpdateAppUtils' UpdateConfig (not served by a registry here): whether the update is
 * forced and where the downloaded apk is saved.
 */
package model;

/**
 * Holds update settings: notification on by default, save path and name empty, the rest false or
 * zero until set.
 */
public class UpdateConfig {
    private boolean force;
    private boolean checkWifi;
    private boolean isShowNotification = true;
    private int notifyImgRes;
    private String apkSavePath = "";
    private String apkSaveName = "";

    public boolean getForce() { return force; }
    public void setForce(boolean force) { this.force = force; }
    public boolean getCheckWifi() { return checkWifi; }
    public void setCheckWifi(boolean checkWifi) { this.checkWifi = checkWifi; }
    public boolean isShowNotification() { return isShowNotification; }
    public void setShowNotification(boolean show) { isShowNotification = show; }
    public int getNotifyImgRes() { return notifyImgRes; }
    public void setNotifyImgRes(int notifyImgRes) { this.notifyImgRes = notifyImgRes; }
    public String getApkSavePath() { return apkSavePath; }
    public void setApkSavePath(String apkSavePath) { this.apkSavePath = apkSavePath; }
    public String getApkSaveName() { return apkSaveName; }
    public void setApkSaveName(String apkSaveName) { this.apkSaveName = apkSaveName; }
}
