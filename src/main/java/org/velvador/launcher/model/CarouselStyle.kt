/*
 * Carousel layout choices, each with a display label and a short description; AUTO's text says the
 * layout is picked by device type.
 */
package org.velvador.launcher.model

enum class CarouselStyle(val label: String, val shortDesc: String) {
    AUTO("Auto", "Rolodex on larger touchscreens, Horizontal on keyboard devices"),
    ROLODEX_3D("3D Rolodex Drum", "Bi-directional 3D toroidal drum carousel"),
    HORIZONTAL("Horizontal", "Classic horizontal 3D turntable carousel")
}
