/*
 * Stand-in for AMap's UiSettings (not served by a registry here): which map controls show.
 */
package com.amap.api.maps;

/**
 * Setters here only record each flag and the logo margin and show or hide nothing, unlike AMap's,
 * which change the controls on the map.
 */
public class UiSettings {
    private boolean myLocationButtonEnabled;
    private int zoomPosition;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled;
    private int logoBottomMargin;

    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public int getZoomPosition() { return zoomPosition; }
    public void setZoomPosition(int position) { zoomPosition = position; }
    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }
    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public boolean isCompassEnabled() { return compassEnabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setLogoBottomMargin(int margin) { logoBottomMargin = margin; }
}
