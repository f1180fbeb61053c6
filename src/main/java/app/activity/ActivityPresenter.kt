/*
 * Presenter that keeps the activity it is given and adds no behaviour of its own.
 */
package app.activity

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import app.base.BasePresenter

class ActivityPresenter(var activity: RxAppCompatActivity) : BasePresenter<Any>() {

}
