/*
 * Folds each emitted notification-group list into the view model's UI state, storing the groups
 * and per-package unread counts and stamping a pulse time when the total notification count rises.
 * The shared counter reference holds the previous total between emissions.
 */
package org.velvador.launcher.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.velvador.launcher.model.AppNotificationGroup
import kotlin.jvm.internal.Ref

internal class NotificationGroupsCollector(
    private val lastNotificationCount: Ref.IntRef,
    private val viewModel: LauncherViewModel
) : FlowCollector<List<AppNotificationGroup>> {
    override suspend fun emit(value: List<AppNotificationGroup>) {
        val groups = value
        val totalCount = groups.sumOf { it.notifications.size }
        // Pulse only when the total grows after a previous count is known
        val shouldPulse = lastNotificationCount.element >= 0 && lastNotificationCount.element < totalCount
        lastNotificationCount.element = totalCount
        viewModel._uiState.update { current ->
            val clampedGroupIndex = current.highlightedNotificationGroupIndex.coerceIn(0, (groups.size - 1).coerceAtLeast(0))
            val clampedNotifIndex = groups.getOrNull(clampedGroupIndex)?.let {
                current.highlightedNotificationIndex.coerceIn(0, (it.notifications.size - 1).coerceAtLeast(0))
            } ?: 0

            current.copy(
                notificationGroups = groups,
                notificationCounts = groups.associate { it.packageName to it.unreadCount },
                highlightedNotificationGroupIndex = clampedGroupIndex,
                highlightedNotificationIndex = clampedNotifIndex,
                notificationPulseTrigger = if (shouldPulse) System.currentTimeMillis() else current.notificationPulseTrigger,
            )
        }
    }
}
