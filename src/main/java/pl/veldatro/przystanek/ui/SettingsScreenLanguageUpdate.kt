/*
 * Returns a settings transform that copies the settings with the chosen language code.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.core.AppSettings

internal fun SettingsScreenLanguageUpdate(
    code: String
): (AppSettings) -> AppSettings = { x: AppSettings -> x.copy(language = code) }
