/*
 * Holds its fragment reference; adds nothing beyond what BasePresenter provides.
 */
package app.home

import app.base.BasePresenter
import app.base.BaseFragment

class HomePresenter(var fragment: BaseFragment) : BasePresenter<Any?>()
