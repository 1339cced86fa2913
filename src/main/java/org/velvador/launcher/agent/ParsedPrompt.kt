package org.velvador.launcher.agent

/**
 * The result of parsing user input into one of the supported actions.
 */
sealed class ParsedPrompt {
    /**
     * User requested the home settings.
     */
    data object OpenHomeSettings : ParsedPrompt()

    /**
     * User triggered the key test.
     */
    data object KeyTestCommand : ParsedPrompt()

    /**
     * User requested the keyboard settings.
     */
    data object OpenKeyboardSettings : ParsedPrompt()

    /**
     * User requested the surf report for a spot.
     */
    data class SurfCommand(
        val spot: String,
    ) : ParsedPrompt()

    /**
     * User requested the weather for a city.
     */
    data class WeatherCommand(
        val city: String,
    ) : ParsedPrompt()

    /**
     * User changed the clock style.
     */
    data class ClockCommand(
        val style: String,
    ) : ParsedPrompt()

    /**
     * User issued a notch action.
     */
    data class NotchCommand(
        val action: String,
    ) : ParsedPrompt()

    /**
     * User commanded the status-bar.
     */
    data class StatusBarCommand(
        val action: String,
    ) : ParsedPrompt()

    /**
     * User explicitly opened the AI conversation.
     */
    data object OpenAiConversation : ParsedPrompt()

    /**
     * User explicitly closed the AI conversation.
     */
    data object CloseAiConversation : ParsedPrompt()

    /**
     * User requested minimizing the AI conversation.
     */
    data object MinimizeAiConversation : ParsedPrompt()

    /**
     * User requested clearing the AI conversation.
     */
    data object ClearAiConversation : ParsedPrompt()

    /**
     * User requested the AI stats.
     */
    data object ShowAiStats : ParsedPrompt()

    /**
     * User requested the contacts.
     */
    data object ShowContacts : ParsedPrompt()

    /**
     * Direct invocation of an app target.
     */
    data class DirectAppLaunch(
        val appTarget: String,
    ) : ParsedPrompt()

    /**
     * Fuzzy application search.
     */
    data class FuzzyAppSearch(
        val query: String,
    ) : ParsedPrompt()

    /**
     * Dialing a phone number.
     */
    data class DialNumber(
        val phoneNumber: String,
    ) : ParsedPrompt()

    /**
     * User requested sending a text message. The recipient and message are held as separate
     * fields, and rawQuery keeps the input text alongside them, so a handler can still reach the
     * whole query.
     */
    data class SendSms(
        val recipient: String,
        val message: String,
        val rawQuery: String,
    ) : ParsedPrompt()

    /**
     * User requested dialing a target that may be either a contact or a number. Unlike DialNumber,
     * whose phoneNumber field is already a number, this target still has to be resolved by whoever
     * handles it.
     */
    data class DialContactOrNumber(
        val target: String,
    ) : ParsedPrompt()

    /**
     * User requested calling a contact named by target. It is a separate case from
     * DialContactOrNumber, so a `when` over ParsedPrompt must handle both, and the two can be
     * routed differently.
     */
    data class CallContact(
        val target: String,
    ) : ParsedPrompt()

    /**
     * User requested the Rocket.Chat message history of a channel (defaults to "development").
     */
    data class RocketChatHistory(
        val channel: String = "development",
    ) : ParsedPrompt()

    /**
     * User sent a message to a Rocket.Chat channel (defaults to "development").
     */
    data class RocketChatSend(
        val message: String,
        val channel: String = "development",
    ) : ParsedPrompt()

    /**
     * User issued a "what's up" query.
     */
    data class WhatsUpCommand(
        val query: String = "",
    ) : ParsedPrompt()

    /**
     * User requested a shell command.
     */
    data class ShellCommand(
        val command: String,
    ) : ParsedPrompt()

    /**
     * User requested a workspace sub-command with an optional argument.
     */
    data class WorkspaceCommand(
        val subCommand: String,
        val arg: String = "",
    ) : ParsedPrompt()

    /**
     * User requested a theme change.
     */
    data class ThemeCommand(
        val themeId: String,
    ) : ParsedPrompt()

    /**
     * User issued a carousel action.
     */
    data class CarouselCommand(
        val action: String,
    ) : ParsedPrompt()

    /**
     * Setting shortcut as a key and value.
     */
    data class SettingCommand(
        val key: String,
        val value: String,
    ) : ParsedPrompt()

    /**
     * Wallpaper scaling mode shortcut.
     */
    data class WallpaperScaleCommand(
        val mode: String,
    ) : ParsedPrompt()

    /**
     * User issued a widget command.
     */
    data class WidgetCommand(
        val target: String,
    ) : ParsedPrompt()

    /**
     * User queried the AI.
     */
    data class AiQuery(
        val query: String,
    ) : ParsedPrompt()
}
