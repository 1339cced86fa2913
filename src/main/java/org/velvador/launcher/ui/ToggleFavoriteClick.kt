package org.velvador.launcher.ui

import org.velvador.launcher.model.AppInfo

/** Toggles the favorite status of [app]. */
internal class ToggleFavoriteClick(private val onToggleFavorite: (AppInfo) -> Unit, private val app: AppInfo) : () -> Unit { override fun invoke() { onToggleFavorite(app) } }
