/*
 * Turns key-down events in the setup modal into tab changes by writing the chosen tab's id into
 * the shared currentStep state. It returns true when it handles the key. Digit keys 1 to 5 pick a
 * tab by position, but only when no text field has focus or Alt or Ctrl is held. Arrows and Tab
 * act only when no text field has focus. currentStepIndex is fixed when the handler is built, so
 * arrows and Tab always move from that captured position.
 */
package org.velvador.launcher.ui

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.type

/**
 * Atalhos de teclado do modal de configuração inicial: as teclas 1 a 5 vão
 * para a aba correspondente; setas e Tab navegam entre as abas quando nenhum
 * campo de texto está com foco.
 */
internal class FirstRunSetupModalKeyHandler(
    private val availableTabs: List<SetupTab>,
    private val currentStepIndex: Int,
    private val isAnyTextFieldFocused: androidx.compose.runtime.MutableState<Boolean>,
    private val currentStep: androidx.compose.runtime.MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        if (event.type == KeyEventType.KeyDown) {
            val keyCode = nativeEvent.keyCode
            // Matching the typed character as well catches digits whose key code is neither the
            // top-row nor the numpad code.
            val unicodeChar = nativeEvent.unicodeChar.toChar()
            val targetTab =
                when {
                    // getOrNull turns a digit beyond the tab count into null rather than an
                    // exception. With three tabs, 4 and 5 fall through to the arrow and Tab
                    // checks.
                    keyCode == android.view.KeyEvent.KEYCODE_1 || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_1 || unicodeChar == '1' -> availableTabs.getOrNull(0)
                    keyCode == android.view.KeyEvent.KEYCODE_2 || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_2 || unicodeChar == '2' -> availableTabs.getOrNull(1)
                    keyCode == android.view.KeyEvent.KEYCODE_3 || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_3 || unicodeChar == '3' -> availableTabs.getOrNull(2)
                    keyCode == android.view.KeyEvent.KEYCODE_4 || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_4 || unicodeChar == '4' -> availableTabs.getOrNull(3)
                    keyCode == android.view.KeyEvent.KEYCODE_5 || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_5 || unicodeChar == '5' -> availableTabs.getOrNull(4)
                    else -> null
                }

            if (targetTab != null) {
                val isModifierPressed = event.isAltPressed || event.isCtrlPressed
                if (!isAnyTextFieldFocused.value || isModifierPressed) {
                    // The stored value is a tab id, not a list position. With tab ids 0, 2 and 3,
                    // pressing 2 picks availableTabs[1] and stores 2.
                    currentStep.intValue = targetTab.id
                    org.velvador.launcher.MainActivity.instance
                        ?.hideKeyboard()
                    return true
                }
            }

            if (!isAnyTextFieldFocused.value) {
                when (keyCode) {
                    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // On the first tab the left arrow is not consumed and falls through to
                        // return false.
                        if (currentStepIndex > 0) {
                            currentStep.intValue = availableTabs[currentStepIndex - 1].id
                            return true
                        }
                    }
                    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (currentStepIndex < availableTabs.size - 1) {
                            currentStep.intValue = availableTabs[currentStepIndex + 1].id
                            return true
                        }
                    }
                    android.view.KeyEvent.KEYCODE_TAB -> {
                        if (event.isShiftPressed) {
                            val prevStep =
                                if (currentStepIndex > 0) {
                                    availableTabs[currentStepIndex - 1]
                                } else {
                                    // Tab wraps in both directions. With four tabs and
                                    // currentStepIndex 3, plain Tab selects availableTabs[0].
                                    // last() and first() throw on an empty list.
                                    availableTabs.last()
                                }
                            currentStep.intValue = prevStep.id
                        } else {
                            val nextStep =
                                if (currentStepIndex < availableTabs.size - 1) {
                                    availableTabs[currentStepIndex + 1]
                                } else {
                                    availableTabs.first()
                                }
                            currentStep.intValue = nextStep.id
                        }
                        return true
                    }
                }
            }
        }
        // Key-up events and keys not handled above return false, so other handlers still see them.
        return false
    }
}
