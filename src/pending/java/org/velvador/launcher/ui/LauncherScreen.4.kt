package org.velvador.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorTheme

// Keyboard submit action of the prompt bar: unless focus is kept, focus is cleared and
// (unless the keyboard is kept) the soft keyboard hidden, then the prompt is submitted.
private fun submitFromKeyboard(
    keepFocus: Boolean,
    focusManager: FocusManager,
    keepKeyboard: Boolean,
    keyboardController: SoftwareKeyboardController?,
    onSubmit: () -> Unit
) {
    if (!keepFocus) {
        focusManager.clearFocus()
        // The keyboard is only considered for hiding when focus is dropped; with keepFocus set it
        // stays up whatever keepKeyboard says.
        if (!keepKeyboard) {
            keyboardController?.hide()
        }
    }
    // Submit runs on every path, whether or not focus is kept, and only after any focus clearing
    // and keyboard hiding.
    onSubmit()
}

// Focus change of the prompt bar: records the focus, reports it and, on gaining focus,
// marks the typing time and moves the cursor to the end of the text.
private fun handlePromptFocusChanged(
    onFocusChanged: ((Boolean) -> Unit)?,
    isFocused: MutableState<Boolean>,
    lastTypingTimestamp: MutableLongState,
    textFieldValue: MutableState<TextFieldValue>,
    focusState: FocusState
) {
    // Stored before the callback, so the state already matches when onFocusChanged runs.
    isFocused.value = focusState.isFocused
    onFocusChanged?.invoke(focusState.isFocused)
    if (focusState.isFocused) {
        // Only gaining focus refreshes the timestamp; losing focus leaves it as it was.
        lastTypingTimestamp.longValue = System.currentTimeMillis()
        // Collapses any selection to a caret at the end, e.g. text "abc" gives TextRange(3).
        textFieldValue.value = textFieldValue.value.copy(
            selection = TextRange(textFieldValue.value.text.length)
        )
    }
}

/**
 * Compact single-line HUD toast for workspace messages, themed with the current palette.
 * Tapping it dismisses it.
 */
@Composable
fun WorkspacePopupHud(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    // Clickable comes after clip, so the tap area follows the rounded shape; padding comes after
    // it, so the padded area is tappable too.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(theme.colors.surface.copy(alpha = 0.95f))
            .border(1.dp, theme.colors.primary.copy(alpha = 0.8f), RoundedCornerShape(16.dp))
            .clickable { onDismiss() }
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(theme.colors.primary)
            )
            // A single line; longer messages are cut off rather than wrapped.
            Text(
                text = message,
                color = theme.colors.onSurface,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1
            )
        }
    }
}
