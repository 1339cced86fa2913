/*
 * Captures the whole user settings object with app items, permission state, optional weather, AI
 * usage stats and several callbacks. On invocation it forwards them with the composer to
 * firstRunSetupModalLambda41.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import org.velvador.launcher.model.LauncherPermissionsState
import org.velvador.launcher.model.UserSettings
import org.velvador.launcher.model.WeatherInfo
import org.velvador.launcher.service.AiUsageStats

/** Holds the captured setup modal arguments and forwards them, with the composer, to the composable body. */
class FirstRunSetupModalLambda41(
    val settings: UserSettings,
    val items: List<*>,
    val state: LauncherPermissionsState,
    val info: WeatherInfo?,
    val count: Int,
    val stats: AiUsageStats,
    val onStats: Function0<*>,
    val content: Function4<*, *, *, *, *>,
    val count1: Int,
    val onMenu: Function1<*, *>,
    val onBack: Function0<*>,
    val onAction: Function1<*, *>,
    val onAction1: Function0<*>,
    val onAction2: Function1<*, *>,
    val count2: Int,
    val count3: Int,
    val count4: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The nullable info is passed unchanged. The Int values count through count4 keep their
     * positions among the callbacks, so reordering them would misalign arguments without a compile
     * error.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = firstRunSetupModalLambda41(
        settings, items, state, info, count, stats, onStats, content, count1, onMenu,
        onBack, onAction, onAction1, onAction2, count2, count3, count4, composer as Composer, changed as Int,
    )
}
