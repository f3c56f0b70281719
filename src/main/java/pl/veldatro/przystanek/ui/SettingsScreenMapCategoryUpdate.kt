/*
 * Produces a profile transform that adds the category id to mapCategories when on and removes it
 * when off.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.Profile

internal fun SettingsScreenMapCategoryUpdate(
    on: Boolean,
    category: Category
): (Profile) -> Profile = {
    it.copy(
        mapCategories = if (on) it.mapCategories + category.id else it.mapCategories - category.id,
    )
}
