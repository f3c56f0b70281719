/*
 * Renders the settings tab as one lazy list over the current AppSettings: profile tabs, the edited
 * profile's alert settings and categories, then language, theme and app-wide options. A local
 * editId picks which profile is edited. Every profile change passes through
 * settingsScreenUpdateProfile, which rewrites the stored profile list inside app.settings.update.
 * The small getters and setters below read and write the MutableState holders that the screen
 * passes down to its items.
 */
package pl.veldatro.przystanek.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.AppSettings
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.FieldTheme
import pl.veldatro.przystanek.core.Profile
import pl.veldatro.przystanek.engine.Texts

@Composable
fun SettingsScreen(app: App, onLanguageChanged: () -> Unit) {
    val t = LocalTokens.current
    // Kept as a State alongside the delegate so items such as the server URL field can read the
    // latest settings themselves.
    val settingsDelegate = app.settings.state.collectAsState()
    val settings by settingsDelegate
    val ctx = LocalContext.current

    // With no active Karoo profile, the built-in "default" profile is the one shown. editId is
    // seeded only once, so a later change of the active profile does not move the selected tab.
    val activeId = settings.activeKarooProfileId ?: "default"
    val editIdDelegate = remember { mutableStateOf(activeId) }
    var editId by editIdDelegate
    // An editId missing from the list falls back to defaultProfile, so there is always a profile
    // to show.
    val editing = settings.profiles.firstOrNull { it.id == editId } ?: settings.defaultProfile

    // If the edited profile is not stored yet, as with the default fallback, the first change
    // appends a mutated copy. Every later change then replaces that profile by id.
    fun updateProfile(f: (Profile) -> Profile) = settingsScreenUpdateProfile(app, editing, f)

    // Keyed on editId, so the preset result is cleared when another profile is picked.
    val presetDoneDelegate = remember(editId) { mutableStateOf<String?>(null) }
    // Resolved once here and passed to the rows that show zero as off.
    val offWord = stringResource(R.string.off)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 40.dp),
    ) {
        item(content = SettingsScreenParts.header)
        item(content = SettingsScreenParts.profilesHeader)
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
            ProfileItem(p, ctx, editing, settings, editIdDelegate)
        }

        // Receives the presetDone holder, which resets whenever editId changes, along with the
        // edited profile.
        item { SettingsScreenPresets(app, editing, presetDoneDelegate, t)(this) }
        item(content = SettingsScreenParts.alertsHeader)
        // These builders return item content that is then called with this scope. The break-km,
        // gap and toggle items below are composables called directly.
        item { SettingsScreenAlertDistanceStepper(editing, app)(this) }
        item { SettingsScreenCorridorStepper(editing, app)(this) }
        item { SettingsScreenMaxAlertsStepper(editing, app)(this) }
        item { SettingsScreenMinScoreStepper(editing, app)(this) }
        // Receives offWord so a zero distance reads as off, matching the minutes row.
        item { SettingsScreenBreakKmStepper(editing, offWord, app) }
        // Range 0–240 in steps of 15. Zero shows the off word; 45 shows "45 min".
        item {
            // Pressing − from 15 gives 0, which is shown as the off word. The new value goes
            // through updateProfile, so it lands on the profile being edited.
            Stepper(
                stringResource(R.string.break_min),
                if (editing.breakEveryMin == 0) offWord else "${editing.breakEveryMin} min",
                editing.breakEveryMin, 0, 240, 15,
            ) { v -> updateProfile { it.copy(breakEveryMin = v) } }
        }
        item { SettingsScreenGapWarnStepper(editing, offWord, app) }
        item { SettingsScreenSkipClosedToggle(editing, app) }
        item { SettingsScreenBeepToggle(editing, app) }
        item { SettingsScreenAlertsToggle(editing, app) }
        item(content = SettingsScreenParts.categoriesHeader)
        item(content = SettingsScreenParts.categoryColumns)

        // Adds one row per category in enum order. The c-, p-, l- and t- key prefixes keep keys
        // distinct across groups, since a lazy list rejects duplicate keys.
        items(Category.entries, key = { "c-${it.id}" }) { c ->
            CategoryItem(c, t, ctx, editing, app)
        }

        // The delete row is hidden for the default profile and for the active Karoo profile.
        if (editing.id != "default" && editing.id != settings.activeKarooProfileId) {
            // Receives the editId holder along with the edited profile.
            item { SettingsScreenDeleteProfileButton(app, editing, editIdDelegate) }
        }
        item { SettingsScreenSubmissionsItem(app) }
        // Language.
        item(content = SettingsScreenParts.generalHeader)
        item(content = SettingsScreenParts.languageLabel)

        // The first option has a null name, which LanguageItem shows as the localised Auto word.
        val langOpts = listOf(
            "" to null, "pl" to "Polski", "en" to "English", "de" to "Deutsch",
            "fr" to "Français", "es" to "Español",
        )
        // A row is selected when settings.language equals its tag.
        items(langOpts, key = { "l-${it.first}" }) { (tag, name) ->
            LanguageItem(tag to name, settings, app, onLanguageChanged)
        }

        // Theme.
        item(content = SettingsScreenParts.themeLabel)

        val themeOpts = listOf(
            FieldTheme.AUTO to R.string.theme_auto,
            FieldTheme.LIGHT to R.string.theme_light,
            FieldTheme.DARK to R.string.theme_dark,
        )
        // Keys use the enum name, so they stay unique among the theme rows.
        items(themeOpts, key = { "t-${it.first.name}" }) { (tk, nameRes) ->
            ThemeItem(tk to nameRes, settings, app)
        }

        // These items take the settings State rather than a snapshot.
        item { SettingsScreenAutoRouteToggle(settingsDelegate, app) }
        item { SettingsScreenLauncherBackgroundToggle(settingsDelegate, app)(this) }
        item { SettingsScreenServerUrlField(t, settingsDelegate, app)(this) }
        item(content = SettingsScreenParts.version)
        item(content = SettingsScreenParts.licenses)
        item(content = SettingsScreenParts.fieldPreview)
    }
}

