/*
 * Renders the presets section: a header, one full-width button per preset, and a confirmation line
 * after the buttons. Tapping a button first rewrites the profile through
 * settingsScreenUpdateProfile using withPreset. It then stores that button's label in the shared
 * presetDone state. settingsScreenPresetDone reads that state back to decide whether the
 * confirmation appears and which name it shows; a null value hides the line.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Profile

/**
 * presetDoneDelegate is passed in rather than created here, so the last applied name outlives this
 * row object. It stays until something else resets it.
 */
internal class SettingsScreenPresets(
    private val app: App,
    private val profile: Profile,
    private val presetDoneDelegate: MutableState<String?>,
    private val t: Tokens,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader(stringResource(R.string.presets))
        // The confirmation sits in the same Column as the buttons, so it appears below them.
        // Applying another preset replaces its name, because only one value is stored.
        Column {
            // List order sets button order; each pair ties a preset to its label resource.
            listOf(
                Profile.Preset.TRIP to R.string.preset_trip,
                Profile.Preset.TRAINING to R.string.preset_training,
                Profile.Preset.GRAVEL to R.string.preset_gravel,
            ).forEach { (preset, labelRes) ->
                val label = stringResource(labelRes)
                // The label is resolved once during composition and reused in onClick, so the
                // confirmation shows the same localized text as the button. The unnamed false must
                // stay in this slot because it is matched by position.
                PillButton(
                    label = label,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    false,
                    onClick = {
                        settingsScreenUpdateProfile(app, profile) { it.withPreset(preset) }
                        settingsScreenSetPresetDone(presetDoneDelegate, label)
                    },
                )
            }
            // Confirmation for the most recently applied preset.
            settingsScreenPresetDone(presetDoneDelegate)?.let { name ->
                MetaText(
                    text = stringResource(R.string.preset_applied, name),
                    color = t.accentText,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
