package org.velvador.launcher.ui

/** Maps a lazy list index to the key of the item at that position. */
class AppsAndStyleItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        // An index outside the items list throws IndexOutOfBoundsException before the key function
        // runs.
        return key(items[it])
    }
}
