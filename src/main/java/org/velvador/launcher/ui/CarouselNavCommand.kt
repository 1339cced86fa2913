package org.velvador.launcher.ui

/**
 * Navigation commands sent to the carousel.
 */
sealed interface CarouselNavCommand {
    /** Move highlight by [delta] items (negative = left, positive = right). */
    data class Move(val delta: Int) : CarouselNavCommand
    /** Open the currently focused/centered app. */
    object Select : CarouselNavCommand
    /** Leave the carousel. */
    object Escape : CarouselNavCommand
    object JumpToHintedApp: CarouselNavCommand
    /** Jump to the app matching [char]. */
    data class JumpToChar(val char: Char) : CarouselNavCommand
    object UP : CarouselNavCommand
    object DOWN : CarouselNavCommand

    companion object {
        val PREV: CarouselNavCommand = Move(-1)
        val NEXT: CarouselNavCommand = Move(1)
        val LAUNCH_CENTERED: CarouselNavCommand = Select
    }
}
