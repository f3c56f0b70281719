/*
 * Renders the beep switch for a profile and saves each change through the shared profile updater
 * as a copy with the new beep value.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

@Composable
internal fun SettingsScreenBeepToggle(
    profile: Profile,
    app: App
) {
    ToggleRow(stringResource(R.string.beep), profile.beep) { x -> settingsScreenUpdateProfile(app, profile) { p -> p.copy(beep = x) } }
}
