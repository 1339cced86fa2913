/*
 * Turns physical keyboard input into phone-dial characters and recognises dial and call prompts.
 * mapPhysicalKeyToDialDigit handles single key events, checking the hardware scan code before the
 * Android key code. translateDialCharacters rewrites the text after a dial prefix using a letter
 * table that mirrors the letter keys, plus u and i as '-'. isDialMode and isCallMode classify a
 * whole prompt, and none of the methods share state.
 */
package org.velvador.launcher.ui

import android.view.KeyEvent

/**
 * Maps physical keyboard keys to dial characters and parses 'dial' mode inputs.
 */
object DialInputHelper {

    /**
     * Translates a physical key event to a dial character, first by scan code,
     * then by key code. Returns null for keys without a dial mapping.
     */
    fun mapPhysicalKeyToDialDigit(event: KeyEvent): Char? {
        val keyCode = event.keyCode
        val scanCode = event.scanCode
        val isAlt = event.isAltPressed

        // The scan code decides whenever it is listed here; the key code is consulted only for
        // scan codes absent from this table.
        return when (scanCode) {
            16 -> '0'
            17 -> '1'
            18 -> '2'
            19 -> '3'
            31 -> '4'
            30 -> if (isAlt) '*' else '4' // 'a' key; with Alt it types '*'
            32 -> '5'
            33 -> '6'
            44 -> '7'
            45 -> '8'
            46 -> '9'
            36 -> '#' // 'j' key
            20 -> '('
            21 -> ')'
            22, 23 -> '-' // 'u', 'i' keys
            24 -> '+'     // 'o' key
            else -> when (keyCode) {
                // Digit and numpad keys map to their own digit.
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> '0'
                KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> '1'
                KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> '2'
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> '3'
                KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> '4'
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> '5'
                KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> '6'
                KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> '7'
                KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> '8'
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> '9'
                
                // With Alt held, A gives '*'; without it, A gives '4', the same as S.
                KeyEvent.KEYCODE_A -> if (isAlt) '*' else '4'
                KeyEvent.KEYCODE_S -> '4'
                KeyEvent.KEYCODE_D -> '5'
                KeyEvent.KEYCODE_F -> '6'
                
                KeyEvent.KEYCODE_Q -> '0'
                KeyEvent.KEYCODE_W -> '1'
                KeyEvent.KEYCODE_E -> '2'
                KeyEvent.KEYCODE_R -> '3'
                
                KeyEvent.KEYCODE_Z -> '7'
                KeyEvent.KEYCODE_X -> '8'
                KeyEvent.KEYCODE_C -> '9'
                
                KeyEvent.KEYCODE_J -> '#'
                KeyEvent.KEYCODE_O -> '+'
                
                KeyEvent.KEYCODE_STAR -> '*'
                KeyEvent.KEYCODE_POUND -> '#'
                KeyEvent.KEYCODE_PLUS -> '+'
                KeyEvent.KEYCODE_MINUS -> '-'
                else -> null
            }
        }
    }
    /**
     * Translates the letters following a 'dial' prefix into dial characters
     * according to the physical keyboard layout.
     */
    fun translateDialCharacters(input: String): String {
        // The prefixes ':dial ' and 'dial ' keep the input's own casing. 'dial' or ':dial'
        // followed directly by a non-space gets a lowercase prefix with a space added. Anything
        // else, including a bare 'dial', is returned unchanged.
        val modePrefix = when {
            input.startsWith(":dial ", ignoreCase = true) -> input.substring(0, 6)
            input.startsWith("dial ", ignoreCase = true) -> input.substring(0, 5)
            input.length > 4 && input.substring(0, 4).equals("dial", ignoreCase = true) && input[4] != ' ' -> "dial "
            input.length > 5 && input.substring(0, 5).equals(":dial", ignoreCase = true) && input[5] != ' ' -> ":dial "
            else -> return input
        }
        
        // For the joined forms the suffix starts right after the keyword, so 'dialqwe' gives 'qwe'
        // and then 'dial 012'. For 'Dial qwe' the prefix is 'Dial ', the else branch skips five
        // characters, and the result is 'Dial 012'.
        val suffix = when {
            modePrefix == "dial " && input.length > 4 && input[4] != ' ' -> input.substring(4)
            modePrefix == ":dial " && input.length > 5 && input[5] != ' ' -> input.substring(5)
            else -> input.substring(modePrefix.length)
        }
        
        val sb = StringBuilder(suffix.length)
        for (ch in suffix) {
            // Letters are matched case-insensitively, and any character outside the table, such as
            // a digit or a space, is kept as typed. Here 'a' always gives '4', because there is no
            // Alt state in text.
            val mapped = when (ch.lowercaseChar()) {
                'q' -> '0'
                'w' -> '1'
                'e' -> '2'
                'r' -> '3'
                's', 'a' -> '4'
                'd' -> '5'
                'f' -> '6'
                'z' -> '7'
                'x' -> '8'
                'c' -> '9'
                'o' -> '+'
                'j' -> '#'
                'u', 'i' -> '-'
                else -> ch
            }
            sb.append(mapped)
        }
        return "$modePrefix$sb"
    }
    /**
     * The keyword is accepted alone or followed by a space, with or without a colon and in any
     * case; 'dialqwe' is not accepted here, although translateDialCharacters rewrites it.
     */
    fun isDialMode(prompt: String): Boolean {
        val cleaned = prompt.trim()
        return cleaned.equals("dial", true) || 
               cleaned.startsWith("dial ", true) || 
               cleaned.equals(":dial", true) || 
               cleaned.startsWith(":dial ", true)
    }

    /**
     * Checks if prompt corresponds to call mode.
     */
    fun isCallMode(prompt: String): Boolean {
        // Follows the same rule as isDialMode, with the keyword 'call'.
        val cleaned = prompt.trim()
        return cleaned.equals("call", true) || 
               cleaned.startsWith("call ", true) || 
               cleaned.equals(":call", true) || 
               cleaned.startsWith(":call ", true)
    }
}
