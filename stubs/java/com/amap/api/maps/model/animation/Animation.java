/*
 * Stand-in for AMap's marker Animation (not served by a registry here).
 */
package com.amap.api.maps.model.animation;

public abstract class Animation {
    public static final int INFINITE = -1;
    public static final int RESTART = 1;
    public static final int REVERSE = 2;

    private long duration;
    private int repeatCount;
    private int repeatMode = RESTART;

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public int getRepeatCount() { return repeatCount; }
    public void setRepeatCount(int repeatCount) { this.repeatCount = repeatCount; }
    public int getRepeatMode() { return repeatMode; }
    public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; }
}
