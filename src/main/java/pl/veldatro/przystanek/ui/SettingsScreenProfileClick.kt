package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import pl.veldatro.przystanek.core.Profile

// Marks the given profile as the one being edited.
@Suppress("FunctionName", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER")
internal class SettingsScreenItem3(
    private val profile: Profile,
    private val editIdDelegate: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Uses the id captured when this item was built, not a later lookup by position.
        settingsScreenLambda3(editIdDelegate, profile.id)
    }
}
