/*
 * Builds the click handler for a language choice. Clicking the language that is already selected
 * does nothing.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.runtime.State
import java.util.Locale
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.Lang
import pl.veldatro.przystanek.core.AppSettings
import pl.veldatro.przystanek.engine.Texts

internal fun SettingsScreenLanguageClick(
    code: String,
    app: App,
    onLanguageChanged: () -> Unit,
    settings: State<AppSettings>
): () -> Unit = {
    if (settings.value.language != code) {
        // The settings are saved first, then Texts.locale is set to the resolved language, and
        // only after that is the caller told to refresh.
        app.settings.update(SettingsScreenLanguageUpdate(code))
        Texts.locale = Locale(Lang.resolve(code))
        onLanguageChanged()
    }
}
