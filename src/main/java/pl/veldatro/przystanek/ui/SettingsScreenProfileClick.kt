/*
 * Works as a click handler in the form of a plain Function0. It holds one profile and the shared
 * edit-id state, and invoking it passes that profile's id to settingsScreenSelectProfile together
 * with the state.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.runtime.MutableState
import pl.veldatro.przystanek.core.Profile

// Marks the given profile as the one being edited.
internal class SettingsScreenProfileClick(
    private val profile: Profile,
    private val editIdDelegate: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Uses the id captured when this item was built, not a later lookup by position.
        settingsScreenSelectProfile(editIdDelegate, profile.id)
    }
}
