/*
 * Renders a stepper for the distance at which a gap warning fires, and saves each new value into
 * the profile through the shared updater.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

/**
 * For example, a gapWarnKm of 15 shows "15 km", and 0 shows the off text that the caller passes
 * in.
 */
@Composable
internal fun SettingsScreenGapWarnStepper(
    profile: Profile,
    off: String,
    app: App
) {
    // 0..60 km in steps of 5; 0 shows the "off" label
    Stepper(
        stringResource(R.string.gap_warn),
        if (profile.gapWarnKm == 0) off else "${profile.gapWarnKm} km",
        profile.gapWarnKm,
        0,
        60,
        5,
    ) { v -> settingsScreenUpdateProfile(app, profile) { x -> x.copy(gapWarnKm = v) } }
}
