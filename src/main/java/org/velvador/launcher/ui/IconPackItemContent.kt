/*
 * Renders one icon-pack row of a lazy list: invoke takes the pack at index, shows its label,
 * package name and icon, and binds a select action to that pack.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.velvador.launcher.theme.InstalledIconPack

class IconPackItemContent(
    private val items: List<InstalledIconPack>,
    private val selectedIconPack: String,
    private val onIconPackSelected: (InstalledIconPack) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        IconPackRowItem(
            label = item.label,
            packageName = item.packageName,
            icon = item.icon,
            isSelected = selectedIconPack == item.packageName,
            onClick = IconPackSelectAction(onIconPackSelected, item),
        )
    }
}
