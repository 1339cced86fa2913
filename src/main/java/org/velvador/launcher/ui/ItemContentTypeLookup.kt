/*
 * Maps a list or grid index to its item's content type via items[index].
 */
package org.velvador.launcher.ui

public class ItemContentTypeLookup(private val contentType: (kotlin.Any) -> kotlin.Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
