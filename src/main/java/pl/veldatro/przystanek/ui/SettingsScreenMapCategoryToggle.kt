/*
 * Builds the switch callback for one category's map setting, passing a map-category transform to
 * the shared profile updater.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.Profile

internal fun SettingsScreenMapCategoryToggle(
    category: Category,
    app: App,
    profile: Profile
): (Boolean) -> Unit = {
    settingsScreenUpdateProfile(
        app,
        profile,
        SettingsScreenMapCategoryUpdate(
            it,
            category
        )
    )
}
