/*
 * Renders the corridor-width row as a stepper for one profile. A change goes to
 * settingsScreenUpdateProfile with a copy that replaces only corridorM.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

internal class SettingsScreenCorridorStepper(
    private val profile: Profile,
    private val app: App,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The label is resolved from resources during composition, so it follows the current locale.
     * The metre suffix is a literal and does not change with the language.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Corridor width shown in metres, like the alert distance. The literals are positional, so
        // keep their order when editing.
        Stepper(
            stringResource(R.string.lbl_corridor),
            "${profile.corridorM} m",
            profile.corridorM,
            100,
            2000,
            100,
            onChange = { v -> settingsScreenUpdateProfile(app, profile) { it.copy(corridorM = v) } },
        )
    }
}
