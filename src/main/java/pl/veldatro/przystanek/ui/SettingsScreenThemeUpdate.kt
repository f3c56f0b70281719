/*
 * Returns a settings transform that copies the settings with the given field theme.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.core.AppSettings
import pl.veldatro.przystanek.core.FieldTheme

internal fun SettingsScreenThemeUpdate(
    theme: FieldTheme
): (AppSettings) -> AppSettings = { x: AppSettings -> x.copy(fieldTheme = theme) }
