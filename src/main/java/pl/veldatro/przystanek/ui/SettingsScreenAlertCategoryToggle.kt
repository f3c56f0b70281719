/*
 * Builds the switch callback for one category's alert setting, passing the switch value to the
 * shared profile updater as a profile transform.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.Profile

internal fun SettingsScreenAlertCategoryToggle(
    category: Category,
    app: App,
    profile: Profile
): (Boolean) -> Unit = {
    settingsScreenUpdateProfile(
        app,
        profile,
        SettingsScreenAlertCategoryUpdate(
            it,
            category
        )
    )
}
