/*
 * Draws the launcher's clock card: a ticking clock in a boxed or braille style, a date line, an
 * optional weather line, one chosen sub-widget row (surf, news, alarm or calendar), and three
 * telemetry chips. A coroutine started once per composition replaces a Calendar snapshot every
 * second. Every time field, the blinking colon alpha and the digit splits are recomputed from that
 * snapshot on each recomposition. Apart from that snapshot and the news ticker index, all data
 * arrives as parameters. Every tap or long press goes out through a callback lambda, except the
 * clock tap, which starts the system alarms screen itself.
 */
package org.velvador.launcher.ui

import android.content.Intent
import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import org.velvador.launcher.model.ClockStyle
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.NewsArticle
import org.velvador.launcher.model.SurfInfo
import org.velvador.launcher.model.WeatherInfo
import org.velvador.launcher.service.CalendarEventInfo
import org.velvador.launcher.service.NextAlarmInfo
import org.velvador.launcher.service.SystemStats
import org.velvador.launcher.theme.VelvadorTheme

/**
 * Composes the whole card from its parameters. The only state it keeps is the clock snapshot and
 * the news ticker position, both held with remember. Taps on the sub-widget rows are not handled
 * here; they are passed to the caller through onClockSubWidget, onClockSetup, onSurfClick,
 * onRefreshSurf, onRefreshWeather and onNewsClick. combinedClickable is still experimental in
 * Compose Foundation, which is why ExperimentalFoundationApi is opted into.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AsciiHeroWidget(
    installedAppCount: Int,
    systemStats: SystemStats = SystemStats(),
    weatherInfo: WeatherInfo = WeatherInfo(),
    surfInfo: SurfInfo = SurfInfo(),
    newsArticles: List<NewsArticle> = emptyList(),
    nextAlarmInfo: NextAlarmInfo? = null,
    calendarEventInfo: CalendarEventInfo? = null,
    hasCalendarPermission: Boolean = false,
    useFahrenheit: Boolean = false,
    showWeatherWidget: Boolean = true,
    showSurfReport: Boolean = true,
    clockSubWidget: ClockSubWidget = ClockSubWidget.SURF,
    clockStyle: ClockStyle = ClockStyle.BOXED,
    isStatusBarHidden: Boolean = false,
    isNotchBridge: Boolean = false,
    onCycleClockStyle: () -> Unit = {},
    onRefreshWeather: () -> Unit = {},
    onSurfClick: () -> Unit = {},
    onRefreshSurf: () -> Unit = {},
    onClockSubWidget: (ClockSubWidget) -> Unit = {},
    onClockSetup: (ClockSubWidget) -> Unit = {},
    onNewsClick: (NewsArticle) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // compact simply follows isStatusBarHidden. When it is true, each size choice below takes the
    // first of its two values, which is the larger font, padding or line height, for example 41.sp
    // instead of 35.sp for the boxed digits.
    val compact = isStatusBarHidden
    // Theme snapshot that supplies every color and the card's corner radius and border width.
    // Because it is read during composition, a theme change recomposes the card.
    val c = VelvadorTheme.current
    val context = LocalContext.current

    // Updating clock state
    var currentTime by remember { mutableStateOf(Calendar.getInstance()) }
    // Keyed on Unit, the loop starts once when the card enters composition and is cancelled when
    // it leaves. Each reassignment of currentTime triggers a recomposition, and the colon blink,
    // minute rollover and date change all depend on that.
    LaunchedEffect(Unit) {
        while (true) {
            // A fresh Calendar is assigned each tick rather than mutating the old one, so the
            // state holder receives a new object to report.
            currentTime = Calendar.getInstance()
            delay(1000)
        }
    }

    val calendar = currentTime
    // The device's 12/24-hour setting is read on every recomposition. A change in system settings
    // therefore shows up within about a second, on the next tick.
    val is24hr = DateFormat.is24HourFormat(context)
    // Calendar.HOUR runs 0 to 11, so 0 is shown as 12. For example, 00:30 becomes 12:30 AM and
    // 13:05 becomes 1:05 PM. In 24-hour mode HOUR_OF_DAY gives 0 to 23 unchanged.
    val hour = if (is24hr) calendar.get(Calendar.HOUR_OF_DAY) else calendar.get(Calendar.HOUR).let { if (it == 0) 12 else it }
    val minute = calendar.get(Calendar.MINUTE)
    val second = calendar.get(Calendar.SECOND)
    // Even seconds give full opacity and odd seconds give 0.18 alpha through dimAlpha. Since the
    // state changes once per second, the colon blinks with a two-second period.
    val showColon = second % 2 == 0
    // In 24-hour mode this stays an empty string, and the AM/PM text below is then left out
    // entirely.
    val ampm = if (!is24hr) {
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM"
    } else ""
    // A formatter is built on each recomposition using the device locale, and its output is
    // uppercased. In an English locale, "Tue 05 Mar" becomes "TUE 05 MAR".
    val dateStr = SimpleDateFormat("EEE dd MMM", Locale.getDefault()).format(calendar.time).uppercase()

    // Hour and minute are split into single digits for the braille glyph lookup. For example, 9:47
    // gives hourTens 0, hourOnes 9, minuteTens 4 and minuteOnes 7. The hour tens digit is at most
    // 2 and the minute tens digit at most 5, so every value stays within 0 to 9.
    val hourTens = hour / 10
    val hourOnes = hour % 10
    val minuteTens = minute / 10
    val minuteOnes = minute % 10

    val themeSecondary = c.colors.secondary
    val themeTertiary = c.colors.tertiary
    // The minute color is the theme's info color, unless the theme sets info equal to primary; in
    // that case the success color is used instead.
    val themeInfo = if (c.colors.info != c.colors.primary) c.colors.info else c.colors.success
    val dimAlpha: Float = if (showColon) 1f else 0.18f

    // The order of modifiers decides the look. The first padding is applied before clip and
    // background, so it acts as an outer margin. Clip comes before background so that the fill
    // gets the rounded corners. The last padding insets the content from the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .focusProperties { canFocus = false }
            .padding(horizontal = 8.dp, vertical = if (compact) 4.dp else 2.dp)
            .clip(RoundedCornerShape(c.style.cornerRadiusDp.dp))
            .background(c.colors.surface.copy(alpha = 0.72f))
            .border(c.style.borderWidthDp.dp, c.colors.border, RoundedCornerShape(c.style.cornerRadiusDp.dp))
            .padding(start = 12.dp, top = if (compact) 10.dp else 8.dp, end = 12.dp, bottom = if (compact) 8.dp else 6.dp)
    ) {
        // A remembered interaction source with indication = null gives the clock tap no ripple or
        // highlight. Remember keeps the same source across the once-per-second recompositions.
        val clockInteractionSource = remember { MutableInteractionSource() }
        // Tapping anywhere in the clock area, including the weather and sub-widget rows, falls
        // through to this handler only when the inner row does not take the tap itself. The inner
        // rows set their own clickable, so they take precedence.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .focusProperties { canFocus = false }
                .clickable(interactionSource = clockInteractionSource, indication = null) {
                    // ACTION_SHOW_ALARMS asks the system clock app for its alarm list.
                    // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. If the
                    // launch throws, for example because no app handles the action, the tap does
                    // nothing.
                    try {
                        val intent = Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {}
                },
            contentAlignment = Alignment.Center
        ) {
            // 1. Central Clock Body
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Chooses how the digits are drawn. The date, weather and sub-widget rows below
                // are shared by both styles.
                when (clockStyle) {
                    ClockStyle.BOXED -> {
                        // Boxed style shows the hours and minutes as two-digit numbers, each in
                        // its own rounded, bordered box. Hours use the secondary color and minutes
                        // use themeInfo, with a blinking colon between them.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 5.dp)
                        ) {
                            // Hours
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(c.colors.surfaceVariant.copy(alpha = 0.7f))
                                    .border(1.2.dp, themeSecondary.copy(alpha = 0.75f), RoundedCornerShape(5.dp))
                                    .padding(horizontal = if (compact) 9.dp else 8.dp, vertical = if (compact) 4.dp else 2.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The %02d format with Locale.US pads to two ASCII digits whatever
                                // the device locale. In 12-hour mode, 9 o'clock shows as "09".
                                Text(
                                    text = String.format(Locale.US, "%02d", hour),
                                    color = themeSecondary,
                                    fontSize = if (compact) 41.sp else 35.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 1.sp,
                                    lineHeight = if (compact) 43.sp else 36.sp
                                )
                            }
                            // Colon
                            Text(
                                text = ":",
                                color = themeTertiary.copy(alpha = dimAlpha),
                                fontSize = if (compact) 35.sp else 30.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = if (compact) 38.sp else 34.sp
                            )
                            // Minutes
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(c.colors.surfaceVariant.copy(alpha = 0.7f))
                                    .border(1.2.dp, themeInfo.copy(alpha = 0.75f), RoundedCornerShape(5.dp))
                                    .padding(horizontal = if (compact) 9.dp else 8.dp, vertical = if (compact) 4.dp else 2.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Same padding rule as the hours: minute 5 shows as "05".
                                Text(
                                    text = String.format(Locale.US, "%02d", minute),
                                    color = themeInfo,
                                    fontSize = if (compact) 41.sp else 35.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = FontFamily.Monospace,
                                    letterSpacing = 1.sp,
                                    lineHeight = if (compact) 43.sp else 36.sp
                                )
                            }
                            // AM/PM
                            if (ampm.isNotBlank()) {
                                // Drawn only in 12-hour mode, because ampm is empty otherwise.
                                Text(
                                    text = ampm,
                                    color = themeSecondary,
                                    fontSize = if (compact) 11.5.sp else 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                    modifier = Modifier.padding(start = 3.dp)
                                )
                            }
                        }
                    }
                    // Braille style builds each digit from three stacked text lines taken from
                    // getBrailleDigit, joined with newlines. This gives four glyph columns plus a
                    // colon column.
                    ClockStyle.BRAILLE -> {
                        val hourTensGlyph = getBrailleDigit(hourTens)
                        val hourOnesGlyph = getBrailleDigit(hourOnes)
                        val minuteTensGlyph = getBrailleDigit(minuteTens)
                        val minuteOnesGlyph = getBrailleDigit(minuteOnes)

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 2.dp)
                        ) {
                            // softWrap = false keeps each three-character row on one line. A
                            // lineHeight only slightly above fontSize (13 vs 11.5) packs the three
                            // rows together so they read as one glyph.
                            Text(
                                text = hourTensGlyph.first + "\n" + hourTensGlyph.second + "\n" + hourTensGlyph.third,
                                color = themeSecondary,
                                fontSize = if (compact) 13.5.sp else 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = if (compact) 15.sp else 13.sp,
                                softWrap = false
                            )
                            Text(
                                text = hourOnesGlyph.first + "\n" + hourOnesGlyph.second + "\n" + hourOnesGlyph.third,
                                color = themeSecondary,
                                fontSize = if (compact) 13.5.sp else 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = if (compact) 15.sp else 13.sp,
                                softWrap = false
                            )
                            // The colon column is also three lines, so its height matches the
                            // digit glyphs and the blinking ":" lands on the middle row.
                            Text(
                                text = "\u2800\n:\n\u2800",
                                color = themeTertiary.copy(alpha = dimAlpha),
                                fontSize = if (compact) 13.5.sp else 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = if (compact) 15.sp else 13.sp,
                                softWrap = false
                            )
                            // The minute glyphs use themeInfo, matching the minute box color in
                            // the boxed style.
                            Text(
                                text = minuteTensGlyph.first + "\n" + minuteTensGlyph.second + "\n" + minuteTensGlyph.third,
                                color = themeInfo,
                                fontSize = if (compact) 13.5.sp else 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = if (compact) 15.sp else 13.sp,
                                softWrap = false
                            )
                            // The last glyph column is the ones digit of the minute, for example 7
                            // at 9:47.
                            Text(
                                text = minuteOnesGlyph.first + "\n" + minuteOnesGlyph.second + "\n" + minuteOnesGlyph.third,
                                color = themeInfo,
                                fontSize = if (compact) 13.5.sp else 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                lineHeight = if (compact) 15.sp else 13.sp,
                                softWrap = false
                            )
                        }
                    }
                }

                // 3. Compact Date String below clock center
                Text(
                    text = dateStr,
                    color = themeTertiary,
                    fontSize = if (compact) 10.sp else 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 2.dp)
                )

                // 4. Weather Information (Interactive button below date!)
                if (showWeatherWidget) {
                    // The weather row has its own ripple-free interaction source. Its tap is
                    // handled here instead of falling through to the alarm handler.
                    val weatherInteractionSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .clickable(interactionSource = weatherInteractionSource, indication = null) {
                                // Tapping the weather row only asks the caller to refresh; the row
                                // redraws once new weatherInfo arrives as a parameter.
                                onRefreshWeather()
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // When both the location and condition are blank, the weather is treated
                        // as not yet loaded and a placeholder is shown. If only one of them is
                        // filled, the data branch is used.
                        if (weatherInfo.locationName.isBlank() && weatherInfo.condition.isBlank()) {
                            Text(
                                text = "\u2601",
                                fontSize = if (compact) 11.sp else 10.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            Text(
                                text = "Loading weather...",
                                color = c.colors.onSurfaceMuted,
                                fontSize = if (compact) 10.sp else 9.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        } else {
                            Text(
                                text = weatherInfo.weatherIcon,
                                fontSize = if (compact) 11.sp else 10.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            // The temperature text, and its unit, come from WeatherInfo.formatTemp
                            // according to the useFahrenheit flag passed in.
                            Text(
                                text = weatherInfo.formatTemp(useFahrenheit),
                                color = c.colors.info,
                                fontSize = if (compact) 10.sp else 9.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            )
                            Text(
                                text = weatherInfo.condition,
                                color = themeSecondary,
                                fontSize = if (compact) 10.sp else 9.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            // The location and its dot separator are hidden when the name is blank
                            // or exactly "Offline". In that case the row ends at the condition
                            // text.
                            if (weatherInfo.locationName.isNotBlank() && weatherInfo.locationName != "Offline") {
                                Text(
                                    text = "\u00b7",
                                    color = c.colors.onSurfaceMuted,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                                Text(
                                    text = weatherInfo.locationName,
                                    color = c.colors.onSurfaceMuted,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }

                // Sub-widget row (surf, news, alarm or calendar)
                val resolvedWidget = if (clockSubWidget == ClockSubWidget.SURF && !showSurfReport) ClockSubWidget.NONE else clockSubWidget
                // If SURF is selected but showSurfReport is false, the choice has already been
                // turned into NONE, so no row is drawn. Every other choice is drawn as given.
                when (resolvedWidget) {
                    ClockSubWidget.SURF -> {
                        val surfInteractionSource = remember { MutableInteractionSource() }
                        // A tap reports the widget to onClockSubWidget before calling onSurfClick. A
                        // long press likewise calls onClockSetup before onRefreshSurf.
                        Row(
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .combinedClickable(
                                    interactionSource = surfInteractionSource,
                                    indication = null,
                                    onClick = {
                                        onClockSubWidget(ClockSubWidget.SURF)
                                        onSurfClick()
                                    },
                                    onLongClick = {
                                        onClockSetup(ClockSubWidget.SURF)
                                        onRefreshSurf()
                                    }
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // There are three states. Available data shows height, rating and
                            // extras. Loading shows a message. Anything else leaves the row with
                            // no children, although its click handlers remain attached.
                            if (surfInfo.isAvailable()) {
                                Text(
                                    text = surfInfo.formattedHeight(),
                                    color = c.colors.primary,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                )
                                // The rating is uppercased so matching ignores case. The checks
                                // run in order and the first match wins. "fair to good" becomes
                                // "FAIR TO GOOD", matches GOOD first and gets the success color.
                                // An unmatched label falls to the tertiary color.
                                val ratingLabel = surfInfo.surfRating.uppercase()
                                val ratingCol = when {
                                    ratingLabel.contains("GOOD") || ratingLabel.contains("EPIC") -> c.colors.success
                                    ratingLabel.contains("FAIR") -> c.colors.secondary
                                    ratingLabel.contains("POOR") -> c.colors.onSurfaceMuted
                                    else -> c.colors.tertiary
                                }
                                Text(
                                    text = ratingLabel,
                                    color = ratingCol,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = FontFamily.Monospace,
                                )
                                // A small green "Observed" badge is shown only when isObserved is
                                // true. It uses the same badge shape as the news source and the
                                // ALARM and CAL tags.
                                if (surfInfo.isObserved) {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(2.dp))
                                            .background(c.colors.success.copy(alpha = 0.18f))
                                            .border(0.5.dp, c.colors.success.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                                            .padding(horizontal = 3.dp, vertical = 0.5.dp),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        Text(
                                            text = "Observed",
                                            color = c.colors.success,
                                            fontSize = if (compact) 8.5.sp else 7.5.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            fontFamily = FontFamily.Monospace,
                                        )
                                    }
                                }
                                // The wind text and its separator appear together, and only when
                                // formattedWind returns a non-blank string.
                                val windStr = surfInfo.formattedWind()
                                if (windStr.isNotBlank()) {
                                    Text(
                                        text = "\u00b7",
                                        color = c.colors.onSurfaceMuted,
                                        fontSize = if (compact) 10.sp else 9.sp,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                    Text(
                                        text = windStr,
                                        color = c.colors.info,
                                        fontSize = if (compact) 10.sp else 9.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                // The spot name is ellipsized to one line. It is the last item in
                                // the row, so it is the first to be cut when space runs out.
                                if (surfInfo.spotName.isNotBlank()) {
                                    Text(
                                        text = "\u00b7",
                                        color = c.colors.onSurfaceMuted,
                                        fontSize = if (compact) 10.sp else 9.sp,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                    Text(
                                        text = surfInfo.spotName,
                                        color = c.colors.onSurfaceMuted,
                                        fontSize = if (compact) 10.sp else 9.sp,
                                        fontFamily = FontFamily.Monospace,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                }
                            } else if (surfInfo.isLoading) {
                                // Shown only while isLoading is true and the data is not yet
                                // available.
                                Text(
                                    text = "Checking surf...",
                                    color = c.colors.onSurfaceMuted,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                    // With articles present, a rotating one-line ticker is shown. With an empty
                    // list, a loading placeholder is shown instead.
                    ClockSubWidget.NEWS -> {
                        if (newsArticles.isNotEmpty()) {
                            // The index is remembered across recompositions and is not keyed on
                            // the list. Replacing the articles with a list of the same size keeps
                            // the current position.
                            var activeIndex by remember { mutableIntStateOf(0) }
                            // The effect restarts whenever the article count changes. It waits 7
                            // s, then advances every 7 s and wraps with modulo, so 3 articles
                            // cycle 0, 1, 2, 0. It runs only inside the non-empty branch, so the
                            // size is at least 1 and the modulo never divides by zero.
                            LaunchedEffect(newsArticles.size) {
                                delay(7000)
                                while (true) {
                                    activeIndex = (activeIndex + 1) % newsArticles.size
                                    delay(7000)
                                }
                            }
                            // This guards against a stale index. If the index is 4 when the list
                            // shrinks from 5 articles to 3, article 0 is shown until the restarted
                            // effect advances the index to (4+1) % 3 = 2.
                            val activeArticle = if (activeIndex in newsArticles.indices) newsArticles[activeIndex] else newsArticles[0]
                            val newsInteractionSource = remember { MutableInteractionSource() }
                            // A tap hands the article shown at the moment of the tap to
                            // onNewsClick, and a long press opens setup. Unlike the surf row, a
                            // tap here does not call onClockSubWidget.
                            Row(
                                modifier = Modifier
                                    .padding(top = 2.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .combinedClickable(
                                        interactionSource = newsInteractionSource,
                                        indication = null,
                                        onClick = {
                                            onNewsClick(activeArticle)
                                        },
                                        onLongClick = {
                                            onClockSetup(ClockSubWidget.NEWS)
                                        }
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(2.dp))
                                        .background(c.colors.info.copy(alpha = 0.18f))
                                        .border(0.5.dp, c.colors.info.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                                        .padding(horizontal = 3.dp, vertical = 0.5.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // A blank source name is replaced with "News". The badge text
                                    // is cut to 14 characters, so a 20-character source name shows
                                    // only its first 14.
                                    Text(
                                        text = activeArticle.sourceName.ifBlank { "News" }.take(14),
                                        color = c.colors.info,
                                        fontSize = if (compact) 8.5.sp else 7.5.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                // weight(1f, fill = false) lets the title take only the width left
                                // after the badge. It can shrink and ellipsize without stretching
                                // the row to full width.
                                Text(
                                    text = activeArticle.title,
                                    color = c.colors.onSurface,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    modifier = Modifier.weight(1f, fill = false)
                                )
                            }
                        } else {
                            // The empty-news row only reports a plain tap to onClockSubWidget. It has
                            // no long-press action, unlike the populated ticker.
                            val newsEmptyInteractionSource = remember { MutableInteractionSource() }
                            // Reports a plain tap as NEWS so the caller can react while no
                            // articles have arrived.
                            Row(
                                modifier = Modifier
                                    .padding(top = 2.dp)
                                    .clip(RoundedCornerShape(3.dp))
                                    .clickable(interactionSource = newsEmptyInteractionSource, indication = null) {
                                        onClockSubWidget(ClockSubWidget.NEWS)
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(
                                    text = "\u2836 Loading news ticker...",
                                    color = c.colors.onSurfaceMuted,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }

                    // The alarm row reports a tap through onClockSubWidget and a long press
                    // through onClockSetup. It opens nothing itself, unlike the clock tap above.
                    ClockSubWidget.ALARM -> {
                        val alarmInteractionSource = remember { MutableInteractionSource() }
                        Row(
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .combinedClickable(
                                    interactionSource = alarmInteractionSource,
                                    indication = null,
                                    onClick = {
                                        onClockSubWidget(ClockSubWidget.ALARM)
                                    },
                                    onLongClick = {
                                        onClockSetup(ClockSubWidget.ALARM)
                                    }
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // A null nextAlarmInfo means there is nothing to show, and a prompt to
                            // set an alarm is drawn instead.
                            if (nextAlarmInfo != null) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(2.dp))
                                        .background(c.colors.tertiary.copy(alpha = 0.18f))
                                        .border(0.5.dp, c.colors.tertiary.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                                        .padding(horizontal = 3.dp, vertical = 0.5.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    Text(
                                        text = "ALARM",
                                        color = c.colors.tertiary,
                                        fontSize = if (compact) 8.5.sp else 7.5.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                // Shows the label exactly as NextAlarmInfo provides it.
                                Text(
                                    text = nextAlarmInfo.label,
                                    color = c.colors.onSurface,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    fontFamily = FontFamily.Monospace,
                                )
                            } else {
                                Text(
                                    text = "\u2836 No alarm scheduled \u00b7 Tap to set",
                                    color = c.colors.onSurfaceMuted,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }

                    // The calendar row uses the same tap and long-press routing as the alarm row.
                    ClockSubWidget.CALENDAR -> {
                        val calendarInteractionSource = remember { MutableInteractionSource() }
                        Row(
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .combinedClickable(
                                    interactionSource = calendarInteractionSource,
                                    indication = null,
                                    onClick = {
                                        onClockSubWidget(ClockSubWidget.CALENDAR)
                                    },
                                    onLongClick = {
                                        onClockSetup(ClockSubWidget.CALENDAR)
                                    }
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Permission is checked first. Without it, the permission prompt is
                            // shown even if a non-null calendarEventInfo was passed in.
                            if (!hasCalendarPermission) {
                                Text(
                                    text = "\u2836 Calendar: Permission required \u00b7 Tap to allow",
                                    color = c.colors.warning,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            } else if (calendarEventInfo != null) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(2.dp))
                                        .background(c.colors.secondary.copy(alpha = 0.18f))
                                        .border(0.5.dp, c.colors.secondary.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                                        .padding(horizontal = 3.dp, vertical = 0.5.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    Text(
                                        text = "CAL",
                                        color = c.colors.secondary,
                                        fontSize = if (compact) 8.5.sp else 7.5.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                    )
                                }
                                // The text comes from formatDisplay, which receives the Android
                                // context. It is ellipsized to a single line.
                                Text(
                                    text = calendarEventInfo.formatDisplay(context),
                                    color = c.colors.onSurface,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            } else {
                                // Shown when permission is granted but there is no event to
                                // display.
                                Text(
                                    text = "\u2836 No upcoming events \u00b7 Tap to add",
                                    color = c.colors.onSurfaceMuted,
                                    fontSize = if (compact) 10.sp else 9.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }

                    // Also reached when SURF was chosen with showSurfReport off, because of the
                    // earlier mapping to NONE.
                    ClockSubWidget.NONE -> {
                        // Leave empty, no extra row
                    }
                }
            }
        }

        // 5. Telemetry Chips (RAM, APPS, UPTIME)
        Spacer(Modifier.height(if (compact) 6.dp else 4.dp))
        // Each chip gets weight(1f), so the three chips share the width equally whatever their
        // text length. A value too long for its chip is ellipsized inside TelemetryChip.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // RAM and uptime strings arrive preformatted in SystemStats. Only the app count is
            // turned into text here, for example 142 becomes "142".
            TelemetryChip("RAM", systemStats.ramFormatted, c.colors.success, compact = compact, modifier = Modifier.weight(1f))
            TelemetryChip("Apps", installedAppCount.toString(), themeSecondary, compact = compact, modifier = Modifier.weight(1f))
            TelemetryChip("Up", systemStats.uptimeFormatted, c.colors.tertiary, compact = compact, modifier = Modifier.weight(1f))
        }
    }

}

/**
 * Draws one rounded chip with a muted "label: " prefix and a bold value in the given color. The
 * caller's modifier is applied first, so a weight or size from the parent constrains the chip
 * before clipping, background and border.
 */
