/*
 * Stand-in for AMap's BitmapDescriptor (not served by a registry here): a marker's picture.
 */
package com.amap.api.maps.model;

import android.view.View;

public class BitmapDescriptor {
    public final View view;

    BitmapDescriptor(View view) {
        this.view = view;
    }
}
