/*
 * Produces a profile transform that turns one category's alert setting on or off.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.Profile

/**
 * The copy keeps every other field of the profile, and only alertCategories changes.
 */
internal fun SettingsScreenAlertCategoryUpdate(
    on: Boolean,
    category: Category
): (Profile) -> Profile = {
    it.copy(
        alertCategories = if (on) it.alertCategories + category.id else it.alertCategories - category.id,
    )
}
