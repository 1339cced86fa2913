package org.velvador.launcher.ui

/**
 * An exhaustive when over this enum must handle all five values.
 */
enum class CarouselNavCommand { PREV, NEXT, UP, DOWN, LAUNCH_CENTERED }
