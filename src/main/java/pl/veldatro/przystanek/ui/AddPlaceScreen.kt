/*
 * Compose screens for reporting a new place at the device's current GPS position and for listing
 * places already reported. AddPlaceScreen keeps the chosen category id, an optional name and a
 * saved flag in local state, and reads the position from app.engine.state. Saving writes a
 * submission through app.store on the IO dispatcher, then shows a confirmation and asks the app to
 * sync later. SubmissionsList reads the stored submissions and maps each stored category id back
 * through DR_CATEGORIES to get its icon and label, so both screens depend on that one table.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.data.Submission

/** Place type ids offered when adding a place → label resource + category used for the icon. */
private val DR_CATEGORIES = listOf(
    Triple("coffee",         R.string.dr_cat_coffee,         Category.COFFEE),
    Triple("service",        R.string.dr_cat_service,        Category.BIKESHOP),
    Triple("repair",         R.string.dr_cat_repair,         Category.REPAIR),
    Triple("water",          R.string.dr_cat_water,          Category.WATER),
    Triple("sleep",          R.string.dr_cat_sleep,          Category.LODGING),
    Triple("service_coffee", R.string.dr_cat_service_coffee, Category.COFFEE),
)

@Composable
fun AddPlaceScreen(app: App, onClose: () -> Unit) {
    val t = LocalTokens.current
    val ui by app.engine.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Null means no tile is chosen yet, which keeps the save button disabled.
    var cat by remember { mutableStateOf<String?>(null) }     // one of the DR_CATEGORIES ids
    var name by remember { mutableStateOf("") }
    // Once true, the form is replaced by a confirmation for the rest of this screen's life.
    var saved by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PillButton(stringResource(R.string.back), Modifier, false, R.drawable.lc_x, onClick = onClose)
        Spacer(Modifier.height(16.dp))
        Eyebrow(stringResource(R.string.add_eyebrow)); Spacer(Modifier.height(10.dp))
        Display(stringResource(R.string.add_title_a), stringResource(R.string.add_title_b))
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.add_hint), color = t.textBody, style = Type.body)
        Spacer(Modifier.height(16.dp))

        if (saved) {
            EmptyState(R.drawable.lc_check, stringResource(R.string.add_saved_title),
                stringResource(R.string.add_saved), stringResource(R.string.close), onClose)
            // Returning from the Column lambda skips the tiles, name field and save button, while
            // the header above stays visible.
            return@Column
        }

        // Category tiles in a 2-column grid: icon + label
        DR_CATEGORIES.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each Triple destructures to the stored id, the label resource and the category
                // whose icon is drawn.
                row.forEach { (dr, labelRes, iconCat) ->
                    val sel = cat == dr
                    Column(
                        Modifier.weight(1f).heightIn(min = 96.dp).clip(CardShape)
                            .background(if (sel) t.accent else t.surface)
                            .border(1.5.dp, if (sel) t.accent else t.line, CardShape)
                            .clickable(role = Role.RadioButton, onClick = { cat = dr })
                            .padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                    ) {
                        LcIcon(Icons.of(iconCat), if (sel) t.onAccent else t.accentText, iconLg)
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(labelRes), color = if (sel) t.onAccent else t.text,
                            textAlign = TextAlign.Center, maxLines = 2, style = Type.meta)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(8.dp))

        // Name (optional)
        OutlinedTextField(value = name, onValueChange = { name = it.take(60) }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), label = AddPlaceScreenParts.nameLabel,
            textStyle = Type.body.copy(color = t.text),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = t.accent, unfocusedBorderColor = t.line,
                focusedLabelColor = t.accentText, unfocusedLabelColor = t.textMuted, cursorColor = t.accent))

        Spacer(Modifier.height(16.dp))
        // Copying into locals fixes the position captured by the save lambda; when either value is
        // missing, a warning shows and the button stays disabled.
        val lat = ui.lat; val lon = ui.lon
        if (lat == null || lon == null) MetaText(stringResource(R.string.add_need_gps), color = t.danger)

        PillButton(stringResource(R.string.add_save), Modifier.fillMaxWidth(), iconRes = R.drawable.lc_map_pin,
            enabled = cat != null && lat != null && lon != null) {
            // The selection is read again at click time and the click is ignored if none is set.
            val c = cat ?: return@PillButton
            scope.launch {
                // The name is trimmed, so an all-space name is stored as an empty string and the
                // list later shows the category label instead.
                withContext(Dispatchers.IO) { app.store.addSubmission(lat!!, lon!!, c, name.trim()) }
                // The saved flag is set only after the write returns, and sync is scheduled after
                // the write.
                saved = true
                app.syncSubmissionsLater()
            }
        }
    }
}

/** Submissions list — name/category + sent/pending meta. */
@Composable
fun SubmissionsList(app: App) {
    val t = LocalTokens.current
    // remember has no key, so the list is read once and a new submission appears only after this
    // composable leaves composition and re-enters it.
    val subs = remember { app.store.submissions() }
    if (subs.isEmpty()) return
    SectionHeader(stringResource(R.string.subs_title))
    subs.forEach { s ->
        val entry = DR_CATEGORIES.firstOrNull { it.first == s.drCategory }
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box { CategoryTile(entry?.third ?: Category.COFFEE, false, 36.dp) }
            Spacer(Modifier.padding(start = 12.dp))
            Column(Modifier.weight(1f)) {
                // A blank name with id "water" shows the water label; a blank name with an unknown
                // id "x" shows "x".
                Text(if (s.name.isBlank()) entry?.second?.let { stringResource(it) } ?: s.drCategory else s.name,
                    color = t.text, style = Type.title.copy(fontSize = Type.body.fontSize))
                // A non-null sentMs marks the submission as sent, and a null one as pending.
                MetaText(stringResource(if (s.sentMs != null) R.string.sub_sent else R.string.sub_pending),
                    color = if (s.sentMs != null) t.ok else t.textMuted)
            }
        }
    }
}
