/*
 * Renders a single-line outlined text field for the server URL in the app settings. The displayed
 * value is always read from the settings state through settingsScreenSettings, so the field holds
 * no text of its own. Each keystroke is written back by copying the settings through
 * app.settings.update, and the field then shows whatever the state provides. Text style and the
 * focused and unfocused border and label colours all come from the passed Tokens.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.text.trim
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.core.AppSettings

internal class SettingsScreenServerUrlField(
    private val t: Tokens,
    private val settingsDelegate: State<AppSettings>,
    private val app: App,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * trim removes only leading and trailing whitespace: typing " a b " stores "a b", so interior
     * spaces survive. The placeholder is a fixed literal and reads the same in every app language.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Every edit is trimmed before it is stored, so leading or trailing spaces can never be
        // saved and a typed trailing space disappears at once.
        OutlinedTextField(
            value = settingsScreenSettings(settingsDelegate).serverUrl,
            onValueChange = { v ->
                app.settings.update { it.copy(serverUrl = v.trim()) }
            },
            label = SettingsScreenParts.serverUrlLabel,
            placeholder = { Text(text = "http://192.168.1.10:8000") },
            singleLine = true,
            textStyle = Type.meta.copy(color = t.text),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = t.accent,
                    unfocusedBorderColor = t.line,
                    focusedLabelColor = t.accentText,
                    unfocusedLabelColor = t.textMuted,
                ),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
    }
}
