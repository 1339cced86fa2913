/*
 * Renders one row of a lazy list of model names as a callable. It takes items[index], compares it
 * with model ignoring case, and draws a rounded, padded box whose background, border and text
 * styling come from theme and show whether the row is selected. A click calls onModelChange with
 * that item through a remembered SelectModelAction. The body drives the Composer by hand: it opens
 * nested groups, creates or reuses a layout node, sets it up, applies the modifier, emits the
 * Text, then closes everything in reverse order, so each start and end call must stay paired.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rememberBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.modifierMaterializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

class ListItemContent(
    private val items: List<String>,
    private val model: String,
    private val theme: VelvadorThemeDefinition,
    private val onModelChange: (String) -> Unit,
) :
    (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Copied into a var so the flags from the checks below can be added to the caller's bits.
        var changed = changed
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // If the caller left the scope's slot (mask 14) empty, it is filled here: 4 if the
        // composer sees a new scope, 2 if not. Index works the same way with mask 112 and the
        // values 32 and 16.
        if (changed and 14 == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 112 == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // The body runs unless the masked flags equal 146 while the composer is skipping; in that
        // case the else branch keeps the earlier output.
        if (changed and 731 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, changed, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // An index outside items throws here, so the list given to the lazy layout must be
            // this same list.
            val item = items[index]
            composer.startReplaceableGroup(-1473362123)
            // Case is ignored, so with model "Alpha" the item "alpha" is drawn as selected.
            val isSelected = model.equals(item, ignoreCase = true)
            // A selected row gets a 1 dp primary border; any other row gets 0.5 dp in the border
            // color.
            val border = if (isSelected) Dp(1F) else Dp(0.5F)
            val borderColor = if (isSelected) theme.colors.primary else theme.colors.border
            // Click handler is remembered per (onModelChange, item) pair
            composer.startReplaceableGroup(506689764)
            // The non-short-circuit or makes both changed calls run, so both values are recorded
            // on every pass.
            val invalid = composer.changed(onModelChange) or composer.changed(item)
            var remembered = composer.rememberedValue()
            // A new action is built on first composition or when either input changed; otherwise
            // the stored one is reused and clickable keeps the same lambda.
            if (invalid || remembered === Composer.Empty) {
                remembered = SelectModelAction(onModelChange, item)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val selectAction = remembered as () -> Unit
            composer.endReplaceableGroup()
            val alignment: Alignment = Alignment.TopStart
            composer.startReplaceableGroup(733328855)
            sourceInformation(composer, "CC(Box)P(2,1,3)71@3309L67,72@3381L130:Box.kt#2w3rfo")
            val measurePolicy = rememberBoxMeasurePolicy(alignment, false, composer, 0)
            composer.startReplaceableGroup(-1323940314)
            sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
            // The key hash and composition locals are read now because they are written onto the
            // node below.
            val compositeKeyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            // Order matters: clip comes before background so the fill keeps the rounded corners,
            // and padding comes after clickable so the padded area also takes clicks.
            val materializeModifier = modifierMaterializerOf(
                Modifier
                    .clip(RoundedCornerShape(Dp(4F)))
                    .background(if (isSelected) theme.colors.primary else theme.colors.surface)
                    .border(border, borderColor, RoundedCornerShape(Dp(4F)))
                    .clickable(
                        onClick = selectAction
                    )
                    .padding(
                        horizontal = Dp(8F),
                        vertical = Dp(5F)
                    )
            )
            // invalidApplier stops composition when the composer's applier cannot take UI nodes.
            if (composer.applier !is Applier<*>) invalidApplier()
            composer.startReusableNode()
            // A new node is made while inserting; on recomposition the existing node is reused.
            if (composer.inserting) composer.createNode(ComposeUiNode.Constructor) else composer.useNode()
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The hash goes to the node only on insert or when it differs from the remembered
            // copy, which saves a write on each recomposition.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            materializeModifier.invoke(
                SkippableUpdater<ComposeUiNode>(
                    composer
                ), composer, 0
            )
            composer.startReplaceableGroup(2058660585)
            sourceInformationMarkerStart(composer, -1253629263, "C73@3426L9:Box.kt#2w3rfo")
            // Colors swap on selection, surface-colored text on a primary background, and maxLines
            // 1 keeps every row one line tall.
            Text(
                text = item,
                color = if (isSelected) theme.colors.surface else theme.colors.onSurface,
                fontSize = 9.5.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                composer = composer,
            )
            sourceInformationMarkerEnd(composer)
            composer.endReplaceableGroup()
            composer.endNode()
            // These three calls close the Layout, Box and row groups opened above, innermost
            // first.
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