@Composable
fun TelemetryChip(label: String, value: String, color: Color, compact: Boolean = false, modifier: Modifier = Modifier) {
    val c = VelvadorTheme.current
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(c.colors.surfaceVariant.copy(alpha = 0.6f))
            .border(0.5.dp, c.colors.border, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = if (compact) 5.dp else 3.5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is limited to one line with no ellipsis. The value is the part that ellipsizes
        // when the chip is too narrow.
        Text(
            text = "$label: ",
            color = c.colors.onSurfaceMuted,
            fontSize = if (compact) 10.5.sp else 9.5.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1
        )
        // The value uses the color passed in: success for RAM, secondary for Apps and tertiary for
        // Up, as chosen by the caller.
        Text(
            text = value,
            color = color,
            fontSize = if (compact) 10.5.sp else 9.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Maps a digit to a Triple of three row strings, top, middle and bottom, which the braille clock
 * stacks with newlines. Each string holds exactly three characters, so all glyphs have the same
 * width in the monospace font. Any value outside 0 to 9 returns the same character repeated in
 * every cell. The callers only pass single digits of the hour and minute.
 */
private fun getBrailleDigit(digit: Int): Triple<String, String, String> {
    return when (digit) {
        0 -> Triple("\u284f\u2809\u28b9", "\u2847\u2800\u28b8", "\u28c7\u28c0\u28f8")
        1 -> Triple("\u2800\u2814\u2847", "\u2800\u2800\u2847", "\u2800\u28c0\u28c7")
        2 -> Triple("\u2809\u2809\u28b9", "\u284f\u2809\u2809", "\u28c7\u28c0\u28c0")
        3 -> Triple("\u2809\u2809\u28b9", "\u2800\u2812\u28b8", "\u28c0\u28c0\u28f8")
        4 -> Triple("\u2847\u2800\u2847", "\u28c7\u28c0\u28f8", "\u2800\u2800\u2847")
        5 -> Triple("\u284f\u2809\u2809", "\u2800\u2812\u28b9", "\u28c0\u28c0\u28f8")
        6 -> Triple("\u284f\u2809\u2809", "\u2847\u2812\u28b9", "\u28c7\u28c0\u28f8")
        7 -> Triple("\u2809\u2809\u28b9", "\u2800\u2800\u28b8", "\u2800\u2800\u28b8")
        8 -> Triple("\u284f\u2809\u28b9", "\u2847\u2812\u28b8", "\u28c7\u28c0\u28f8")
        9 -> Triple("\u284f\u2809\u28b9", "\u2809\u2809\u28f8", "\u2800\u2800\u2847")
        else -> Triple("\u2800\u2800\u2800", "\u2800\u2800\u2800", "\u2800\u2800\u2800")
    }
}
