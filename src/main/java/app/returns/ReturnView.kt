/*
 * Loading view contract for the return screen, adding a submit success callback.
 */
package app.returns

import app.base.LoadingView

interface ReturnView : LoadingView {
    fun onSubmitSuccess()
}
