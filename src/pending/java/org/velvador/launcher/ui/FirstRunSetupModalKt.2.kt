@file:JvmName("FirstRunSetupModalKt")

package org.velvador.launcher.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.velvador.launcher.model.ClockSubWidget
import org.velvador.launcher.model.WeatherInfo
import org.velvador.launcher.theme.VelvadorTheme

@Composable
fun WidgetAndWeatherStep(weatherCity: String, onWeatherCityChange: (String) -> Unit, useFahrenheit: Boolean, onUseFahrenheitChange: (Boolean) -> Unit, showWeather: Boolean, onShowWeatherChange: (Boolean) -> Unit, clockSubWidget: ClockSubWidget, onClockSubWidgetChange: (ClockSubWidget) -> Unit, surfSpotOverride: String, onSurfSpotOverrideChange: (String) -> Unit, selectedNewsFeedUrl: String, selectedNewsFeedName: String, onSelectNewsFeed: (String, String) -> Unit, weatherInfo: WeatherInfo, calendarPermissionGranted: Boolean, onRequestCalendarPermission: () -> Unit, onFieldFocusChange: (Boolean) -> Unit = {}) {
    val theme = VelvadorTheme.current
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { WidgetAndWeatherStepItem1(theme) }
        item { WidgetAndWeatherStepItem2(weatherCity, theme, onWeatherCityChange, weatherInfo) }
        // A blank or whitespace-only city leaves this item out of the list.
        if (!weatherCity.isBlank()) {
            item { WidgetAndWeatherStepItem3(weatherCity, onWeatherCityChange, onFieldFocusChange) }
        }
        item { WidgetAndWeatherStepItem4(theme, weatherInfo, weatherCity, useFahrenheit) }
        item { WidgetAndWeatherStepItem5(theme, onShowWeatherChange, showWeather, useFahrenheit, onUseFahrenheitChange) }
        item { WidgetAndWeatherStepItem6(theme) }
        item { WidgetAndWeatherStepItem7(theme) }
        // One row per enum constant, in declaration order, whatever is currently selected.
        val widgets = ClockSubWidget.values()
        items(widgets) { widget -> WidgetAndWeatherStepWidgetItem(widget, clockSubWidget, theme, onClockSubWidgetChange) }
        // Extra settings only for the selected clock sub-widget
        when (clockSubWidget) {
            // NONE adds no extra settings item.
            ClockSubWidget.NONE -> {}
            ClockSubWidget.SURF -> {
                item { WidgetAndWeatherStepItem9(surfSpotOverride, onSurfSpotOverrideChange, onFieldFocusChange) }
            }
            ClockSubWidget.NEWS -> {
                item { WidgetAndWeatherStepItem10(theme, selectedNewsFeedName, selectedNewsFeedUrl, onSelectNewsFeed) }
            }
            ClockSubWidget.CALENDAR -> {
                item { WidgetAndWeatherStepItem11(calendarPermissionGranted, theme, onRequestCalendarPermission) }
            }
            ClockSubWidget.ALARM -> {
                item { WidgetAndWeatherStepItem12(theme) }
            }
        }
    }
}

@Composable
fun AboutStep(aboutLoading: Boolean, onFieldFocusChange: (Boolean) -> Unit = {}) {
    val theme = VelvadorTheme.current
    val context = LocalContext.current
    // Keyed on context so the package lookup runs once per context, not on every recomposition.
    val version = remember(context) {
        try {
            // PackageInfoFlags overload exists only from API 33; older releases take the plain int
            // flags.
            if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0L))
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        } catch (e: Exception) {
            // Any lookup failure becomes null, which falls back to the built-in version values
            // below.
            null
        }
    }
    // Built-in values are shown when the package info can't be read
    val versionName = version?.versionName ?: "1.5.6"
    // longVersionCode exists only from API 28; earlier releases widen the int versionCode to Long.
    val versionCode = version?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong() } ?: 180L
    // Held with remember, so draft text and send status last across recompositions but reset when
    // this step leaves composition.
    val bugSubjectDelegate = remember { mutableStateOf("") }
    val bugDetailsDelegate = remember { mutableStateOf("") }
    // Null means no send status to show yet.
    val sendStatusDelegate = remember { mutableStateOf<String?>(null) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { AboutStepItem1(theme, versionName, versionCode, context) }
        item { AboutStepItem2(theme, context) }
        item { AboutStepItem3(theme, onFieldFocusChange, bugSubjectDelegate, bugDetailsDelegate, context, versionName, versionCode, aboutLoading, sendStatusDelegate) }
    }
}
