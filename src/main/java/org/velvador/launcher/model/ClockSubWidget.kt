/*
 * Options for what the clock widget shows on its second line, each with a label, a description and
 * short badge text; NONE is the choice that hides that line instead of naming a source.
 */
package org.velvador.launcher.model

enum class ClockSubWidget(val label: String, val shortDesc: String, val badge: String) {
    SURF("Surf Report", "Surfline live surf conditions & tide", "SURF"),
    NEWS("News Ticker", "Real-time scrolling headlines ticker", "NEWS"),
    ALARM("Next Alarm", "Next scheduled Android alarm clock", "ALARM"),
    CALENDAR("Calendar Event", "Next upcoming calendar event", "CAL"),
    NONE("None (Hidden)", "Hide second line in clock widget", "OFF")
}
