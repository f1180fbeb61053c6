/*
 * Asks the presenter's attached view to refresh the cart once the selection popup reports that
 * selection is finished.
 */
package app.cart

import app.dialog.ISelectFinish

/**
 * @Describe: 加入购物车的回调
 */
class CartPopupCallback(
    PRESENTER: CartPresenter2
) : ISelectFinish {
    val presenter: CartPresenter2

    init {
        presenter = PRESENTER
    }

    override fun onSelectFinish() {
        presenter.attachedView!!.refreshCart()
    }
}
