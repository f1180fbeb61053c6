/*
 * Declares a view with loading support that receives an integer login result along with the
 * username.
 */
package app.pay

import app.base.LoadingView

interface LoginView : LoadingView {

    fun onLoginResult(result: Int, username : String)
}
