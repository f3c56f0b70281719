/*
 * Builds a click handler that saves the chosen field theme into the app settings.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.core.FieldTheme

internal fun SettingsScreenThemeClick(
    app: App,
    theme: FieldTheme
): () -> Unit = { app.settings.update(SettingsScreenThemeUpdate(theme)) }