/** Applies [f] to [editing] in the stored profiles, adding it when it is not stored yet. */
internal fun settingsScreenUpdateProfile(app: App, editing: Profile, f: (Profile) -> Profile) {
    // The id check runs on s, the settings at the moment of the write, not on the screen's copy.
    app.settings.update { s ->
        if (s.profiles.any { it.id == editing.id }) {
            // f is applied to the stored profile it, so edits build on stored values rather than
            // on editing.
            s.copy(profiles = s.profiles.map { if (it.id == editing.id) f(it) else it })
        } else {
            // editing was the default fallback (not in the list) — add it mutated
            s.copy(profiles = s.profiles + f(editing))
        }
    }
}

/**
 * Reads the State's current value when called, not its value when the State was passed in.
 */
internal fun settingsScreenSettings(settingsDelegate: State<AppSettings>): AppSettings = settingsDelegate.value

internal fun settingsScreenSelectProfile(editIdDelegate: MutableState<String>, id: String) {
    // A new editId recomposes SettingsScreen with another profile and, through remember(editId), a
    // cleared preset result.
    editIdDelegate.value = id
}

internal fun settingsScreenPresetDone(presetDoneDelegate: MutableState<String?>): String? = presetDoneDelegate.value

internal fun settingsScreenSetPresetDone(presetDoneDelegate: MutableState<String?>, name: String?) {
    presetDoneDelegate.value = name
}

