/*
 * Renders the switch that sets whether a profile raises alerts while not recording, and saves each
 * change through the shared profile updater.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

@Composable
internal fun SettingsScreenAlertsToggle(
    profile: Profile,
    app: App
) {
    // The switch takes its state from the profile that is passed in, not from local state.
    ToggleRow(
        stringResource(R.string.alerts_not_recording),
        profile.alertsWhenNotRecording
    ) { x -> settingsScreenUpdateProfile(app, profile) { p -> p.copy(alertsWhenNotRecording = x) } }
}
