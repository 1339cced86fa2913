/*
 * Click action that writes its fixed key string into the shared selectedChar state, replacing any
 * earlier choice.
 */
package org.velvador.launcher.ui

import androidx.compose.runtime.MutableState

private class SelectCharAction(
    private val keyStr: String,
    private val selectedChar: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedChar.value = keyStr
    }

}
