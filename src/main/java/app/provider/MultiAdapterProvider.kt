/*
 * Base for item providers over MultiItem rows, giving typed access to the owning adapter.
 */
package app.provider

import app.adapter.MultiAdapter
import app.adapter.MultiItem
import com.chad.library.adapter.base.provider.BaseItemProvider

/**
 * 只是扩展Provider，让Provider.getAdapter()返回的直接是MultiAdapter
 */
abstract class MultiAdapterProvider: BaseItemProvider<MultiItem>(){

    /**
     * The as? cast yields null when the adapter is absent or of another type.
     */
    val multiAdapter: MultiAdapter? get() = adapter as? MultiAdapter

}
