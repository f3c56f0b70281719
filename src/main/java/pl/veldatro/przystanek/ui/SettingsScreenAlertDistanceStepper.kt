/*
 * Renders the alert-distance row of the settings list as a stepper bound to one profile. Each
 * change goes to settingsScreenUpdateProfile with a transform that copies the profile and replaces
 * only alertDistanceM, so every other field passes through unchanged.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

/**
 * The class implements the list-item function type, so an instance can be handed directly to a
 * lazy list item.
 */
internal class SettingsScreenAlertDistanceStepper(
    private val profile: Profile,
    private val app: App,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The " m" suffix shows this value in metres. The three literals after the current value
        // go to Stepper by position, so reordering them silently changes their meaning.
        Stepper(
            stringResource(R.string.lbl_alert_distance),
            "${profile.alertDistanceM} m",
            profile.alertDistanceM,
            200,
            1500,
            100,
            onChange = { v -> settingsScreenUpdateProfile(app, profile) { it.copy(alertDistanceM = v) } },
        )
    }
}
