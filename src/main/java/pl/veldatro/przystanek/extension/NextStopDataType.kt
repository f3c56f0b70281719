package pl.veldatro.przystanek.extension

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.widget.RemoteViews

import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat

import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.AppSettings
import pl.veldatro.przystanek.core.Arrival
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.FieldTheme
import pl.veldatro.przystanek.engine.RideEngine
import pl.veldatro.przystanek.engine.Texts
import pl.veldatro.przystanek.ui.Icons

/**
 * "Next stop" field: the nearest upcoming POI ahead of the rider.
 *
 * The stream carries the distance to that POI; the view is a hand-painted
 * bitmap with an optional icon tile on the left and the name and detail
 * lines to the right of it.
 */
class NextStopDataType(
    extension: String,
    typeId: String,
    // null = use the alert categories of the ride; otherwise a fixed filter.
    private val only: Set<Category>?,
) : DataTypeImpl(extension, typeId) {

    override fun startStream(emitter: Emitter<StreamState>) {
        val app = App.instance
        val job = CoroutineScope(Dispatchers.Default).launch {
            app.engine.state.map { st ->
                // The same categories as the drawn view.
                val cats = only ?: rideAlertCats(st, app.settings.value)
                // Distances are floored to 10 m steps, so 1234.5 m becomes 1230.0 and
                // distinctUntilChanged emits only when the step changes; no POI ahead emits 0.0.
                st.upcoming.firstOrNull { it.distance > 0 && it.poi.category in cats }
                    ?.let { (it.distance / 10).toInt() * 10.0 }   // 10 m steps
            }.distinctUntilChanged().collect { m ->
                emitter.onNext(
                    StreamState.Streaming(DataPoint(dataTypeId, mapOf("FIELD_SINGLE_ID" to (m ?: 0.0)))),
                )
            }
        }
        emitter.setCancellable { job.cancel() }
    }

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        val app = context.applicationContext as App
        emitter.onNext(UpdateGraphicConfig(showHeader = false))
        // One Painter per view, so its fonts and paints are reused across redraws.
        val painter = Painter(app)

        val job = CoroutineScope(Dispatchers.Default).launch {
            // Either flow re-renders the field, and since Render is a data class,
            // distinctUntilChanged skips the bitmap redraw when nothing visible changed.
            combine(app.engine.state, app.settings.state) { st, cfg -> st to cfg }
                .map { (st, cfg) ->
                    val cats = rideAlertCats(st, cfg)
                    render(app, context, config, st, cfg.fieldTheme, cats)
                }
                .distinctUntilChanged()
                .collect { r -> emitter.updateView(painter.views(context, r)) }
        }
        emitter.setCancellable { job.cancel() }
    }

    /**
     * Renders the field at the given pixel size from the current engine
     * state, with an explicit light or dark theme.
     */
    fun previewViews(context: Context, widthPx: Int, heightPx: Int, dark: Boolean): RemoteViews {
        val app = App.instance
        val st = app.engine.state.value
        val config = ViewConfig(Pair(60, 15), Pair(widthPx, heightPx), 0)
        val cats = rideAlertCats(st, app.settings.value)
        val theme = if (dark) FieldTheme.DARK else FieldTheme.LIGHT
        return Painter(app).views(context, render(app, context, config, st, theme, cats))
    }

    /**
     * What the field shows, before it is drawn.
     */
    private data class Render(
        val w: Int,
        val h: Int,
        val title: String,
        val detail: String,
        val dark: Boolean,
        @DrawableRes val icon: Int?,
        val veldaTro: Boolean,
        // Null falls back to the theme's detail color.
        val detailColor: Int? = null,
    )

    private fun render(
        app: App, context: Context, config: ViewConfig,
        st: RideEngine.State, theme: FieldTheme, alertCats: Set<Category>,
    ): Render {
        val ctx = app.localized(context)
        val dark = when (theme) {
            FieldTheme.DARK -> true
            FieldTheme.LIGHT -> false
            // Follow the system night mode, or the engine's sundown flag.
            FieldTheme.AUTO -> (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES || st.sunDown
        }
        // Open, closing soon, closed — per theme.
        val palette = if (dark) intArrayOf(0xFF4ADE80.toInt(), 0xFFFB923C.toInt(), 0xFFFF8A80.toInt())
        else              intArrayOf(0xFF15803D.toInt(), 0xFFC2410C.toInt(), 0xFFB42318.toInt())
        val w = config.viewSize.first
        val h = config.viewSize.second
        /**
         * A fixed filter always overrides the alert categories passed in.
         */
        val alert = only ?: alertCats

        // States are checked in order; the first match wins.
        if (config.preview) return Render(
            w, h, "Café Example",
            "1,2 km · ${ctx.getString(R.string.open_until, "18:00")}",
            dark, Icons.of(Category.COFFEE), true, palette[0],
        )
        if (st.noData) return Render(w, h,
            ctx.getString(R.string.field_no_data), "", dark, R.drawable.lc_download, false)
        if (!st.hasFix) return Render(w, h,
            ctx.getString(R.string.field_waiting_gps), "", dark, R.drawable.lc_locate_fixed, false)

        val poi = st.upcoming.firstOrNull { it.distance > 0 && it.poi.category in alert }
            ?: return Render(w, h,
                ctx.getString(R.string.field_nothing), "", dark, R.drawable.lc_map_pin, false)

        val parts = mutableListOf(Texts.distance(poi.distance, st.imperial))
        /**
         * The bearing arrow is prefixed to the distance part only.
         */
        poi.relBearing?.let { parts[0] = "${Texts.arrow(it)} ${parts[0]}" }
        /**
         * Beyond 3 km the arrival text is asked for in its glance form.
         */
        val glance = poi.distance > 3_000
        Texts.arrivalText(ctx, poi.arrival, glance)?.let { parts += it }
        val statusColor = when (poi.arrival.status) {
            Arrival.Status.OPEN -> palette[0]
            Arrival.Status.CLOSING_SOON -> palette[1]
            Arrival.Status.CLOSED -> palette[2]
            // Unknown status leaves detailColor null, so the detail line uses the theme's softer
            // color.
            Arrival.Status.UNKNOWN -> null
        }
        return Render(w, h, Texts.name(ctx, poi.poi), parts.joinToString(" · "),
            dark, Icons.of(poi.poi.category), poi.poi.isVeldaTro, statusColor)
    }

    /**
     * Draws a [Render] into a bitmap wrapped in [RemoteViews].
     */
    private class Painter(app: App) {
        private val bold = font(app, R.font.inter_extrabold, Typeface.DEFAULT_BOLD)
        private val semi = font(app, R.font.inter_semibold, Typeface.DEFAULT)
        private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG or TextPaint.SUBPIXEL_TEXT_FLAG)
        private val shape = Paint(Paint.ANTI_ALIAS_FLAG)

        fun views(ctx: Context, r: Render) = RemoteViews(ctx.packageName, R.layout.field_bitmap).apply {
            // The root background matches the bitmap fill, so any margin around the image blends
            // in.
            setInt(R.id.root, "setBackgroundColor", if (r.dark) BG_DARK else BG_LIGHT)
            setImageViewBitmap(R.id.canvas, draw(ctx, r))
        }

        fun draw(ctx: Context, r: Render): Bitmap {
            val w = r.w.coerceAtLeast(60)     // keep a usable minimum size
            val h = r.h.coerceAtLeast(40)

            // Title in plain white or black; detail slightly softer unless the render sets a color.
            val ink = if (r.dark) Color.WHITE else Color.BLACK
            val sub = r.detailColor ?: (if (r.dark) 0xFFE2E6EC.toInt() else 0xFF2B3038.toInt())

            // RGB_565 has no alpha, so the canvas is filled with the theme background before
            // drawing.
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            val c = Canvas(out)
            c.drawColor(if (r.dark) BG_DARK else BG_LIGHT)

            // Padding scales with the smaller side of the cell.
            val edge = min(w, h)
            // A 200×80 cell gives edge 80 and pad 6.4 px; the clamp keeps it between 6 and 16 px.
            val pad = (edge * 0.08f).coerceIn(6f, 16f)
            var x = pad

            // The icon tile is drawn only on wide cells.
            if (r.icon != null && w >= 300) {
                // The tile never exceeds the padded height, 14% of the width or 64 px; at 400×100
                // with pad 8 it is 56 px, and the text starts at 8 + 56 + 14 = 78.
                val tileSize = min(h - 2 * pad, min(w * 0.14f, 64f))
                tile(ctx, c, pad, (h - tileSize) / 2, tileSize, r)
                x += tileSize + tileSize * 0.25f
            }
            val textW = w - x - pad

            val textH = h - 2 * pad
            // The starting title size is 34% of the height, capped at 44 px; a 100 px cell starts
            // at 34 px and pass 1 stops at 25.5 px.
            val top = minOf(h * 0.34f, 44f)
            var title: List<String>? = null
            var detail: List<String> = emptyList()
            var size = top
            // Pass 1 shrinks down to 75% of the top size, pass 2 down to 12 px.
            for (pass in 1..2) {
                // The wrap argument for the title is 1 in pass 1 and 2 in pass 2, so the title is
                // first tried at larger sizes before the smaller range is searched.
                val floor = if (pass == 1) top * 0.75f else 12f
                var s = top
                while (s >= floor) {
                    // Detail text is always 80% of the title size.
                    val detailS = s * 0.8f
                    paint.letterSpacing = 0f
                    paint.typeface = bold
                    paint.textSize = s
                    val t = TextFit.wrap(paint, r.title, textW, pass)
                    paint.typeface = semi
                    paint.textSize = detailS
                    val d: List<String>? = if (r.detail.isEmpty()) emptyList()
                            else TextFit.wrap(paint, r.detail, textW, 2)
                    // A null from wrap means that text did not fit; the first size where both fit
                    // and the block height fits textH wins.
                    if (t != null && d != null && height(t.size, d.size, s) <= textH) { title = t; detail = d; size = s; break }
                    s -= 1f
                }
                if (title != null) break
            }
            // Nothing fit: single lines at the minimum size.
            if (title == null) {
                paint.typeface = bold
                size = 12f
                // 9.6 px is the 80% detail ratio applied to the 12 px minimum.
                title = TextFit.fit(paint, r.title, textW, 12f, 12f, 1).lines
                paint.typeface = semi
                detail = if (r.detail.isEmpty()) emptyList()
                         else TextFit.fit(paint, r.detail, textW, 9.6f, 9.6f, 1).lines
            }
            val detailS = size * 0.8f
            // Center the text block vertically.
            var baseline = pad + (textH - height(title.size, detail.size, size)) / 2 + CAP * size
            title.forEachIndexed { i, line ->
                if (i > 0) baseline += LINE * size
                text(c, line, x, baseline, size, bold, ink)
            }
            // The detail baseline is a 0.3×size gap plus one detail size below the last title
            // baseline.
            if (detail.isNotEmpty()) baseline += size * 0.3f + detailS
            detail.forEachIndexed { i, line ->
                if (i > 0) baseline += detailS * LINE
                text(c, line, x, baseline, detailS, semi, sub)
            }
            return out
        }

        private fun text(c: Canvas, s: String, x: Float, base: Float, size: Float, tf: Typeface, color: Int) {
            paint.apply {
                typeface = tf; textSize = size; this.color = color
                letterSpacing = 0f
            }
            c.drawText(s, x, base, paint)
        }

        /**
         * Rounded tile with the tinted category icon centered in it.
         */
        private fun tile(ctx: Context, c: Canvas, x: Float, y: Float, size: Float, r: Render) {
            shape.style = Paint.Style.FILL
            shape.color = when {
                r.veldaTro -> 0xFFF97316.toInt()
                r.dark -> 0x40F97316
                else -> 0x24F97316
            }
            c.drawRoundRect(RectF(x, y, x + size, y + size), size * 0.28f, size * 0.28f, shape)

            val glyph = size * 0.56f
            val ink = when {
                r.veldaTro -> Color.BLACK
                r.dark -> 0xFFFB923C.toInt()
                else -> 0xFFC2410C.toInt()
            }
            // mutate() keeps the tint from changing other users of the same drawable; a missing
            // icon leaves just the tile.
            val d = r.icon?.let { ctx.getDrawable(it) }?.mutate() ?: return
            d.setTint(ink)
            val g = (size - glyph) / 2
            d.setBounds(
                (x + g).roundToInt(), (y + g).roundToInt(),
                (x + g + glyph).roundToInt(), (y + g + glyph).roundToInt(),
            )
            d.draw(c)
        }

        // Height of the title block plus the optional detail block, in pixels.
        private fun height(t: Int, d: Int, size: Float): Float =
            CAP * size + (t - 1) * size * LINE + 0.22f * size +
                if (d == 0) 0f else 0.3f * size + size * 0.8f * 0.947f + (d - 1) * size * 0.8f * LINE

        companion object {
            private const val BG_DARK = 0xFF000000.toInt()
            private const val BG_LIGHT = 0xFFFFFFFF.toInt()
            private const val CAP = 0.727f     // Inter: cap height as a fraction of text size
            private const val LINE = 1.18f     // one wrapped-line step

            private fun font(ctx: Context, id: Int, fallback: Typeface): Typeface =
                runCatching { ResourcesCompat.getFont(ctx, id) }.getOrNull() ?: fallback
        }
    }
}

/** The ride's alert categories; when the engine reports none, the profile's. */
internal fun rideAlertCats(st: RideEngine.State, settings: AppSettings): Set<Category> =
    st.alertCats.ifEmpty { settings.profileFor(null).alertCats }
