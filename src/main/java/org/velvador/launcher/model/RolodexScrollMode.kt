/*
 * Lists the scroll behaviours, each with a display label and a short description.
 */
package org.velvador.launcher.model

enum class RolodexScrollMode(val label: String, val shortDesc: String) {
    FREE_2D("Free 2D", "Omni-directional 2D drag & spring snap"),
    AXIS_LOCK("Axis Lock", "Locks drag to single axis (X or Y)"),
    SLOT_REELS("Slot Reels", "Individual column slot-machine vertical reels")
}
