/*
 * Holds the drawer's list, query, pinned, recent and hidden sets, action callbacks, event flow and
 * layout numbers, so that the drawer content can be composed later from only a Composer and a
 * changed-flags mask. Each invoke forwards all of them unchanged to appDrawerModalContent.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import kotlinx.coroutines.flow.SharedFlow
import org.velvador.launcher.model.AppInfo

class AppDrawerModalLambda3(
    private val filtered: List<AppInfo>,
    private val query: String,
    private val pinned: Set<String>,
    private val columns: Int,
    private val recents: Set<String>,
    private val hidden: Set<String>,
    private val onLaunch: (AppInfo) -> Unit,
    private val onPin: (AppInfo) -> Unit,
    private val onUnpin: (AppInfo) -> Unit,
    private val onHide: (AppInfo) -> Unit,
    private val onUninstall: (AppInfo) -> Unit,
    private val onDismiss: () -> Unit,
    private val events: SharedFlow<Any>,
    private val itemsPerRow: Int,
    private val dimensions: Int,
    private val spacing: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments must stay in appDrawerModalContent's parameter order: pinned, recents and hidden
     * are all Set<String>, and columns, itemsPerRow, dimensions and spacing are all Int, so a swap
     * would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        appDrawerModalContent(
            filtered,
            query,
            pinned,
            columns,
            recents,
            hidden,
            onLaunch,
            onPin,
            onUnpin,
            onHide,
            onUninstall,
            onDismiss,
            events,
            itemsPerRow,
            dimensions,
            spacing,
            composer,
            changed,
        )
    }
}
