/*
 * Renders one profile's minimum-score threshold as a stepper. Changes reach
 * settingsScreenUpdateProfile as a copy that replaces only minScore.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

internal class SettingsScreenMinScoreStepper(
    private val profile: Profile,
    private val app: App,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The value text is a plain Int.toString with no locale formatting, so the digits look the
     * same in every app language, while the label is localized.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Shown as a plain number. Like the other steppers, the literals go by position, so the
        // order 0, 90, 10 must be kept.
        Stepper(
            stringResource(R.string.lbl_min_score),
            profile.minScore.toString(),
            profile.minScore,
            0,
            90,
            10,
            onChange = { v -> settingsScreenUpdateProfile(app, profile) { it.copy(minScore = v) } },
        )
    }
}
