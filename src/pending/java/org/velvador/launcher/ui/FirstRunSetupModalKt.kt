package org.velvador.launcher.ui

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.MainActivity
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Labelled single-line input. The field shows only `value`, so the caller must feed each
 * `onValueChange` result back in or typed text will not appear. `onFocusChange` defaults to a
 * no-op.
 */
@Composable
internal fun SetupTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit = {},
) {
    val theme = VelvadorTheme.current
    // Read here because the key handler below is not composable and cannot read
    // `LocalFocusManager` itself.
    val focusManager = LocalFocusManager.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
    ) {
        Text(
            text = label,
            color = theme.colors.onSurfaceMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        // Order matters: the top padding sits outside the box, `clip` runs before `background` so
        // the fill gets rounded corners, and the last padding is inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(theme.colors.surface)
                .border(0.5.dp, theme.colors.border, RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focusState -> onFocusChange(focusState.isFocused) }
                    // Enter, numpad Enter or Escape drops focus and hides the soft keyboard.
                    .onPreviewKeyEvent { ev ->
                        val key = ev.nativeKeyEvent.keyCode
                        // Only KeyDown is acted on, so the matching KeyUp passes through
                        // unhandled.
                        if (ev.type == KeyEventType.KeyDown &&
                            (key == KeyEvent.KEYCODE_ENTER ||
                                key == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                                key == KeyEvent.KEYCODE_ESCAPE)
                        ) {
                            focusManager.clearFocus()
                            // If there is no activity instance, focus is still cleared but the
                            // keyboard is left as it is.
                            MainActivity.instance?.hideKeyboard()
                            // Consumes the key so the text field never receives it.
                            true
                        } else {
                            // All other keys, including typing and arrows, reach the field.
                            false
                        }
                    },
                textStyle = TextStyle(
                    color = theme.colors.onSurface,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                ),
                singleLine = true,
                cursorBrush = SolidColor(theme.colors.primary),
            )
        }
    }
}
