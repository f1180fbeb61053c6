/*
 * Receives the exhibit list once the presenter's loading chain finishes.
 */
package exhibit

import com.bradavia.bbl.bean.Exhibit

interface ExhibitView {
    fun showExhibits(exhibits: MutableList<Exhibit?>?)
}
