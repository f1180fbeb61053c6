/*
 * Callbacks the cart presenter uses to drive the fragment's screen states.
 */
package app.cart3

interface CartAllView {
    fun showLoading()
    fun hideLoading()
    fun refreshGoodsList()
    fun showEmpty()
}
