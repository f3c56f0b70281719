/*
 * Boots the Application under Robolectric and checks two things in order. First, the manifest's
 * App is the same object as App.instance and has all its components built. Second, localized()
 * returns strings in whatever language the settings currently hold. Each language switch is an
 * update followed by one lookup, so every assertion depends on the preceding update being visible
 * to localized().
 */
package pl.veldatro.przystanek

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startsFromTheManifestAndSpeaksTheChosenLanguage() {
        // The cast fails if the manifest names a different Application class.
        val app = RuntimeEnvironment.getApplication() as App
        assertSame(app, App.instance)
        // A lateinit part that onCreate did not build throws here.
        listOf(app.settings, app.store, app.downloader, app.engine, app.photos).forEach { assertNotNull(it) }

        app.settings.update { it.copy(language = "de") }
        assertEquals("Einstellungen", app.localized().getString(R.string.tab_settings))
        app.settings.update { it.copy(language = "pl") }
        assertEquals("Ustawienia", app.localized().getString(R.string.tab_settings))
        // An unsupported setting follows the system language (English under Robolectric).
        app.settings.update { it.copy(language = "xx") }
        assertEquals("Settings", app.localized().getString(R.string.tab_settings))
    }
}
