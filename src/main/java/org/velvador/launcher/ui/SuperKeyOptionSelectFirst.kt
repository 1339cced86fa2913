/*
 * A no-argument callable that forwards its stored option to onSelect when invoked.
 */
package org.velvador.launcher.ui

import org.velvador.launcher.model.SuperKeyOption

private class SuperKeyOptionSelectFirst(
    val onSelect: (SuperKeyOption) -> Unit,
    val opt: SuperKeyOption,
) : Function0<Unit> {
    override fun invoke() { onSelect(opt) }
}
