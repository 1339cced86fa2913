/*
 * Turns a per-item key function into an index-based one, looking up items[index].
 */
package org.velvador.launcher.ui

public class ItemKeyLookup(private val key: (kotlin.Any) -> kotlin.Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: kotlin.Int): kotlin.Any = key(items[index])
}
