/*
 * Stand-in for AMap's Marker (not served by a registry here; the map is a renderer): a marker the
 * map keeps, with its position, or a fixed place on the screen.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;

public class Marker {
    private final MarkerOptions options;
    private Animation animation;
    private int screenX = -1;
    private int screenY = -1;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public boolean startAnimation() {
        return animation != null;
    }

    public void setPositionByPixels(int x, int y) {
        screenX = x;
        screenY = y;
    }
}
