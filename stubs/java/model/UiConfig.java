/*
 * Stand-in for UpdateAppUtils' UiConfig (not served by a registry here): how the update dialog
 * looks ("CUSTOM" with the app's own layout).
 */
package model;

public class UiConfig {
    private String uiType = "PLENTIFUL";
    private Integer customLayoutId;

    public String getUiType() { return uiType; }
    public void setUiType(String uiType) { this.uiType = uiType; }
    public Integer getCustomLayoutId() { return customLayoutId; }
    public void setCustomLayoutId(Integer customLayoutId) { this.customLayoutId = customLayoutId; }
}
