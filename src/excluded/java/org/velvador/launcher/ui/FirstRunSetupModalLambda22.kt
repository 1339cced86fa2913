/*
 * Captures a permissions state with seven no-argument actions and two Int values, and on
 * invocation forwards them with the composer to firstRunSetupModalLambda22.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import org.velvador.launcher.model.LauncherPermissionsState

/** Holds the captured permission arguments and forwards them, with the composer, to the composable body. */
class FirstRunSetupModalLambda22(
    val state: LauncherPermissionsState,
    val onAction: Function0<*>,
    val onAction1: Function0<*>,
    val onAction2: Function0<*>,
    val onAction3: Function0<*>,
    val onAction4: Function0<*>,
    val onAction5: Function0<*>,
    val onAction6: Function0<*>,
    val flags: Int,
    val flags1: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The seven actions share one type, so only their order here decides which action each slot
     * receives.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = firstRunSetupModalLambda22(
        state, onAction, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6,
        flags, flags1, composer as Composer, changed as Int,
    )
}
