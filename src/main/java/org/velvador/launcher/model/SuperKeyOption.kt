/*
 * Lists the keys that can serve as the super key, each paired with a display label and a
 * description string.
 */
package org.velvador.launcher.model

enum class SuperKeyOption(val label: String, val description: String) {
    ALT("ALT Key", "Recommended for Unihertz Titan 2 Elite / physical keyboards"),
    SYM("SYM Key", "Use the physical Symbol key on Titan keyboards"),
    CTRL("CTRL Key", "Standard physical Control key"),
    SHIFT("SHIFT Key", "Double-tap or chord with Shift"),
    FN("FN Key", "Function / programmable side key"),
    META("Super / Win Key", "Standard Windows/Command key (if hardware key exists)");
}
