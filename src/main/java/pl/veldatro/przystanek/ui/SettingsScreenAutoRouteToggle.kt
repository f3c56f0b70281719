/*
 * Renders the app-wide switch for downloading routes automatically. Unlike the profile toggles, it
 * edits AppSettings directly through app.settings.update.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.AppSettings

@Composable
internal fun SettingsScreenAutoRouteToggle(
    settings: State<AppSettings>,
    app: App
) {
    // Reading settings.value inside the composable ties this row to that State, so the row redraws
    // when the setting changes.
    ToggleRow(
        stringResource(R.string.settings_auto_route),
        settings.value.autoDownloadRoute
    ) { v -> app.settings.update { x -> x.copy(autoDownloadRoute = v) } }
}
