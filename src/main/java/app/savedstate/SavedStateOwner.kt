/*
 * Lifecycle owner that also provides a SavedStateRegistry for storing state.
 */
package app.savedstate

import androidx.lifecycle.LifecycleOwner

interface SavedStateOwner : LifecycleOwner {
    val savedStateRegistry: SavedStateRegistry
}
