/*
 * Renders one row of an app-picking list inside a lazy list. The row looks up its app by index and
 * counts it as pinned when its package name is in selectedPinned. Pinned state sets the
 * background, label colour and checkbox. A tap on the row or on the checkbox reports the same app
 * through onTogglePin. Nothing here changes the pinned list, so a toggle only shows once the
 * caller passes an updated selectedPinned and the row recomposes.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.model.AppInfo
import org.velvador.launcher.theme.VelvadorThemeDefinition

/**
 * Conteúdo de cada item da lista de apps: linha clicável com ícone, nome
 * e caixa de seleção para fixar o app.
 */
class AppsAndStyleStepItemsContent(
    private val items: List<AppInfo>,
    private val selectedPinned: List<String>,
    private val theme: VelvadorThemeDefinition,
    private val onTogglePin: (AppInfo) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items or the lookup throws, so the caller's item count must not
        // exceed items.size.
        val app = items[index]
        // Pinning is matched by package name alone, not by label or object identity, so entries
        // that share a package name show the same pinned state.
        val isPinned = app.packageName in selectedPinned
        androidx.compose.foundation.layout.Row(
            modifier =
                androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                    .background(
                        if (isPinned) {
                            theme.colors.selection
                        } else {
                            // Unpinned rows get the surface variant colour at half its alpha,
                            // while pinned rows get the theme's selection colour.
                            theme.colors.surfaceVariant.copy(alpha = 0.5f)
                        }
                    )
                    .clickable { onTogglePin(app) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween
        ) {
            androidx.compose.foundation.layout.Row(
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement =
                    androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
            ) {
                AppIcon(
                    icon = app.icon,
                    label = app.label,
                    size = 18.dp
                )
                androidx.compose.material3.Text(
                    text = app.label,
                    color = if (isPinned) theme.colors.primary else theme.colors.onSurface,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    fontSize = 11.sp
                )
            }
            // The checkbox fires the same callback as the row's clickable and holds no state of
            // its own, so its checked mark follows isPinned only.
            androidx.compose.material3.Checkbox(
                checked = isPinned,
                onCheckedChange = { onTogglePin(app) },
                colors =
                    androidx.compose.material3.CheckboxDefaults.colors(
                        checkedColor = theme.colors.primary
                    )
            )
        }
    }
}
