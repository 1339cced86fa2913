/*
 * Clock rendering choices, each carrying a full label, a one-line description and a shorter chip
 * label.
 */
package org.velvador.launcher.model

enum class ClockStyle(val label: String, val shortDesc: String, val chipLabel: String) {
    BOXED("Boxed Segments", "Cyberdeck segmented cards [ 12 ] : [ 45 ]", "BOX"),
    BRAILLE("Braille Matrix", "3x3 uniform dot-matrix Braille pattern", "BRAILLE")
}
