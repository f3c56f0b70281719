/*
 * Renders a full-width delete button that removes the current profile from the saved settings and
 * then sets the edited-profile id to "default".
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

@Composable
internal fun SettingsScreenDeleteProfileButton(
    app: App,
    profile: Profile,
    editIdDelegate: MutableState<String>
) {
    // Deletion filters by id, so every profile that has this id is dropped. After the update, the
    // edit target moves to "default" instead of the deleted id.
    PillButton(
        stringResource(R.string.delete_profile),
        Modifier.fillMaxWidth().padding(top = 12.dp),
        false,
        R.drawable.lc_trash_2,
        onClick = {
            app.settings.update { x -> x.copy(profiles = x.profiles.filter { p -> p.id != profile.id }) }
            editIdDelegate.value = "default"
        },
    )
}
