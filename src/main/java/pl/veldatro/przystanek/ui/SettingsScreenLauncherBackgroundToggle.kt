/*
 * Renders the launcher-background switch, which belongs to the app-wide settings rather than to a
 * profile. The checked state is read from the passed settings state through
 * settingsScreenSettings. A toggle is written through app.settings.update as a copy with only
 * launcherBackground changed, so reads and writes go through different objects.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.AppSettings

/**
 * Toggle row for the launcher background setting, bound to the shared app settings.
 */
internal class SettingsScreenLauncherBackgroundToggle(
    private val settingsDelegate: State<AppSettings>,
    private val app: App,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ToggleRow(
            stringResource(R.string.settings_launcher_bg),
            settingsScreenSettings(settingsDelegate).launcherBackground,
            onToggle = { v ->
                app.settings.update { it.copy(launcherBackground = v) }
            },
        )
    }
}
