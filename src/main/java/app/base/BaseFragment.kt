package app.base

import android.view.View
import com.trello.rxlifecycle2.components.support.RxFragment

/**
 * The base of the app's fragments: an RxFragment, so requests bind to its lifecycle, with the
 * host activity and view look-ups that the fragments call.
 */
abstract class BaseFragment : RxFragment() {
    @get:JvmName("hostActivityValue")
    val hostActivity: com.trello.rxlifecycle2.components.support.RxAppCompatActivity
        get() = requireActivity() as com.trello.rxlifecycle2.components.support.RxAppCompatActivity

    fun <T : View> findViewById(id: Int): T = requireView().findViewById<T>(id)!!
}
