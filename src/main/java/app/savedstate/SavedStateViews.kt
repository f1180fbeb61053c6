/*
 * Stores the owner in the view's tag under a fixed resource id.
 */
package app.savedstate

import android.view.View

fun View.setSavedStateOwner(owner: SavedStateOwner) {
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
