package app.common

/** Null-safe emptiness checks for the lists and maps that come back from the server. */
object CollectionUtils {
    @JvmField val instance = this

    @JvmStatic fun isListEmpty(list: Collection<*>?): Boolean = list == null || list.isEmpty()

    @JvmStatic fun isEmpty(list: Collection<*>?): Boolean = isListEmpty(list)

    @JvmStatic fun isMapEmpty(map: Map<*, *>?): Boolean = map == null || map.isEmpty()
}
