/*
 * Options for where the search bar sits, each pairing a user-facing label with a one-line
 * description.
 */
package org.velvador.launcher.model

/**
 * Dynamic display placement strategy for search bars.
 */
enum class SearchBarPlacement(val label: String, val shortDesc: String) {
    /**
     * The description for AUTO promises a choice based on screen size and keyboard, but the enum
     * itself makes no choice.
     */
    AUTO(
        label = "Auto",
        shortDesc = "Top on large touchscreens, bottom on keyboard devices"
    ),
    TOP(
        label = "Top",
        shortDesc = "Directly under clock widget"
    ),
    BOTTOM(
        label = "Bottom",
        shortDesc = "Above bottom modifier ribbon"
    )
}
