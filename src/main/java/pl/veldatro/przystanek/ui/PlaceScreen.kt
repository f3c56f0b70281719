/*
 * Renders a full-screen, vertically scrolling detail view for one selected point of interest. The
 * data comes from the Selected value (its poi, distance and arrival) and from app, which supplies
 * the language setting and the photo cache and loader. The photo is taken from the cache when it
 * is there and is otherwise loaded on the IO dispatcher. The photo, description and Wikipedia
 * sections appear only when their data is present. The back and navigate buttons call the caller's
 * callbacks directly, and a QR code at the bottom encodes a link to the place.
 */
package pl.veldatro.przystanek.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.Lang
import pl.veldatro.przystanek.core.Arrival
import pl.veldatro.przystanek.engine.Texts

/** Full-screen, single-POI view. */
@Composable
fun PlaceScreen(app: App, sel: Selected, imperial: Boolean, onBack: () -> Unit, onNavigate: () -> Unit) {
    val t = LocalTokens.current
    val ctx = LocalContext.current
    val poi = sel.poi
    // The language is resolved again on each recomposition. It only picks which Wikipedia text to
    // show further down.
    val lang = Lang.resolve(app.settings.value.language)
    // Seeds the state from the photo cache so a cached image shows on the first frame instead of
    // after a load. Keyed on poi.img, so a different image starts a new state and producer.
    val photo = key(poi.img) { produceState<Bitmap?>(initialValue = if (poi.img.isNotBlank()) app.photos.cached(poi.img) else null, poi.img) {
        // A blank image reference or a cache hit means there is nothing to load, so the producer
        // exits and the seeded value stays.
        if (poi.img.isBlank() || value != null) return@produceState
        // Any exception during the load leaves the photo null. The whole image block, including
        // the credit line, is then skipped.
        value = try { withContext(Dispatchers.IO) { app.photos.load(poi.img) } } catch (e: Exception) { null }
    }.value }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        PillButton(stringResource(R.string.back), primary = false, iconRes = R.drawable.lc_x, onClick = onBack)
        Spacer(Modifier.height(16.dp))
        if (photo != null) {
            Image(
                photo.asImageBitmap(), Texts.name(ctx, poi),
                Modifier.fillMaxWidth().aspectRatio(1.6f).clip(CardShape),
                contentScale = ContentScale.Crop
            )
            // The credit is shown only inside the photo branch, so a credit without a loaded image
            // never appears.
            if (poi.imgCredit.isNotBlank()) {
                MetaText(ctx.getString(R.string.photo_credit, poi.imgCredit), modifier = Modifier.padding(top = 6.dp), maxLines = 2)
            }
            Spacer(Modifier.height(16.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            CategoryTile(poi.category, poi.isVeldaTro, size = 32.dp)
            Spacer(Modifier.width(10.dp))
            Eyebrow(Texts.categoryName(ctx, poi.category))
        }
        Spacer(Modifier.height(10.dp))
        Text(
            Texts.name(ctx, poi), color = t.text,
            style = Type.display.copy(fontWeight = FontWeight.ExtraBold, fontStyle = FontStyle.Normal),
            maxLines = 3, overflow = TextOverflow.Ellipsis
        )
        if (poi.isVeldaTro) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.dr_badge), color = t.accentText, style = Type.meta)
        }
        Spacer(Modifier.height(16.dp))
        Card(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // A negative distance is clamped to zero before formatting, so -3.2 is shown as 0.
                Stat(Texts.distance(max(0.0, sel.distance), imperial), stringResource(R.string.stat_distance))
                // The tilde marks the clock time as an estimated arrival.
                Stat("~" + Texts.clock(sel.arrival.atMs), stringResource(R.string.arrive))
            }
            Spacer(Modifier.height(10.dp))
            // When arrivalText gives null, the raw hours string is shown instead, or the
            // hours_unknown text if that is blank. withTime is false because the arrival time is
            // already shown in the stat above.
            val status = Texts.arrivalText(ctx, sel.arrival, withTime = false)
                ?: if (poi.hoursRaw.isBlank()) stringResource(R.string.hours_unknown) else poi.hoursRaw
            // The colour follows the arrival status even when the fallback hours text is shown. An
            // UNKNOWN status with raw hours therefore shows those hours in the muted colour.
            val statusColor = when (sel.arrival.status) {
                Arrival.Status.OPEN -> t.ok
                Arrival.Status.CLOSING_SOON -> t.accentText
                Arrival.Status.CLOSED -> t.danger
                Arrival.Status.UNKNOWN -> t.textMuted
            }
            MetaText(status, color = statusColor, maxLines = 2)
        }
        Spacer(Modifier.height(16.dp))
        PillButton(stringResource(R.string.navigate), Modifier.fillMaxWidth(), iconRes = R.drawable.lc_navigation_2, onClick = onNavigate)
        if (poi.desc.isNotBlank()) {
            SectionHeader(stringResource(R.string.dr_says))
            Card(Modifier.fillMaxWidth()) {
                // The opening quote glyph is drawn at 1.8 times the display size. Its line height
                // is capped at the display size so the large glyph does not push the description
                // far down.
                Text("„", color = t.accentText, style = Type.title.copy(fontSize = Type.display.fontSize * 1.8f, lineHeight = Type.display.fontSize))
                Text(poi.desc, color = t.text, style = Type.body.copy(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic, fontSize = Type.title.fontSize, fontFamily = inter))
            }
        }
        // wikiFor yields a language and text pair, or null to hide the section. The language
        // suffix is added only when the text's language differs from the UI language, so with lang
        // pl and wl en the label ends in " (en)".
        poi.wikiFor(lang)?.let { (wl, text) ->
            SectionHeader(stringResource(R.string.about_place))
            Text(text, color = t.textBody, style = Type.body)
            MetaText(stringResource(R.string.from_wikipedia) + if (wl != lang) " ($wl)" else "", modifier = Modifier.padding(top = 6.dp))
        }
        SectionHeader(stringResource(R.string.more_on_phone))
        Card(Modifier.fillMaxWidth()) {
            // The 400-pixel QR bitmap is remembered per poi.id, so recompositions reuse it instead
            // of encoding it again.
            val qr = remember(poi.id) { Qr.bitmap(Qr.placeUrl(poi.id, poi.lat, poi.lon), 400) }
            // The white background with inner padding keeps the QR code dark-on-white whatever the
            // theme colours are, which scanners need.
            Box(
                Modifier.align(Alignment.CenterHorizontally).size(168.dp)
                    .clip(TileShape).background(Color.White).padding(6.dp)
            ) { Image(qr.asImageBitmap(), stringResource(R.string.more_on_phone), Modifier.fillMaxSize()) }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.scan_qr), color = t.textBody, style = Type.body,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
