/*
 * Four private composable wrappers, each taking the same parameters as one target composable and
 * passing every argument straight through in declaration order. They hold no state and compute
 * nothing, so each behaves exactly like its target: the group card, the single notification card,
 * the hub header or the full hub view. Each wrapper stays correct only while its own parameter
 * order matches its target's.
 */
package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.SharedFlow
import org.velvador.launcher.model.AppNotificationGroup
import org.velvador.launcher.model.NotificationItem
import org.velvador.launcher.theme.VelvadorTheme

// Recomposition entry points: each re-invokes its composable with the same arguments.
@Composable
private fun appNotificationGroupCard3DLambda(
    group: AppNotificationGroup,
    index: Int,
    offsetX: Float,
    offsetY: Float,
    rotationY: Float,
    isSelected: Boolean,
    stackDepth: Int,
    isExpanded: Boolean,
    onClick: () -> Unit,
    onSelectNotificationIndex: (Int) -> Unit,
    onOpenNotification: (Int) -> Unit,
    onDismissNotification: (Int) -> Unit,
    onDismissGroup: () -> Unit,
) {
    // Arguments go by position, not by name. The three (Int) -> Unit callbacks sit side by side,
    // so if the target reordered them the call would still compile while sending, say, a dismiss
    // to the open handler.
    AppNotificationGroupCard3D(
        group,
        index,
        offsetX,
        offsetY,
        rotationY,
        isSelected,
        stackDepth,
        isExpanded,
        onClick,
        onSelectNotificationIndex,
        onOpenNotification,
        onDismissNotification,
        onDismissGroup,
    )
}

/**
 * Here item comes first and isSelected comes before index, the reverse of the group card wrapper
 * above.
 */
@Composable
private fun notificationCard3DLambda(
    item: NotificationItem,
    isSelected: Boolean,
    index: Int,
    stackDepth: Int,
    isExpanded: Boolean,
    modifier: Modifier,
    onCardClick: () -> Unit,
    onDismiss: () -> Unit,
    onActionClick: (String) -> Unit,
) {
    // The modifier is passed on as given, with no default here, so the caller decides the card's
    // layout.
    NotificationCard3D(
        item,
        isSelected,
        index,
        stackDepth,
        isExpanded,
        modifier,
        onCardClick,
        onDismiss,
        onActionClick,
    )
}

@Composable
private fun notificationHubHeaderLambda(
    count: Int,
    unread: Int,
    isDemoMode: Boolean,
    onClearAll: () -> Unit,
) {
    // count and unread are both Int, so swapping them at this call would still compile without
    // error.
    NotificationHubHeader(
        count,
        unread,
        isDemoMode,
        onClearAll,
    )
}

@Composable
private fun notificationHubViewLambda(
    groups: List<AppNotificationGroup>,
    isDemoMode: Boolean,
    hasPermission: Boolean,
    selectedIndex: Int,
    totalCount: Int,
    flow: SharedFlow<Unit>,
    onSelectGroup: (AppNotificationGroup) -> Unit,
    onSelectNotificationIndex: (Int) -> Unit,
    onOpenNotification: (Int) -> Unit,
    onDismissNotification: (Int) -> Unit,
    onDismissGroup: (AppNotificationGroup) -> Unit,
    onDismissAll: () -> Unit,
    onRefresh: () -> Unit,
    onToggleDemoMode: () -> Unit,
    onRequestPermission: () -> Unit,
    showHeader: Boolean,
    modifier: Modifier,
) {
    // All seventeen arguments, the SharedFlow<Unit> included, are passed by position, with
    // showHeader and modifier last.
    NotificationHubView(
        groups,
        isDemoMode,
        hasPermission,
        selectedIndex,
        totalCount,
        flow,
        onSelectGroup,
        onSelectNotificationIndex,
        onOpenNotification,
        onDismissNotification,
        onDismissGroup,
        onDismissAll,
        onRefresh,
        onToggleDemoMode,
        onRequestPermission,
        showHeader,
        modifier,
    )
}
