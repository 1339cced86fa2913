/*
 * Checks that SettingsRepository keeps UserSettings across instances. Each test builds new
 * repositories on the same Robolectric application, so what one saves another must load. The
 * application state starts fresh for every test, which is why the first load sees defaults.
 */
package org.velvador.launcher.model

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savedSettingsLoadBackInANewRepository() {
        // Several fields are changed, including the last ClockStyle and a shortcut map. A round
        // trip that drops any of them then fails the equality check below.
        val saved = SettingsRepository(context).loadSettings().copy(
            isFirstRunDone = true, weatherCity = "Sydney", useFahrenheit = true,
            clockStyle = ClockStyle.values().last(), customAppShortcuts = mapOf("com.termux" to "T")
        )
        SettingsRepository(context).saveSettings(saved)
        // A third, separate repository does the load, so the values must come from storage and not
        // from the instance that saved them.
        assertEquals(saved, SettingsRepository(context).loadSettings())
    }

    @Test
    fun firstLoadGivesDefaultsAndDefaultMixedFeeds() {
        val loaded = SettingsRepository(context).loadSettings()
        assertFalse(loaded.isFirstRunDone)
        assertEquals(CuratedTechFeeds.defaultMixedFeedUrls, loaded.mixedFeedUrls)
    }

    @Test
    fun workspaceOneExclusionUnpinsAndRestoreOrResetRepins() {
        val repo = SettingsRepository(context)
        assertTrue(repo.togglePinnedPackage("com.a"))
        // Removing a workspace-1 app both unpins it and records it as excluded. Resetting that
        // workspace's exclusions pins it again and clears the exclusion.
        repo.removeAppFromWorkspace(1, "com.a")
        assertFalse("com.a" in repo.loadSettings().pinnedPackages)
        assertTrue(repo.isAppExcludedFromWorkspace(1, "com.a"))
        repo.resetWorkspaceExcluded(1)
        assertTrue("com.a" in repo.loadSettings().pinnedPackages)
        assertFalse(repo.isAppExcludedFromWorkspace(1, "com.a"))
    }
}
