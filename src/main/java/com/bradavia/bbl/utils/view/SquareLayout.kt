/*
 * A RelativeLayout that is always as tall as it is wide. It first takes the default size from both
 * specs, then measures itself and its children again with an exact width spec for both dimensions;
 * for example a 300 by 500 slot yields a 300 by 300 layout.
 */
package com.bradavia.bbl.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

class SquareLayout : RelativeLayout {
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?) : super(context)
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(0, widthMeasureSpec)
        val height = getDefaultSize(0, heightMeasureSpec)
        setMeasuredDimension(width, height)
        var childWidthSize = getMeasuredWidth()
        var childHeightSize = getMeasuredHeight()
        // Both dimensions use the measured width so the layout stays square.
        var childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWidthSize, View.MeasureSpec.EXACTLY)
        super.onMeasure(childWidthMeasureSpec, childWidthMeasureSpec)
    }
}
