package org.velvador.launcher.ui

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.velvador.launcher.theme.VelvadorTheme

/** Prompt row with its label, text input, dial and call hints, status badge and voice button. */
@Composable
fun PromptInputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onVoiceClick: () -> Unit,
    onTimeout: () -> Unit, // Called after focus is cleared by the inactivity timeout or Escape
    isAiConversationMode: Boolean = false,
    hasSearchItems: Boolean = false,
    onNavigateDown: (() -> Unit)? = null,
    onNavigateUp: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null, // Called when Escape is pressed during AI conversation
    // Changing this to a positive value requests focus on the prompt
    focusRequestId: Long = 0L,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val theme = VelvadorTheme.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }

    // Detect physical keyboard presence: QWERTY configuration, a Q key, or a Titan model.
    val configuration = LocalConfiguration.current
    // Recomputed only when the configuration changes, so attaching or detaching a keyboard
    // re-evaluates it. Any one signal is enough, and when it is true the soft keyboard is never
    // shown or hidden by this bar.
    val hasHardwareKeyboard = remember(configuration) {
        val isTitanModel = android.os.Build.MODEL.contains("Titan", ignoreCase = true)
        val reportsQwerty = configuration.keyboard == android.content.res.Configuration.KEYBOARD_QWERTY
        val reportsKey45 = android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_Q)
        reportsQwerty || reportsKey45 || isTitanModel
    }

    // 5-second inactivity tracker
    var isFocused by remember { mutableStateOf(false) }
    // Only its changes matter, not its value. It is a key of the timeout effect, so each new
    // timestamp cancels the pending 5-second delay and starts a fresh one. Two updates within the
    // same millisecond do not restart it.
    var lastTypingTimestamp by remember { mutableLongStateOf(0L) }

    // Text field state with the cursor position
    var textFieldValue by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }

    // Sync external value to TextFieldValue when different
    if (textFieldValue.text != value) {
        // This runs during composition. It only replaces the state when the parent's text differs,
        // which happens after an external change such as clearing or translation. The cursor then
        // jumps to the end, while ordinary typing keeps its own cursor because the texts already
        // match.
        textFieldValue = TextFieldValue(value, TextRange(value.length))
    }

    // Focus the input when there is text and it is not focused yet; retry once after a short delay.
    LaunchedEffect(value) {
        lastTypingTimestamp = System.currentTimeMillis()
        if (value.isNotEmpty() && !isFocused) {
            try {
                // requestFocus throws if the requester is not yet attached to a composed node,
                // which can happen on the first composition. One retry follows after 50 ms, and a
                // second failure is silently dropped, leaving the field unfocused.
                focusRequester.requestFocus()
                if (!hasHardwareKeyboard) {
                    keyboardController?.show()
                }
            } catch (e: Exception) {
                try {
                    delay(50L)
                    focusRequester.requestFocus()
                    if (!hasHardwareKeyboard) {
                        keyboardController?.show()
                    }
                } catch (ignored: Exception) {}
            }
        }
    }

    // Respond to focusRequestId changes
    LaunchedEffect(focusRequestId) {
        // Zero and negative ids are ignored. The effect runs only when the id changes, so the
        // parent must pass a new positive value each time it wants focus again.
        if (focusRequestId > 0L) {
            lastTypingTimestamp = System.currentTimeMillis()
            // Move cursor to end
            textFieldValue = textFieldValue.copy(selection = TextRange(textFieldValue.text.length))
            try {
                focusRequester.requestFocus()
                if (!hasHardwareKeyboard) {
                    keyboardController?.show()
                }
            } catch (e: Exception) {
                try {
                    delay(50L)
                    focusRequester.requestFocus()
                    if (!hasHardwareKeyboard) {
                        keyboardController?.show()
                    }
                } catch (ignored: Exception) {}
            }
        }
    }

    // After 5 seconds without a change in focus, typing or value, clear focus and time out
    LaunchedEffect(isFocused, lastTypingTimestamp, value) {
        // The timer is skipped when the field is unfocused and empty, and in AI conversation mode.
        // An unfocused field that still holds text does time out. Because focus, timestamp and
        // value are all keys, the 5 seconds always count from the latest of these changes.
        if ((!isFocused && value.isEmpty()) || isAiConversationMode) {
            return@LaunchedEffect
        }

        delay(5000L)
        focusManager.clearFocus()
        if (!hasHardwareKeyboard) {
            keyboardController?.hide()
        }
        // Runs after focus is cleared, so the parent sees the field already unfocused.
        onTimeout()
    }

    // Request focus and show the soft keyboard if needed
    val requestFocusAndShowKeyboard = {
        focusRequester.requestFocus()
        if (!hasHardwareKeyboard) {
            keyboardController?.show()
        }
    }

    val secondaryColor = theme.colors.secondary

    // Precedence is AI mode, then focus, then the default border. The prompt label and border
    // width follow the same order.
    val borderColor = if (isAiConversationMode) secondaryColor else if (isFocused) theme.colors.primary else theme.colors.border
    Row(
        modifier =
            modifier
                .padding(start = 8.dp, top = 1.dp, end = 8.dp, bottom = 7.dp)
                .clip(RoundedCornerShape(theme.style.cornerRadiusDp.dp))
                .background(theme.colors.surface.copy(alpha = 0.75f))
                .border(
                    width = if (isFocused || isAiConversationMode) (theme.style.borderWidthDp * 1.5f).dp else theme.style.borderWidthDp.dp,
                    color = borderColor,
                    shape = RoundedCornerShape(theme.style.cornerRadiusDp.dp)
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // Tapping anywhere on the row, not just the text, focuses the input.
                    // Indication is null, so no ripple appears.
                    requestFocusAndShowKeyboard()
                }
                .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = if (isAiConversationMode) "ai> " else "> ",
            color = if (isAiConversationMode) theme.colors.secondary else if (isFocused) theme.colors.primary else theme.colors.onSurfaceMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )

        val isDialMode = DialInputHelper.isDialMode(value)
        val isCallMode = DialInputHelper.isCallMode(value)

        // Dial characters are translated before the state is stored. When translation alters the
        // text, the cursor is moved to the end because the old selection may no longer match.
        androidx.compose.foundation.text.BasicTextField(
            value = textFieldValue,
            onValueChange = { newTfv ->
                var text = newTfv.text
                
                // Map typed characters to dial characters
                text = DialInputHelper.translateDialCharacters(text)
                
                textFieldValue = if (text != newTfv.text) newTfv.copy(text = text, selection = TextRange(text.length)) else newTfv
                lastTypingTimestamp = System.currentTimeMillis()
                if (text != value) {
                    // The parent is called only for real text changes. Cursor or composition-only
                    // edits still reset the inactivity timer but do not call it.
                    onValueChange(text)
                }
            },
            modifier =
                Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { state ->
                        isFocused = state.isFocused
                        // Gaining focus restarts the timer and puts the cursor at the end. The
                        // parent is told about both gain and loss of focus.
                        if (state.isFocused) {
                            lastTypingTimestamp = System.currentTimeMillis()
                            textFieldValue = textFieldValue.copy(selection = TextRange(textFieldValue.text.length))
                        }
                        onFocusChanged?.invoke(state.isFocused)
                    }
                    .onKeyEvent { keyEvent ->
                        val nativeEvent = keyEvent.nativeKeyEvent
                        val keyCode = nativeEvent.keyCode
                        
                        // Escape is checked before the ACTION_DOWN filter, so every Escape event
                        // is consumed and never reaches the text field. Outside AI mode, or with
                        // no onEscape, it behaves like the inactivity timeout.
                        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                            if (isAiConversationMode && onEscape != null) {
                                onEscape()
                            } else {
                                focusManager.clearFocus()
                                if (!hasHardwareKeyboard) {
                                    keyboardController?.hide()
                                }
                                onTimeout()
                            }
                            return@onKeyEvent true
                        }
                        
                        // All other keys react only on key-down. Returning false here and in the
                        // branches below lets the text field handle the key normally, for example
                        // to type the character.
                        if (nativeEvent.action != KeyEvent.ACTION_DOWN) return@onKeyEvent false
                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP -> {
                                // Without search items or a handler, the arrow keys fall through
                                // to the default focus and cursor handling.
                                if (hasSearchItems && onNavigateUp != null) {
                                    onNavigateUp()
                                    true
                                } else {
                                    false
                                }
                            }
                            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> {
                                if (hasSearchItems && onNavigateDown != null) {
                                    onNavigateDown()
                                    true
                                } else {
                                    false
                                }
                            }
                            KeyEvent.KEYCODE_SPACE -> {
                                // Space submits only on an empty prompt outside AI mode. Otherwise
                                // it is inserted as normal text.
                                if (value.isEmpty() && !isAiConversationMode) {
                                    // Space on an empty prompt submits
                                    focusManager.clearFocus()
                                    if (!hasHardwareKeyboard) {
                                        keyboardController?.hide()
                                    }
                                    onSubmit()
                                    true
                                } else {
                                    false
                                }
                            }
                            // In AI mode focus and the keyboard stay put, so the next message can
                            // be typed at once.
                            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                                if (!isAiConversationMode) {
                                    focusManager.clearFocus()
                                    if (!hasHardwareKeyboard) {
                                        keyboardController?.hide()
                                    }
                                }
                                onSubmit()
                                true
                            }
                            else -> false
                        }
                    },
            textStyle =
                androidx.compose.ui.text.TextStyle(
                    color = theme.colors.onSurface,
                    fontSize = 12.sp,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                ),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType =
                        if (isDialMode) {
                            // Dial mode switches the soft keyboard to a phone keypad.
                            KeyboardType.Phone
                        } else {
                            KeyboardType.Text
                        },
                    imeAction = ImeAction.Go
                ),
            keyboardActions =
                KeyboardActions(
                    onGo = {
                        if (!isAiConversationMode) {
                            focusManager.clearFocus()
                            if (!hasHardwareKeyboard) {
                                keyboardController?.hide()
                            }
                        }
                        onSubmit()
                    }
                ),
            singleLine = true,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(if (isAiConversationMode) theme.colors.secondary else theme.colors.primary),
            decorationBox = { innerTextField ->
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The placeholder is drawn before the inner field, so the empty field's cursor
                    // sits after it. It appears only in AI mode.
                    if (value.isEmpty() && isAiConversationMode) {
                        Text(
                            text = "Chat with AI...",
                            color = theme.colors.onSurfaceMuted.copy(alpha = 0.5f),
                            fontSize = 11.sp,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    innerTextField()

                    // A hint shows only while the text is exactly the keyword, with an optional
                    // leading colon and one trailing space, case-insensitive. Typing anything
                    // further hides it.
                    val isDialPartial = textFieldValue.text.equals("dial", ignoreCase = true) ||
                                        textFieldValue.text.equals("dial ", ignoreCase = true) ||
                                        textFieldValue.text.equals(":dial", ignoreCase = true) ||
                                        textFieldValue.text.equals(":dial ", ignoreCase = true)
                    val isCallPartial = textFieldValue.text.equals("call", ignoreCase = true) ||
                                        textFieldValue.text.equals("call ", ignoreCase = true) ||
                                        textFieldValue.text.equals(":call", ignoreCase = true) ||
                                        textFieldValue.text.equals(":call ", ignoreCase = true)

                    // The helper must also report dial mode. Without a trailing space the hint
                    // gets a leading space, so "dial" renders as "dial <phone number>".
                    if (isDialMode && isDialPartial) {
                        Text(
                            text = if (textFieldValue.text.endsWith(" ")) "<phone number>" else " <phone number>",
                            color = theme.colors.onSurfaceMuted.copy(alpha = 0.45f),
                            fontSize = 12.sp,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                        )
                    } else if (isCallMode && isCallPartial) {
                        // Same rule as the dial hint, for contact names.
                        Text(
                            text = if (textFieldValue.text.endsWith(" ")) "<contact name>" else " <contact name>",
                            color = theme.colors.onSurfaceMuted.copy(alpha = 0.45f),
                            fontSize = 12.sp,
                            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                        )
                    }
                }
            }
        )

        // Render a compact "5s" activity badge when focused, OR "CHAT" badge when in AI conversation mode
        if (isFocused && !isAiConversationMode) {
            androidx.compose.foundation.layout
                .Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(theme.colors.secondary.copy(alpha = 0.2f))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // This label is fixed text and does not count down.
                    Text(
                        text = "5s",
                        color = theme.colors.secondary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
        } else if (isAiConversationMode) {
            androidx.compose.foundation.layout
                .Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(theme.colors.secondary.copy(alpha = 0.15f))
                        .border(0.5.dp, theme.colors.secondary, RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "CHAT",
                        color = theme.colors.secondary,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
        }

        androidx.compose.foundation.layout
            .Box(
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(theme.colors.primary.copy(alpha = 0.15f))
                        .border(0.5.dp, theme.colors.primary, RoundedCornerShape(4.dp))
                        .clickable(onClick = onVoiceClick)
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "[mic]",
                    color = theme.colors.primary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
    }
}
