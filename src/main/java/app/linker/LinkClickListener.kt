/*
 * Callback that reports a tapped link together with its view, either of which may be null.
 */
package app.linker

import android.view.View

interface LinkClickListener {
    fun onLinkClick(view: View?, link: String?)
}
