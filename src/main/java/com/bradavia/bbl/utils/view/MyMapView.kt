/*
 * Keeps map gestures inside the map when it sits in a scrollable parent: a press asks the parent
 * to stop intercepting touches and a release lets it intercept again, while every event is still
 * passed on to MapView.
 */
package com.bradavia.bbl.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.amap.api.maps.MapView

class MyMapView : MapView {
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            parent.requestDisallowInterceptTouchEvent(false)
        }
        return super.dispatchTouchEvent(ev)
    }
}
