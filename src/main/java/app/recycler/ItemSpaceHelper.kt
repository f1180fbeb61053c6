/*
 * An open class with one method, setItemSpacing, taking an Int.
 */
package app.recycler

open class ItemSpaceHelper {
    fun setItemSpacing(spacing: Int) {
        throw NullPointerException()
    }
}
