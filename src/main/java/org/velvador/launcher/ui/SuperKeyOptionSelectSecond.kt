/*
 * Holds onSelect and opt, and each invoke call runs onSelect with that same opt.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.SuperKeyOption

private class SuperKeyOptionSelectSecond(
    val onSelect: (SuperKeyOption) -> Unit,
    val opt: SuperKeyOption,
) : Function0<Unit> {
    override fun invoke() { onSelect(opt) }
}
