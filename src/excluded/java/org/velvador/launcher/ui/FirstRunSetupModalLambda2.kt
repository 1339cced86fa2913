/*
 * Keeps every argument of one setup modal composition as a field. When invoked with a composer and
 * a change value, it passes them all to firstRunSetupModalLambda2 and returns that call's result.
 * The fields are set once in the constructor and never change, so each invocation renders from the
 * same captured values.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.Composer
import org.velvador.launcher.model.CameraNotchLocation
import org.velvador.launcher.model.CarouselStyle
import org.velvador.launcher.model.RolodexScrollMode
import org.velvador.launcher.model.SearchBarPlacement

/** Holds the captured setup modal arguments and forwards them, with the composer, to the composable body. */
class FirstRunSetupModalLambda2(
    val items: List<*>,
    val options: List<*>,
    val onFirst: Function1<*, *>,
    val enabled: Boolean,
    val onSecond: Function1<*, *>,
    val enabled1: Boolean,
    val onThird: Function1<*, *>,
    val enabled2: Boolean,
    val onFourth: Function1<*, *>,
    val location: CameraNotchLocation,
    val onLocation: Function1<*, *>,
    val selectedIndex: Int,
    val onIndex: Function1<*, *>,
    val selectedIndex1: Int,
    val onIndex1: Function1<*, *>,
    val selectedIndex2: Int,
    val onIndex2: Function1<*, *>,
    val enabled3: Boolean,
    val onEnabled3: Function1<*, *>,
    val enabled4: Boolean,
    val onEnabled4: Function1<*, *>,
    val enabled5: Boolean,
    val onEnabled5: Function1<*, *>,
    val placement: SearchBarPlacement,
    val onPlacement: Function1<*, *>,
    val enabled6: Boolean,
    val onEnabled6: Function1<*, *>,
    val style: CarouselStyle,
    val onStyle: Function1<*, *>,
    val mode: RolodexScrollMode,
    val onMode: Function1<*, *>,
    val selectedIndex3: Int,
    val onIndex3: Function1<*, *>,
    val selectedIndex4: Int,
    val map: Map<*, *>,
    val onMap: Function1<*, *>,
    val onDone: Function0<*>,
    val count: Int,
    val count1: Int,
    val count2: Int,
    val count3: Int,
    val count4: Int,
    val count5: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments go by position in constructor order, with composer and changed added last. Many
     * fields share the Function1, Boolean or Int type, so swapping two of them here would still
     * compile yet wire the wrong callback or value. A composer that is not a Composer, or a
     * changed that is not an Int, fails the cast with ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = firstRunSetupModalLambda2(
        items, options, onFirst, enabled, onSecond, enabled1, onThird, enabled2,
        onFourth, location, onLocation, selectedIndex, onIndex, selectedIndex1, onIndex1, selectedIndex2, onIndex2,
        enabled3, onEnabled3, enabled4, onEnabled4, enabled5, onEnabled5, placement, onPlacement, enabled6, onEnabled6, style, onStyle,
        mode, onMode, selectedIndex3, onIndex3, selectedIndex4, map, onMap, onDone, count, count1, count2, count3,
        count4, count5, composer as Composer, changed as Int,
    )
}
