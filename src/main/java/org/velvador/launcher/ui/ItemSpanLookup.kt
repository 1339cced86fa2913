/*
 * Adapts a per-item span function to the lazy grid's index-based span callback, fetching
 * items[index] and passing the scope through unchanged; indices outside the list throw.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class ItemSpanLookup(private val span: (LazyGridItemSpanScope, kotlin.Any) -> GridItemSpan, private val items: List<Any>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: kotlin.Int
    ): GridItemSpan = span(scope, items[index])
}
