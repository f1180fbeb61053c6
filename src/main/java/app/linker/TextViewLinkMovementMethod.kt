/*
 * Movement method for a TextView that fires a ClickableSpan only when the touch lands on text. A
 * down or up event past the end of the touched line's text is consumed with no action. A touch
 * over a span is also consumed, and the span's onClick runs only on up. All other events fall
 * through to LinkMovementMethod.
 */
package app.linker

import android.text.Spannable
import android.text.style.ClickableSpan
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

class TextViewLinkMovementMethod : LinkMovementMethod() {
    private var instance: TextViewLinkMovementMethod? = null

    fun getInstance(): TextViewLinkMovementMethod {
        if (instance == null) {
            instance = TextViewLinkMovementMethod()
        }
        return instance!!
    }

    //触点超出该行文字末尾时直接消费事件，不触发链接
    override fun onTouchEvent(textView: TextView?, spannable: Spannable?, motionEvent: MotionEvent?): Boolean {
        // Actions 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP, so move and cancel events
        // skip this block.
        if (motionEvent!!.action == 0 || motionEvent!!.action == 1) {
            val x = motionEvent.x.toInt()
            val y = motionEvent.y.toInt()
            // View coordinates become layout coordinates by removing the padding and adding the
            // scroll. For example, x=100 with totalPaddingLeft=20 and scrollX=0 gives x3=80.
            val x2 = x - textView!!.totalPaddingLeft
            val y2 = y - textView.totalPaddingTop
            var x3 = x2 + textView.scrollX
            var y3 = y2 + textView.scrollY
            val layout = textView.layout
            val line = layout.getLineForVertical(y3)
            val offset = layout.getOffsetForHorizontal(line, x3.toFloat())
            val primaryHorizontal = layout.getPrimaryHorizontal(offset).toInt()
            // The allowed slack is the width of the text's first character, so a tap just past the
            // last glyph still counts. For example, if the line ends at 200px and that character
            // is 14px wide, a tap at x3=215 is consumed.
            if (x3 > primaryHorizontal + if (textView.text.length > 0) textView.paint.measureText(
                    textView.getText().get(0).toString() + ""
                ).toInt() else 0
            ) {
                return true
            }

            val clickableSpans = spannable!!.getSpans(
                offset, offset, ClickableSpan::class.java
            )

            // On down the span is claimed without acting, so the matching up reaches this branch
            // and triggers onClick.
            if (!clickableSpans.isNullOrEmpty()) {
                if (motionEvent!!.action == 1) {
                    clickableSpans[0].onClick(textView)
                }
                return true
            }
        }
        return super.onTouchEvent(textView, spannable, motionEvent!!)!!
    }

}
