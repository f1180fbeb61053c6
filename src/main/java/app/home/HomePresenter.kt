package app.home

import app.base.BasePresenter
import mvp.BaseFragment

class HomePresenter(var fragment: BaseFragment) : BasePresenter<Any?>()
