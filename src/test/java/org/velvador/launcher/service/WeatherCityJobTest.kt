package org.velvador.launcher.service

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.velvador.launcher.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class WeatherCityJobTest {
    // A city typed with `:weather <city>` is geocoded, then its current weather and 7-day forecast are read
    // (open-meteo geocoding and forecast, answered by stubs/ from stubs/data/cities.txt).
    @Test
    fun cityOverrideFetchesThatCitysForecast() = runBlocking {
        StubServer.start()
        val info = WeatherService(RuntimeEnvironment.getApplication()).fetchWeather(cityOverride = "gold coast")
        assertNull(info.error)
        assertEquals("Gold Coast", info.locationName)
        assertEquals("Australia/Brisbane", info.timezone)
        assertEquals(78.98, info.temperatureF, 0.01)
        assertEquals(listOf(28.0, 29.0, 28.0, 27.0, 25.0, 24.0, 27.0), info.dailyForecasts.map { it.tempMaxC })
        assertEquals(80, info.dailyForecasts[4].weatherCode)
    }
}
