package app.base

/**
 * 利用泛型
 */

abstract class BasePresenter<V> {
    protected var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }


    fun detachView() {
        this.view = null
    }

    /**
     * Returns null before attachView or after detachView, so callers must check.
     */
    fun getAttachedView(): V? {
        return view
    }

    /** getAttachedView() in the property form that callers use. */
    @get:JvmName("attachedViewValue")
    val attachedView: V?
        get() = view

}
