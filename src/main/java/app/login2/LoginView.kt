/*
 * Screen contract for login, adding a callback fired after the common-settings request succeeds.
 */
package app.login2

import app.base.LoadingView

interface LoginView : LoadingView {
    fun onSettingsSaved()
}
