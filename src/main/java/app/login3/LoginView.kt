/*
 * Callbacks for loading state and account-check result codes.
 */
package app.login3

interface LoginView {

    fun showLoading(bl: Boolean)

    fun onUrlLogin(type :Int, username: String, password: String = "")

}
