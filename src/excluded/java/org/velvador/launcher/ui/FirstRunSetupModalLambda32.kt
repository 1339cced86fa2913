/*
 * Captures clock and weather settings, including a nullable WeatherInfo, with their callbacks and
 * three Int values. On invocation it forwards all of them plus the composer to
 * firstRunSetupModalLambda32 and returns its result.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.WeatherInfo

/** Holds the captured clock and weather arguments and forwards them, with the composer, to the composable body. */
class FirstRunSetupModalLambda32(
    val title: String,
    val onTitle: Function1<*, *>,
    val flag: Boolean,
    val onFlag: Function1<*, *>,
    val flag1: Boolean,
    val onFlag1: Function1<*, *>,
    val widget: ClockSubWidget,
    val onWidget: Function1<*, *>,
    val subtitle: String,
    val onSubtitle: Function1<*, *>,
    val label: String,
    val label1: String,
    val onLabel: Function2<*, *, *>,
    val info: WeatherInfo?,
    val flag2: Boolean,
    val onReset: Function0<*>,
    val onInfo: Function1<*, *>,
    val count: Int,
    val count1: Int,
    val count2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * info may be null and is passed through as is. composer and changed are cast to Composer and
     * Int, so any other type throws ClassCastException before the body runs.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = firstRunSetupModalLambda32(
        title, onTitle, flag, onFlag, flag1, onFlag1, widget, onWidget, subtitle,
        onSubtitle, label, label1, onLabel, info, flag2, onReset, onInfo, count, count1,
        count2, composer as Composer, changed as Int,
    )
}
