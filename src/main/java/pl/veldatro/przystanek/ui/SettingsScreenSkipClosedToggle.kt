/*
 * Renders the skip-closed switch for a profile. Each change is saved by copying the profile with
 * the new skipClosed value through the shared updater.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

@Composable
internal fun SettingsScreenSkipClosedToggle(
    profile: Profile,
    app: App
) {
    ToggleRow(
        stringResource(R.string.skip_closed),
        profile.skipClosed
    ) { x -> settingsScreenUpdateProfile(app, profile) { p -> p.copy(skipClosed = x) } }
}