/** One profile tab; the default profile by its word, the active one marked. A tap edits it. */
@Composable
internal fun ProfileItem(
    profile: Profile,
    ctx: Context,
    editing: Profile,
    settings: AppSettings,
    editIdDelegate: MutableState<String>,
) {
    // The default profile shows the localised default word; any other profile with a blank name
    // shows its id.
    val name = if (profile.id == Profile.DEFAULT_ID) ctx.getString(R.string.profile_default_name) else profile.name.ifBlank { profile.id }
    // With no active Karoo profile, the default one is marked active, matching activeId in
    // SettingsScreen.
    val active = profile.id == (settings.activeKarooProfileId ?: Profile.DEFAULT_ID)
    // The third argument, primary, is true only for the edited profile, so its tab is filled and
    // the others are outlined. The active profile gets the active-now suffix after a dot.
    PillButton(
        if (active) name + " · " + ctx.getString(R.string.active_now) else name,
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        profile.id == editing.id,
        onClick = SettingsScreenProfileClick(profile, editIdDelegate),
    )
}

/** Break every km for one profile; 0 shows the off word. */
@Composable
internal fun SettingsScreenBreakKmStepper(profile: Profile, off: String, app: App) {
    // Range is 0–200 in steps of 10, so 30 reads "30 km" and 0 shows the off word. Pressing + at
    // 200 or − at 0 does nothing, because those buttons are disabled.
    Stepper(
        stringResource(R.string.break_km),
        if (profile.breakEveryKm == 0) off else "${profile.breakEveryKm} km",
        profile.breakEveryKm, 0, 200, 10,
    ) { v -> settingsScreenUpdateProfile(app, profile) { it.copy(breakEveryKm = v) } }
}

/** A category with its map and alert switches, under the columns of the header row. */
@Composable
internal fun CategoryItem(c: Category, t: Tokens, ctx: Context, editing: Profile, app: App) {
    // One colour set shared by both checkboxes in the row.
    val colors = CheckboxDefaults.colors(checkedColor = t.accent, uncheckedColor = t.textMuted, checkmarkColor = t.onAccent)
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Never uses the partner tile here; 32 dp gives a 19.2 dp icon.
        CategoryTile(c, false, 32.dp)
        Text(Texts.categoryName(ctx, c), Modifier.weight(1f).padding(start = 10.dp), color = t.text, style = Type.body)
        // Each 52 dp box sits under its column: the map column first, the alert column second.
        Box(Modifier.width(52.dp), contentAlignment = Alignment.Center) {
            // The checked state compares the category's string id with the profile's set, not the
            // enum itself.
            Checkbox(c.id in editing.mapCategories, SettingsScreenMapCategoryToggle(c, app, editing), colors = colors)
        }
        Box(Modifier.width(52.dp), contentAlignment = Alignment.Center) {
            Checkbox(c.id in editing.alertCategories, SettingsScreenAlertCategoryToggle(c, app, editing), colors = colors)
        }
    }
}

/** A language choice; a null name is Auto (the system language). */
@Composable
internal fun LanguageItem(option: Pair<String, String?>, settings: AppSettings, app: App, onLanguageChanged: () -> Unit) {
    // rememberUpdatedState hands the click handler a State that always holds the latest settings.
    ChoiceRow(
        option.second ?: stringResource(R.string.lang_auto),
        settings.language == option.first,
        SettingsScreenLanguageClick(option.first, app, onLanguageChanged, rememberUpdatedState(settings)),
    )
}

@Composable
internal fun ThemeItem(option: Pair<FieldTheme, Int>, settings: AppSettings, app: App) {
    // Selected when the stored field theme equals this option.
    ChoiceRow(stringResource(option.second), settings.fieldTheme == option.first, SettingsScreenThemeClick(app, option.first))
}

@Composable
private fun ChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    val t = LocalTokens.current
    // The whole row is the selectable target with the radio role. The RadioButton gets a null
    // handler, so it adds no second tap target.
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, null, colors = RadioButtonDefaults.colors(selectedColor = t.accent, unselectedColor = t.textMuted))
        Text(text, color = t.text, style = Type.body)
    }
}
