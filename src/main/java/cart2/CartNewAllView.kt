/*
 * Callbacks through which the cart fragment shows loading, goods or an empty cart.
 */
package cart2

interface CartNewAllView {
    fun dismissLoading()
    fun showLoading()
    fun showGoods()
    fun showEmpty()
}
