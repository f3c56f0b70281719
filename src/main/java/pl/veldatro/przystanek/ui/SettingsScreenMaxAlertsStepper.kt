/*
 * Renders one profile's hourly alert limit as a stepper. Changes reach settingsScreenUpdateProfile
 * as a copy that replaces only maxAlertsPerHour.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

internal class SettingsScreenMaxAlertsStepper(
    private val profile: Profile,
    private val app: App,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * profile.maxAlertsPerHour is read twice, once for the display text and once for the stepper
     * value. Both reads come from the same captured profile, so within one composition they always
     * agree.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Shown as a bare count with no unit. The literals are matched by position, so swapping
        // two of them changes Stepper's behaviour.
        Stepper(
            stringResource(R.string.lbl_max_alerts),
            profile.maxAlertsPerHour.toString(),
            profile.maxAlertsPerHour,
            1,
            15,
            1,
            onChange = { v -> settingsScreenUpdateProfile(app, profile) { it.copy(maxAlertsPerHour = v) } },
        )
    }
}
