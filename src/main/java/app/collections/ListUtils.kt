package app.collections

/** First and last elements of a list (the list must not be empty). */
object ListUtils {
    @JvmStatic fun <T> first(list: List<T>): T = list[0]

    @JvmStatic fun <T> getFirst(list: List<T>): T = first(list)

    @JvmStatic fun <T> last(list: List<T>): T = list[list.size - 1]
}
