/*
 * Shows the submissions list for the given app inside the settings screen.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.runtime.Composable
import pl.veldatro.przystanek.App

@Composable
internal fun SettingsScreenSubmissionsItem(
    app: App
) {
    SubmissionsList(app)
}
