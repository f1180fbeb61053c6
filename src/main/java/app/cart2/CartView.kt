/*
 * Display states CartFragment implements: loading, empty cart, and rebuilt goods groups.
 */
package app.cart2

interface CartView {
    fun showLoading()
    fun showEmpty()
    fun hideLoading()
    fun showGroups()
}
