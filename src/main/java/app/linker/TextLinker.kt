/*
 * Colours keywords in a text: the Builder collects the text, the target view, the keywords and the
 * colour, and build() creates the linker and at once sets the spanned text on the view, which does
 * nothing when no view was given.
 */
package app.linker

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView

/** Shows a text in a TextView with every occurrence of the keywords in the given colour. */
class TextLinker private constructor(private val builder: Builder) {

    private fun apply() {
        val text = builder.text
        val span = SpannableString(text)
        for (keyword in builder.keywords) {
            // An empty keyword is skipped, since a search from start + 0 would find the same spot
            // forever.
            if (keyword.isEmpty()) continue
            var start = text.indexOf(keyword)
            while (start >= 0) {
                span.setSpan(ForegroundColorSpan(builder.color), start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The next search starts after the match, so matches never overlap: keyword "aa"
                // in "aaaa" colours positions 0–1 and 2–3, not 1–2.
                start = text.indexOf(keyword, start + keyword.length)
            }
        }
        builder.textView?.text = span
    }

    class Builder {
        internal var text: String = ""
        internal var textView: TextView? = null
        internal var keywords: Array<String> = arrayOf()
        internal var color: Int = 0

        fun setText(text: String?) = apply { this.text = text ?: "" }
        fun setTextView(textView: TextView?) = apply { this.textView = textView }
        fun setKeywords(keywords: Array<String>) = apply { this.keywords = keywords }
        fun setColor(color: Int) = apply { this.color = color }
        fun build(): TextLinker = TextLinker(this).also { it.apply() }
    }
}
