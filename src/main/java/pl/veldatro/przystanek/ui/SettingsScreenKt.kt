package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.Profile

@Composable
fun SettingsScreen(app: App, onLanguageChanged: () -> Unit) {
    val t = LocalTokens.current
    val settings by app.settings.state.collectAsState()
    val ctx = LocalContext.current

    // With no active Karoo profile, the built-in "default" profile is the one shown. editId is
    // seeded only once, so a later change of the active profile does not move the selected tab.
    val activeId = settings.activeKarooProfileId ?: "default"
    var editId by remember { mutableStateOf(activeId) }
    // An editId missing from the list falls back to defaultProfile, so there is always a profile
    // to show.
    val editing = settings.profiles.firstOrNull { it.id == editId } ?: settings.defaultProfile

    // If the edited profile is not stored yet, as with the default fallback, the first change
    // appends a mutated copy. Every later change then replaces that profile by id.
    fun updateProfile(f: (Profile) -> Profile) {
        app.settings.update { s ->
            if (s.profiles.any { it.id == editing.id }) {
                s.copy(profiles = s.profiles.map { if (it.id == editing.id) f(it) else it })
            } else {
                // editing was the default fallback (not in the list) — add it mutated
                s.copy(profiles = s.profiles + f(editing))
            }
        }
    }

    // Keyed on editId, so the preset result is cleared when another profile is picked.
    var presetDone by remember(editId) { mutableStateOf<String?>(null) }
    // Resolved once here and passed to the rows that show zero as off.
    val offWord = stringResource(R.string.off)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 40.dp),
    ) {
        item {
            Text(
                stringResource(R.string.settings).uppercase(),
                color = LocalTokens.current.textDim,
                style = Type.mono(11.sp),
                letterSpacing = 2.sp,
            )
        }
        item {
            Text(stringResource(R.string.settings_title), color = LocalTokens.current.textStrong, style = Type.displayMedium)
        }
        item {
            Text(
                stringResource(R.string.profiles_hint),
                color = t.textBody,
                style = Type.body,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        // Profile tabs.
        items(settings.profiles, key = { "p-${it.id}" }) { p ->
            ProfileItem(p, ctx, editing, settings) { editId = it }
        }

        item { SettingsItem4(app, editing, presetDone, t) { presetDone = it } }
        item { SettingsStaticItem3() }
        item { SettingsItem5(editing, app) }
        item { SettingsItem6(editing, app) }
        item { SettingsItem7(editing, app) }
        item { SettingsItem8(editing, app) }
        item { SettingsItem9(editing, offWord, app) }
        // Range 0–240 in steps of 15. Zero shows the off word; 45 shows "45 min".
        item {
            Stepper(
                stringResource(R.string.break_min),
                if (editing.breakEveryMin == 0) offWord else "${editing.breakEveryMin} min",
                editing.breakEveryMin, 0, 240, 15,
            ) { v -> updateProfile { it.copy(breakEveryMin = v) } }
        }
        item { SettingsItem11(editing, offWord, app) }
        item { SettingsItem12(editing, app) }
        item { SettingsItem13(editing, app) }
        item { SettingsItem14(editing, app) }
        item { SettingsStaticItem4() }
        item { SettingsStaticItem5() }

        items(Category.entries, key = { "c-${it.id}" }) { c ->
            CategoryItem(c, t, ctx, editing, app)
        }

        // The delete row is hidden for the default profile and for the active Karoo profile.
        if (editing.id != "default" && editing.id != settings.activeKarooProfileId) {
            item { SettingsItem20(app, editing) { editId = it } }
        }
        item { SettingsItem21(app) }
        // Language.
        item { SettingsStaticItem6() }
        item { SettingsStaticItem7() }

        val langOpts = listOf(
            "" to null, "pl" to "Polski", "en" to "English", "de" to "Deutsch",
            "fr" to "Français", "es" to "Español",
        )
        items(langOpts, key = { "l-${it.first}" }) { (tag, name) ->
            LanguageItem(tag to name, settings, app, onLanguageChanged)
        }

        // Theme.
        item { SettingsStaticItem8() }

        val themeOpts = listOf(
            pl.veldatro.przystanek.core.FieldTheme.AUTO to R.string.theme_auto,
            pl.veldatro.przystanek.core.FieldTheme.LIGHT to R.string.theme_light,
            pl.veldatro.przystanek.core.FieldTheme.DARK to R.string.theme_dark,
        )
        items(themeOpts, key = { "t-${it.first.name}" }) { (tk, nameRes) ->
            ThemeItem(tk to nameRes, settings, app)
        }

        item { SettingsItem23(settings, app) }
        item { SettingsItem24(settings, app) }
        item { SettingsItem25(t, settings, app) }
        item { SettingsFooterOne() }
        item { SettingsFooterTwo() }
    }
}
