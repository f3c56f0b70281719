/*
 * Draws a ride data field that shows several values at once as one bitmap, delivered through
 * RemoteViews. startView combines three sources: a flow of live sensor values, the ride engine
 * state and the app settings. Each combination goes through RenderStep and is sampled once a
 * second, repeated values are dropped, and the result is handed to RenderViewCollector together
 * with a Painter. render() turns raw metres, metres per second and engine state into ready
 * strings, a palette, a progress fraction and the nearest alert stop. Painter measures that frame
 * description on a throwaway canvas and then draws it at its final scale. previewViews reuses
 * render() and Painter with mock values outside a ride.
 */
package pl.veldatro.przystanek.extension

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.widget.RemoteViews
import androidx.core.content.res.ResourcesCompat
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.AppSettings
import pl.veldatro.przystanek.core.Arrival
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.FieldTheme
import pl.veldatro.przystanek.core.PlanRow
import pl.veldatro.przystanek.data.streamFlow
import pl.veldatro.przystanek.engine.RideEngine
import pl.veldatro.przystanek.engine.Texts
import pl.veldatro.przystanek.ui.Icons

/**
 * Pole danych z kilkoma wartościami naraz: prędkość i średnia, przejechany dystans,
 * pozostały dystans albo czas jazdy, oś postępu trasy, najbliższy przystanek i bieg.
 * Całość jest rysowana na bitmapie i podawana przez RemoteViews.
 */
class DashboardDataType(extension: String, typeId: String) : DataTypeImpl(extension, typeId) {

    override fun startStream(emitter: Emitter<StreamState>) {
        val app = App.instance
        // The coroutine runs in its own Default-dispatcher scope, which has no other owner, so the
        // cancellable set below is what stops it when the emitter is cancelled.
        val job = CoroutineScope(Dispatchers.Default).launch {
            SpeedStreamJob(app, emitter, this@DashboardDataType).run()
        }
        emitter.setCancellable { job.cancel() }
    }

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        val app = context.applicationContext as App
        // The header is turned off, so the field shows only the drawn bitmap with its own labels.
        emitter.onNext(UpdateGraphicConfig(showHeader = false))
        // One Painter serves every frame of this view, so its fonts are loaded once and its Paint
        // objects are reused.
        val painter = Painter(app)
        val step = RenderStep(this, app, context, config)

        val job = CoroutineScope(Dispatchers.Default).launch {
            // combine emits whenever any source changes, using the latest value of the other two.
            // sample(1000L) then keeps at most one value per second, and distinctUntilChanged
            // skips a value equal to the previous one, so an unchanged frame is not pushed again.
            combine(liveFlow(app), app.engine.state, app.settings.state) { live, state, settings ->
                step.invoke(live, state, settings)
            }
                .sample(1000L)
                .distinctUntilChanged()
                .collect(RenderViewCollector(emitter, painter, context))
        }
        emitter.setCancellable { job.cancel() }
    }

    // Podgląd pola poza jazdą (np. w ustawieniach). Stan trasy pochodzi z silnika,
    // wartości jazdy są przykładowe.
    fun previewViews(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        dark: Boolean,
        live: Boolean = false, // true = przykładowe wartości jazdy; false = puste pola
        gear: Boolean = true, // true = przykładowa przekładnia
        longText: Boolean = false, // true = długi komunikat ostrzeżenia przy przystanku
    ): RemoteViews {
        val app = App.instance
        // The preview flag is the inverse of live. With live = false, render() returns its fixed
        // sample frame and ignores both the Live passed in and the engine state. Only live = true
        // sends the mock values through the real path.
        val cfg = ViewConfig(Pair(60, 60), Pair(widthPx, heightPx), 0, preview = !live)
        // The theme is forced from the dark argument, which overrides AUTO, so the preview does
        // not depend on night mode or sunDown.
        val base = app.settings.value.copy(fieldTheme = if (dark) FieldTheme.DARK else FieldTheme.LIGHT)
        val ride = app.engine.state.value
        // On an active route the mock distance is the part already ridden, which keeps it
        // consistent with the axis. For example, a 100 000 m route with 38 600 m remaining gives
        // 61 400 m. Without a route it is a fixed 61.2 km.
        val distance = if (ride.routeMode && ride.routeLengthM > 0.0) ride.routeLengthM - ride.routeRemainingM else 61_200.0
        // The speeds are in metres per second: 7.61 × 3.6 ≈ 27.4 km/h and 6.69 × 3.6 ≈ 24.1 km/h.
        // rideMs 9 660 000 is 161 minutes, which formatRideTime shows as 2:41.
        val mockLive = Live(
            speed = 7.61, avg = 6.69, distance = distance, rideMs = 9_660_000.0,
            gear = if (gear) 7 else null, gearMax = if (gear) 12 else null, gearPaired = gear,
        )
        var r = render(
            app,
            context,
            cfg,
            if (live) mockLive else Live(),
            ride,
            base,
        )
        // longText replaces the stop with a warning stop whose status is the gap alert text. It
        // keeps the axis position of the frame's own stop, or 0.7 if that frame has none.
        if (longText) {
            val ctx = app.localized(context)
            val shelter = ctx.getString(R.string.cat_shelter)
            val longStatus = ctx.getString(R.string.alert_gap, "24 km")
            r = r.copy(
                stop = Stop(shelter, "5,0 km", longStatus, r.p.danger, Icons.of(Category.SHELTER), false,
                    r.stop?.axisPos ?: 0.7f, warning = true),
            )
        }
        // A new Painter is built for each preview call, so the fonts are loaded again every time.
        return Painter(app).views(context, r)
    }

    // ── Żywe wartości ze strumieni sensorów ─────────────────────────────────────────────
    internal data class Live(
        val speed: Double? = null,
        val avg: Double? = null,
        val distance: Double? = null,
        val toGo: Double? = null, // dystans do celu trasy
        val rideMs: Double? = null,
        val gear: Int? = null,
        val gearMax: Int? = null,
        // Czy strumień przekładni w ogóle działa — odróżnia brak biegu od braku osprzętu.
        val gearPaired: Boolean = false,
    )

    /**
     * onStart gives each source an immediate Searching value. liveFlowValue turns that into null
     * because it carries no data point.
     */
    private fun liveStream(app: App, dataTypeId: String): Flow<StreamState> =
        app.karoo.streamFlow(dataTypeId).onStart { emit(StreamState.Searching) }

    /**
     * The six stream ids are passed in this fixed order: speed, average speed, distance, distance
     * to destination, elapsed time, rear gear.
     */
    private fun liveFlow(app: App): Flow<Live> = LiveCombinedFlow(
        arrayOf(
            liveStream(app, "TYPE_SPEED_ID"),
            liveStream(app, "TYPE_AVERAGE_SPEED_ID"),
            liveStream(app, "TYPE_DISTANCE_ID"),
            liveStream(app, "TYPE_DISTANCE_TO_DESTINATION_ID"),
            liveStream(app, "TYPE_ELAPSED_TIME_ID"),
            liveStream(app, "TYPE_SHIFTING_REAR_GEAR_ID"),
        )
    )

    // ── Renderowanie ───────────────────────────────────────────────────────────────────

    /** Gotowy opis jednej klatki pola — rysuje go [Painter]. */
    internal data class Render(
        val w: Int,
        val h: Int,
        val p: Palette,
        val avgLabel: String,
        val doneLabel: String,
        val speed: String,
        val speedUnit: String,
        val avg: String,
        val trend: Int,
        val done: String,
        val distUnit: String,
        val rightLabel: String,
        val right: String,
        val rightUnit: String,
        val progress: Float?,
        val gearLabel: String?,
        val gear: String,
        val gearMax: String,
        val cassette: Pair<Int, Int>?,
        val stop: Stop?,
        val stopEmpty: String,
    )

    /**
     * A ready stop row. axisPos is a fraction of route length that may fall outside 0..1 and is
     * clamped only when drawn. icon is a drawable resource id. A null status hides the status
     * text, and a null statusColor falls back to the label colour. warning switches the axis
     * marker and the tile to the danger colour and suppresses the tile's star badge.
     */
    internal data class Stop(
        val name: String,
        val distance: String,
        val status: String?,
        val statusColor: Int?,
        val icon: Int,
        val veldaTro: Boolean,
        val axisPos: Float?,
        val warning: Boolean = false,
    )

    internal fun render(
        app: App,
        context: Context,
        config: ViewConfig,
        live: Live,
        ride: RideEngine.State,
        s: AppSettings,
    ): Render {
        val ctx = app.localized(context)
        // AUTO picks the dark palette when either the system night mode or the engine's sunDown
        // flag is set, and the light palette otherwise.
        val p = when (s.fieldTheme) {
            FieldTheme.LIGHT -> Palette.LIGHT
            FieldTheme.DARK -> Palette.DARK
            FieldTheme.AUTO -> {
                val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                if (night || ride.sunDown) Palette.DARK else Palette.LIGHT
            }
        }
        // Sizes are taken directly from config.viewSize. Painter later raises each to at least 120
        // px.
        val w = config.viewSize.first
        val h = config.viewSize.second
        val avgLabel = ctx.getString(R.string.dash_avg)
        val doneLabel = ctx.getString(R.string.dash_done)
        val imperial = ride.imperial
        val speedUnit = if (imperial) "mph" else "km/h"
        val distUnit = if (imperial) "mi" else "km"
        // Input speeds are metres per second, giving ×3.6 for km/h or ×2.236936 for mph. Distances
        // are metres, divided by 1000 or 1609.344. For example, 10 m/s becomes 36.0 km/h or 22.4
        // mph.
        val speedIn: (Double) -> Double = { it * (if (imperial) 2.236936 else 3.6) }
        val distIn: (Double) -> Double = { it / (if (imperial) 1609.344 else 1000.0) }

        // In preview mode only the size, palette, unit names and localized labels are real. The
        // numbers are fixed strings and do not change with imperial units.
        if (config.preview) {
            return Render(
                w = w,
                h = h,
                p = p,
                avgLabel = avgLabel,
                doneLabel = doneLabel,
                speed = "27,4",
                speedUnit = speedUnit,
                avg = "24,1",
                trend = 1,
                done = "61,2",
                distUnit = distUnit,
                rightLabel = ctx.getString(R.string.dash_left),
                right = "38,6",
                rightUnit = distUnit,
                progress = 0.61f,
                gearLabel = ctx.getString(R.string.dash_gear),
                gear = "7",
                gearMax = " / 12",
                cassette = Pair(6, 12),
                stop = Stop(
                    name = "Kawiarnia Pod Lipą",
                    distance = "1,8 km",
                    status = ctx.getString(R.string.open_until, "18:00"),
                    statusColor = p.ok,
                    icon = Icons.of(Category.COFFEE),
                    veldaTro = true,
                    axisPos = 0.63f,
                ),
                stopEmpty = ctx.getString(R.string.field_nothing),
            )
        }

        val speed = live.speed?.let(speedIn)
        val avg = live.avg?.let(speedIn)
        // The trend compares values in display units and needs an average above 1.0. For example,
        // an average of 24.1 and a speed of 25.0 gives +1 because 25.0 > 24.6, while a speed of
        // 24.4 gives 0.
        val trend = if (speed != null && avg != null && avg > 1.0) {
            when {
                speed > avg + 0.5 -> 1
                speed < avg - 0.5 -> -1
                else -> 0
            }
        } else 0

        // A route length counts only in route mode and only when it is positive. Everything
        // route-related below keys off this being non-null.
        val routeLen = ride.routeLengthM.takeIf { ride.routeMode && it > 0.0 }
        // The sensor's distance to destination wins when it is positive. Otherwise the engine's
        // routeRemainingM is used, but only if a route length exists.
        val toGo = live.toGo?.takeIf { it > 0.0 } ?: ride.routeRemainingM.takeIf { routeLen != null }
        // For example, length 100 000 m with 38 600 m to go gives 0.614. A remaining distance
        // larger than the length gives a negative value, which is clamped to 0.
        val progress = if (routeLen != null && toGo != null) (1 - toGo / routeLen).toFloat().coerceIn(0f, 1f) else null

        // Prawa kolumna: z trasą — ile zostało do mety, bez trasy — czas jazdy.
        val (rightLabel, right, rightUnit) = if (toGo != null && routeLen != null) {
            // With a route the right column shows the remaining distance. Without one it shows
            // ride time as h:mm with an empty unit, which Painter then draws without a unit.
            Triple(ctx.getString(R.string.dash_left), renderOne(distIn(toGo)), distUnit)
        } else {
            Triple(ctx.getString(R.string.dash_ride_time), formatRideTime(live.rideMs), "")
        }

        // Wiersz biegu pojawia się, gdy znany jest bieg albo strumień przekładni działa.
        val gearMax = live.gearMax?.takeIf { it > 0 }
        // A gear of zero or below is treated as unknown, the same as null.
        val gear = live.gear?.takeIf { it > 0 }
        // A paired gear stream without a known gear still shows the row, with an en dash as the
        // value.
        val gearLabel = if (gear != null || live.gearPaired) ctx.getString(R.string.dash_gear) else null
        val gearTxt = gear?.toString() ?: "–"
        val gearMaxTxt = if (gear != null && gearMax != null) " / $gearMax" else ""
        // The cassette index is zero-based and clamped into range. For example, gear 7 of 12 gives
        // (6, 12), and gear 14 of 12 gives (11, 12).
        val cassette = if (gear != null && gearMax != null) {
            (gear - 1).coerceIn(0, gearMax - 1) to gearMax
        } else null

        // Najbliższy punkt z przodu z kategorii alarmowych bieżącego profilu.
        val cats = rideAlertCats(ride, s)
        // The empty-state text is chosen by priority: no data first, then a missing GPS fix, then
        // nothing ahead.
        val stopEmpty = when {
            ride.noData -> ctx.getString(R.string.field_no_data)
            !ride.hasFix -> ctx.getString(R.string.field_waiting_gps)
            else -> ctx.getString(R.string.field_nothing)
        }
        // Takes the first entry in the engine's upcoming list that is strictly ahead (distance >
        // 0) and whose category is among the alert categories.
        val stop = ride.upcoming
            .firstOrNull { it.distance > 0.0 && it.poi.category in cats }
            ?.let { u ->
                // Dla punktów zaopatrzenia: luka w planie zaczynająca się przy tym punkcie.
                val gap = if (u.poi.category.supply) {
                    // Only the first plan Gap is used, and only if its start lies between 200 m
                    // before and 3 km after the stop. For example, a stop at 5 000 m matches gaps
                    // whose ahead is 4 800 to 8 000 m.
                    ride.plan.filterIsInstance<PlanRow.Gap>()
                        .firstOrNull { u.distance - 200 <= it.ahead && it.ahead <= u.distance + 3000 }
                } else null
                // When a matching gap exists, its length overrides the arrival text. Otherwise
                // arrivalText is told whether the stop is more than 3 km away.
                val status = if (gap != null) {
                    ctx.getString(R.string.alert_gap, Texts.distance(gap.lengthM, imperial))
                } else Texts.arrivalText(ctx, u.arrival, u.distance > 3000.0)
                // A gap always uses the danger colour. UNKNOWN arrival leaves the colour null, so
                // Painter falls back to the label colour.
                val statusColor = if (gap != null) {
                    p.danger
                } else when (u.arrival.status) {
                    Arrival.Status.OPEN -> p.ok
                    Arrival.Status.CLOSING_SOON -> p.soon
                    Arrival.Status.CLOSED -> p.danger
                    Arrival.Status.UNKNOWN -> null
                }
                // The stop's position is the ridden distance plus its distance ahead, divided by
                // route length. For example, (61 400 + 1 800) / 100 000 = 0.632. It needs a route,
                // a remaining distance and a non-null along.
                val axisPos = if (routeLen != null && toGo != null && u.along != null) {
                    ((routeLen - toGo + u.distance) / routeLen).toFloat()
                } else null
                Stop(
                    name = Texts.name(ctx, u.poi),
                    distance = Texts.distance(u.distance, imperial),
                    status = status,
                    statusColor = statusColor,
                    icon = Icons.of(u.poi.category),
                    veldaTro = u.poi.isVeldaTro,
                    axisPos = axisPos,
                    warning = gap != null,
                )
            }

        // The first five arguments are positional and must keep Render's declared order.
        return Render(
            w, h, p, avgLabel, doneLabel,
            speed = renderOne(speed),
            speedUnit = speedUnit,
            avg = renderOne(avg),
            trend = trend,
            done = renderOne(live.distance?.let(distIn)),
            distUnit = distUnit,
            rightLabel = rightLabel,
            right = right,
            rightUnit = rightUnit,
            // Zaokrąglenie do 0,5 %, żeby drobne zmiany nie wymuszały nowej klatki.
            progress = progress?.let { (it * 200).roundToInt() / 200f },
            gearLabel = gearLabel,
            gear = gearTxt,
            gearMax = gearMaxTxt,
            cassette = cassette,
            stop = stop,
            stopEmpty = stopEmpty,
        )
    }

    /**
     * Formats one decimal using Texts.locale. A null value becomes an en dash, which keeps the
     * field width stable when a sensor is missing.
     */
    private fun renderOne(value: Double?): String =
        if (value != null) String.format(Texts.locale, "%.1f", value) else "–"

    /**
     * Minutes are truncated, not rounded, and hours are not capped. For example, 9 660 000 ms is
     * 161 min, shown as "2:41", and 100 hours shows as "100:00".
     */
    private fun formatRideTime(rideMs: Double?): String {
        if (rideMs == null) return "–"
        val minutes = (rideMs / 60000).toInt()
        return String.format("%d:%02d", minutes / 60, minutes % 60)
    }

    /** Kolory pola danych w wersji jasnej i ciemnej. */
    internal data class Palette(
        val bg: Int,
        val fg: Int,
        val label: Int,
        val line: Int,
        val track: Int,
        val accent: Int,
        val accentText: Int,
        val tint: Int, // półprzezroczyste tło kafla
        val ok: Int, // otwarte
        val soon: Int, // wkrótce zamykają
        val danger: Int, // zamknięte albo ostrzeżenie
        val wmDwa: Int, // "Dwa" w znaku słownym
        val wmRowery: Int, // "Rowery" w znaku słownym
    ) {
        /**
         * Two fixed palettes, one of which render() selects. Painter takes every colour from the
         * selected palette, except icon foregrounds on filled tiles and markers, which are literal
         * values.
         */
        companion object {
            val DARK = Palette(
                bg = 0xFF000000.toInt(),
                fg = 0xFFFFFFFF.toInt(),
                label = 0xFFE2E6EC.toInt(),
                line = 0xFF4A505A.toInt(),
                track = 0xFF3A3F48.toInt(),
                accent = 0xFFF97316.toInt(),
                accentText = 0xFFFB923C.toInt(),
                tint = 0x40F97316,
                ok = 0xFF4ADE80.toInt(),
                soon = 0xFFFB923C.toInt(),
                danger = 0xFFFF8A80.toInt(),
                wmDwa = 0xFFFFFFFF.toInt(),
                wmRowery = 0xFFFACC15.toInt(),
            )

            val LIGHT = Palette(
                bg = 0xFFFFFFFF.toInt(),
                fg = 0xFF000000.toInt(),
                label = 0xFF2B3038.toInt(),
                line = 0xFFCFC9BE.toInt(),
                track = 0xFFDDD8CF.toInt(),
                accent = 0xFFF97316.toInt(),
                accentText = 0xFFC2410C.toInt(),
                tint = 0x24F97316,
                ok = 0xFF15803D.toInt(),
                soon = 0xFFC2410C.toInt(),
                danger = 0xFFB42318.toInt(),
                wmDwa = 0xFF000000.toInt(),
                wmRowery = 0xFFC2410C.toInt(),
            )
        }
    }

    /**
     * Rysuje klatkę na Canvas i podpina ją do RemoteViews (ImageView). Gdy fonty Inter
     * nie dadzą się wczytać, używa fontów systemowych.
     */
    internal class Painter(app: App) {
        /**
         * Fonts load once per Painter. Any failure falls back to a system typeface (see font
         * below), so drawing never waits on a missing resource.
         */
        private val light = font(app, R.font.inter_lightitalic, Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC))
        private val bold = font(app, R.font.inter_extrabold, Typeface.DEFAULT_BOLD)
        private val semi = font(app, R.font.inter_semibold, Typeface.DEFAULT)
        /**
         * This single TextPaint is shared by text(), width() and the TextFit calls. Each caller
         * must set typeface, size and spacing before measuring, because earlier calls leave theirs
         * behind.
         */
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        /**
         * This shape paint is shared by every shape helper. Each helper sets the style and colour
         * it needs, but stroke width and cap persist from arrow() and axis().
         */
        private val shape = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * The background colour is set on the layout root as well as painted into the bitmap.
         */
        fun views(ctx: Context, r: Render): RemoteViews = RemoteViews(ctx.packageName, R.layout.field_bitmap).apply {
            setInt(R.id.root, "setBackgroundColor", r.p.bg)
            setImageViewBitmap(R.id.canvas, draw(ctx, r))
        }

        /**
         * With right = true, x is the right edge. The measured width is returned so callers can
         * chain pieces such as value then unit, or unit then value.
         */
        private fun text(
            c: Canvas, s: String, x: Float, baseline: Float, size: Float, tf: Typeface,
            color: Int, right: Boolean = false, tracking: Float = 0f,
        ): Float {
            paint.typeface = tf
            paint.textSize = size
            paint.color = color
            paint.letterSpacing = tracking
            val width = paint.measureText(s)
            c.drawText(s, if (right) x - width else x, baseline, paint)
            return width
        }

        /**
         * Only measures and leaves the colour untouched. The typeface, size and spacing it sets
         * stay on the shared paint.
         */
        private fun width(s: String, size: Float, tf: Typeface, tracking: Float = 0f): Float {
            paint.typeface = tf
            paint.textSize = size
            paint.letterSpacing = tracking
            return paint.measureText(s)
        }

        // Najpierw pomiar na atrapie: gdy treść jest wyższa niż pole, wszystko się zmniejsza;
        // gdy zostaje miejsce, nadmiar rozkłada się jako dodatkowe odstępy między wierszami.
        fun draw(ctx: Context, r: Render): Bitmap {
            // Both sides are raised to at least 120 px, so a smaller viewSize produces a bitmap
            // larger than the view.
            val w = r.w.coerceAtLeast(120)
            val h = r.h.coerceAtLeast(120)
            // The scale is relative to a 480 px wide field and never below 0.3. For example, a 240
            // px field gives k = 0.5.
            var k = (w / 480f).coerceAtLeast(0.3f)
            // The 1×1 probe canvas lets layout run only to get its returned height, because
            // drawing outside the bitmap is clipped.
            val probe = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565))
            val natural = layout(ctx, probe, r, w, k, 0f)
            val extra: Float
            // Content that is too tall shrinks k proportionally. For example, natural 600 in a 400
            // px field multiplies k by 0.667. The scaled layout is drawn without another measuring
            // pass.
            if (natural > h) {
                k = k * h / natural
                extra = 0f
            } else {
                // Leftover height is shared evenly between the gaps, capped at 40k each. For
                // example, 400 − 340 = 60 gives 10 px per gap.
                extra = ((h - natural) / GAPS).coerceAtMost(40f * k)
            }

            // RGB_565 has no alpha channel, so the background is filled first and every pixel is
            // opaque.
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            canvas.drawColor(r.p.bg)
            // This second pass uses the final k and extra and is the one that actually shows.
            layout(ctx, canvas, r, w, k, extra)
            return bitmap
        }

        // Jedyne miejsce z pozycjami. Zwraca całkowitą wysokość treści.
        private fun layout(ctx: Context, c: Canvas, r: Render, w: Int, k: Float, extra: Float): Float {
            val p = r.p
            val pad = 28f * k
            val x1 = w - pad
            val gap = 14f * k
            // Half of one extra share goes above the wordmark. The other half is added at the very
            // bottom by the return.
            var y = gap + extra / 2f

            // Znak słowny — light italic + extrabold.
            val wmSize = 36f * k
            // Throughout layout, the 0.727 factor of a text size turns a top edge into that text's
            // baseline.
            val base = y + wmSize * 0.727f
            val dwaW = text(c, "Dwa", pad, base, wmSize, light, p.wmDwa)
            // The second word starts after the first word's width plus a 0.22 × size space.
            text(c, "Rowery", pad + dwaW + wmSize * 0.22f, base, wmSize, bold, p.wmRowery)

            y += wmSize * 0.727f + 34f * k + extra
            // Prędkość: rozmiar maleje, aż liczba z jednostką zmieści się w szerokości.
            val unitSize = 26f * k
            val unitWidth = width(" ${r.speedUnit}", unitSize, semi)
            val budget = x1 - pad
            var speed = 172f * k
            val floor = 60f * k
            // Shrinks in 4k steps from 172k and stops at exactly 60k after 28 steps, even if the
            // value plus unit is still too wide.
            while (speed > floor && width(r.speed, speed, bold, -0.03f) + unitWidth > budget) {
                speed -= 4f * k
            }
            val speedBaseline = y + speed * 0.727f
            val speedW = text(c, r.speed, pad, speedBaseline, speed, bold, p.fg, tracking = -0.03f)
            text(c, " ${r.speedUnit}", pad + speedW, speedBaseline, unitSize, semi, p.label)

            // Średnia z jednostką po prawej i strzałką trendu.
            val statSize = 48f * k
            val labelSize = 19f * k
            val smallUnitSize = 22f * k
            // The next block starts 0.2 × speed below the speed baseline.
            y = speedBaseline + speed * 0.200f
            val statBase = y + gap + extra + statSize * 0.727f
            text(c, r.avgLabel.uppercase(), pad, statBase, labelSize, semi, p.label, tracking = 0.12f)
            // The right side is built from the edge inward: the unit sits at x1, the value ends
            // where the unit begins, and the arrow sits one small-unit size further left.
            val avgUnitW = text(c, " ${r.speedUnit}", x1, statBase, smallUnitSize, semi, p.label, right = true)
            val avgX = x1 - avgUnitW
            val avgValueW = text(c, r.avg, avgX, statBase, statSize, bold, p.fg, right = true, tracking = -0.02f)
            if (r.trend != 0) {
                // The arrow is centred halfway between the value's baseline and its top. It uses
                // the accent text colour for rising and the label colour for falling.
                arrow(c, avgX - avgValueW - smallUnitSize, statBase - statSize * 0.727f / 2f, 15f * k, r.trend > 0, if (r.trend > 0) p.accentText else p.label)
            }

            // Dystans: po lewej przejechany, po prawej pozostały albo czas jazdy.
            val labelGap = 18f * k
            // rule() returns the y just below the divider, so each section starts under its line.
            y = rule(c, p, pad, x1, statBase + labelGap, k, extra)
            val doneBase = y + labelSize * 0.727f
            text(c, r.doneLabel.uppercase(), pad, doneBase, labelSize, semi, p.label, tracking = 0.12f)
            // The right label uses the accent colour only on a route, where it shows remaining
            // distance rather than ride time.
            text(c, r.rightLabel.uppercase(), x1, doneBase, labelSize, semi, if (r.progress != null) p.accentText else p.label, right = true, tracking = 0.12f)

            y = doneBase + 12f * k
            val metricsBase = y + statSize * 0.727f
            val doneW = text(c, r.done, pad, metricsBase, statSize, bold, p.fg, tracking = -0.02f)
            text(c, " ${r.distUnit}", pad + doneW, metricsBase, smallUnitSize, semi, p.label)
            // Ride time has an empty unit, so the value is right-aligned directly to x1.
            val rightUnitW = if (r.rightUnit.isNotEmpty()) text(c, " ${r.rightUnit}", x1, metricsBase, smallUnitSize, semi, p.label, right = true) else 0f
            text(c, r.right, x1 - rightUnitW, metricsBase, statSize, bold, p.fg, right = true, tracking = -0.02f)
            y = metricsBase + gap

            // Oś postępu trasy.
            if (r.progress != null) {
                val axisH = 64f * k
                // The axis marker uses the stop's axisPos and icon. Without a stop, or without an
                // axisPos, only the track, flag and rider are drawn.
                axis(ctx, c, pad, y, x1 - pad, axisH, k, p, r.progress, r.stop?.axisPos, r.stop?.icon, r.stop?.warning == true)
                y += axisH + 6f * k
            }

            // Najbliższy przystanek: kafel z ikoną, nazwa, dystans i status.
            val top = rule(c, p, pad, x1, y, k, extra)
            // The stop tile reuses the 60k minimum speed size, so the tile and the smallest speed
            // text share a dimension.
            val tileSize = floor
            // When there is no stop, a generic map-pin icon fills the tile.
            tile(ctx, c, pad, top, tileSize, k, p, r.stop?.icon ?: R.drawable.lc_map_pin, r.stop?.veldaTro == true, r.stop?.warning == true)

            val textX = pad + tileSize + labelGap
            val col = x1 - textX
            val nameSize = 29f * k
            val stop = r.stop
            val textEnd: Float
            if (stop == null) {
                // Typeface and spacing are set first because TextFit receives and measures with
                // the shared paint.
                paint.typeface = bold
                paint.letterSpacing = 0f
                textEnd = lines(c, TextFit.fit(paint, r.stopEmpty, col, nameSize, 20f * k, 2), textX, top, bold, p.label)
            } else {
                paint.typeface = bold
                paint.letterSpacing = 0f
                val nameEnd = lines(c, TextFit.fit(paint, stop.name, col, nameSize, 21f * k, 2), textX, top, bold, p.fg)
                val lineGap = 6f * k
                val rowTop = nameEnd + lineGap
                // The distance and separator widths are measured first, so the status is offered
                // only the room left in the column.
                val distW = width(stop.distance, smallUnitSize, bold)
                val dotW = width("  ·  ", smallUnitSize, semi)
                val signal = stop.status
                paint.typeface = semi
                paint.letterSpacing = 0f
                // Status w jednej linii obok dystansu, jeśli się zmieści; inaczej pod spodem.
                val signalRows = if (signal != null) {
                    // The size is set explicitly because TextFit.wrap measures with whatever the
                    // shared paint currently holds.
                    paint.textSize = smallUnitSize
                    TextFit.wrap(paint, signal, col - distW - dotW, 1)
                } else null
                val rowBase = rowTop + smallUnitSize * 0.727f
                text(c, stop.distance, textX, rowBase, smallUnitSize, bold, p.fg)
                // A non-null result from TextFit.wrap puts the status inline after a separator
                // dot. A null result sends it to the stacked variant below the distance.
                textEnd = if (signal != null && signalRows != null) {
                    val signalX = textX + distW
                    text(c, "  ·  ", signalX, rowBase, smallUnitSize, semi, p.label)
                    text(c, signal, signalX + dotW, rowBase, smallUnitSize, semi, stop.statusColor ?: p.label)
                    rowBase + smallUnitSize * 0.3f
                } else if (signal != null) {
                    paint.typeface = semi
                    val rows = TextFit.fit(paint, signal, col, smallUnitSize, labelGap, 2)
                    lines(c, rows, textX, rowBase + smallUnitSize * 0.3f + lineGap, semi, stop.statusColor ?: p.label)
                } else {
                    rowBase + smallUnitSize * 0.3f
                }
            }
            // The next section starts below whichever is taller, the tile or the text column.
            y = maxOf(top + tileSize, textEnd) + gap

            // The gear row is drawn only when render() produced a label, meaning a gear is known
            // or the gear stream is paired.
            r.gearLabel?.let { gearLabel ->
                // Bieg z kasetą.
                val gBase = rule(c, p, pad, x1, y, k, extra) + statSize * 0.727f
                val gLabelW = text(c, gearLabel.uppercase(), pad, gBase, labelSize, semi, p.label, tracking = 0.12f)
                val gearMaxW = text(c, r.gearMax, x1, gBase, smallUnitSize, semi, p.label, right = true)
                val gearX = x1 - gearMaxW
                val gearWidth = text(c, r.gear, gearX, gBase, statSize, bold, p.fg, right = true)
                r.cassette?.let { (rung, max) ->
                    val spacing = 20f * k
                    // The cassette fills the space between the end of the label and the gear
                    // number, leaving 20k on each side.
                    cassette(c, pad + gLabelW + spacing, gearX - gearWidth - spacing, gBase, 30f * k, k, p, rung, max)
                }
                // The returned height covers this bottom padding, so measuring and drawing agree
                // on the total.
                y = gBase + 6f * k
            }
            return y + 16f * k + extra / 2f
        }

        private fun lines(c: Canvas, rows: TextFit.Fitted, x: Float, top: Float, tf: Typeface, color: Int): Float {
            // The first baseline is 0.727 × size below top, and each later line adds 1.18 × size.
            // The return is the last baseline plus 0.25 × size. For example, size 20 with two
            // lines gives baselines at top+14.5 and top+38.1 and returns top+43.1.
            var baseline = top + rows.size * 0.727f
            rows.lines.forEachIndexed { i, row ->
                if (i > 0) baseline += rows.size * 1.18f
                text(c, row, x, baseline, rows.size, tf, color)
            }
            return baseline + rows.size * 0.25f
        }

        private fun rule(c: Canvas, p: Palette, x0: Float, x1: Float, y: Float, k: Float, extra: Float): Float {
            // Half the extra share goes above the 2k-thick line and half below it, after an 18k
            // gap, so each rule adds one full share.
            val top = y + extra / 2f
            shape.style = Paint.Style.FILL
            shape.color = p.line
            c.drawRect(x0, top, x1, top + k * 2f, shape)
            return top + k * 2f + 18f * k + extra / 2f
        }

        private fun arrow(c: Canvas, cx: Float, cy: Float, r: Float, up: Boolean, color: Int) {
            shape.style = Paint.Style.STROKE
            shape.strokeWidth = 0.36f * r
            shape.strokeCap = Paint.Cap.ROUND
            shape.strokeJoin = Paint.Join.ROUND
            shape.color = color
            // The shaft runs from the opposite side of the centre to the tip, and the two arms go
            // 0.75r sideways and 0.75r back from the tip.
            val tip = if (up) cy - r else cy + r
            val arm = if (up) tip + r * 0.75f else tip - r * 0.75f
            c.drawLine(cx, if (up) cy + r else cy - r, cx, tip, shape)
            c.drawLine(cx, tip, cx - r * 0.75f, arm, shape)
            c.drawLine(cx, tip, cx + r * 0.75f, arm, shape)
        }

        // ── Oś: linia postępu z flagą mety, znacznikiem przystanku i pozycją jadącego.

        private fun axis(ctx: Context, c: Canvas, x: Float, y: Float, w: Float, h: Float, k: Float, p: Palette, progress: Float, stopPos: Float?, stopIcon: Int?, danger: Boolean) {
            // d is the rider dot radius. The track centre sits d + 2k above the bottom of the axis
            // box and ends 8k before the finish flag.
            val d = 13f * k
            val flag = 30f * k
            val centre = y + h - d - k * 2f
            val startX = x + d
            val flagX = x + w - flag
            val endX = flagX - 8f * k
            // Progress is clamped again here, so a value outside 0..1 still keeps the rider on the
            // track.
            val nowX = startX + (endX - startX) * progress.coerceIn(0f, 1f)

            shape.strokeCap = Paint.Cap.ROUND
            shape.style = Paint.Style.STROKE
            shape.strokeWidth = 7f * k
            shape.color = p.track
            c.drawLine(startX, centre, endX, centre, shape)
            shape.color = p.accent
            // The accent segment is skipped at zero progress, so no round-capped dot appears at
            // the start.
            if (nowX > startX) c.drawLine(startX, centre, nowX, centre, shape)

            drawIcon(ctx, c, R.drawable.lc_flag, flagX, centre - flag + 4f * k, flag, p.fg)

            if (stopPos != null && stopIcon != null) {
                // The stop marker uses the same start and end as the rider, so equal fractions
                // line up on the axis.
                val px = startX + (endX - startX) * stopPos.coerceIn(0f, 1f)
                val sz = 34f * k
                val cy = centre - d
                // The marker box sits 10k above the top of the rider dot. The stem below joins its
                // bottom edge to the track.
                val boxTop = cy - 10f * k - sz
                shape.style = Paint.Style.FILL
                shape.color = if (danger) p.danger else p.accent
                val r = 10f * k
                c.drawRoundRect(RectF(px - sz / 2, boxTop, px + sz / 2, boxTop + sz), r, r, shape)
                // Nóżka znacznika do osi.
                val s = 1.5f * k
                c.drawRect(px - s, boxTop + sz, px + s, cy + k * 2f, shape)
                val ic = 22f * k
                // Icon colours on the filled marker are fixed literals rather than palette
                // colours.
                drawIcon(ctx, c, stopIcon, px - ic / 2, boxTop + (sz - ic) / 2, ic, if (danger) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
            }
            // Pozycja jadącego.
            shape.style = Paint.Style.FILL
            // The rider is drawn last so it covers the track and the marker stem. A
            // background-coloured disc with a smaller foreground disc on top leaves a 4k ring.
            shape.color = p.bg
            c.drawCircle(nowX, centre, d, shape)
            shape.color = p.fg
            c.drawCircle(nowX, centre, d - 4f * k, shape)
        }

        // ── Kaseta: słupek na każdy bieg (najwyżej 14), bieżący wyższy i w kolorze akcentu.
        // Gdy słupki byłyby węższe niż 3k, kaseta nie jest rysowana.
        private fun cassette(c: Canvas, x0: Float, x1: Float, baseline: Float, maxH: Float, k: Float, p: Palette, rung: Int, total: Int) {
            // At most 14 bars are drawn. With more gears, a rung at or above 14 highlights no bar.
            val n = total.coerceIn(1, 14)
            val gap = 4f * k
            // Each bar gets an equal share of the span after the gaps, capped at 16k. For example,
            // a 300 px span with 12 gears at k = 1 gives (300 − 44) / 12 ≈ 21.3, capped to 16.
            val w = ((x1 - x0 - gap * (n - 1)) / n).coerceAtMost(16f * k)
            if (w < 3f * k) return
            // The bars are centred inside the available span once their width has been capped.
            val left = x0 + (x1 - x0 - (w * n + gap * (n - 1))) / 2
            shape.style = Paint.Style.FILL
            for (i in 0 until n) {
                val current = i == rung
                val h = if (current) maxH else maxH * 0.6f
                shape.color = if (current) p.accent else p.track
                val sx = left + i * (w + gap)
                c.drawRoundRect(RectF(sx, baseline - h, sx + w, baseline), 3f * k, 3f * k, shape)
            }
        }

        // ── Kafel przystanku; punkty DWA ROWERY dostają gwiazdkę w rogu. ──

        private fun tile(ctx: Context, c: Canvas, x: Float, y: Float, size: Float, k: Float, p: Palette, iconRes: Int, veldaTro: Boolean, danger: Boolean) {
            shape.style = Paint.Style.FILL
            // The fill follows a priority: warning first, then a flagged point, then the
            // translucent tint. The foreground colour below follows the same order.
            shape.color = when {
                danger -> p.danger
                veldaTro -> p.accent
                else -> p.tint
            }
            c.drawRoundRect(RectF(x, y, x + size, y + size), 18f * k, 18f * k, shape)
            val foreground = when {
                danger -> 0xFFFFFFFF.toInt()
                veldaTro -> 0xFF000000.toInt()
                else -> p.accentText
            }
            val ic = size * 0.52f
            drawIcon(ctx, c, iconRes, x + (size - ic) / 2, y + (size - ic) / 2, ic, foreground)
            // The star badge sits on a background-coloured circle centred on the top-right corner.
            // It appears only for a flagged point without a warning.
            if (veldaTro && !danger) {
                val s = 13f * k
                shape.color = p.bg
                c.drawCircle(x + size, y, s, shape)
                drawIcon(ctx, c, R.drawable.lc_star, x + size - s * 0.75f, y - s * 0.75f, s * 1.5f, p.accentText)
            }
        }

        private fun drawIcon(ctx: Context, c: Canvas, res: Int, x: Float, y: Float, size: Float, color: Int) {
            // mutate() keeps the tint from changing other users of the same drawable. A missing
            // drawable is skipped silently.
            val d = ctx.getDrawable(res)?.mutate() ?: return
            d.setTint(color)
            d.setBounds(x.roundToInt(), y.roundToInt(), (x + size).roundToInt(), (y + size).roundToInt())
            d.draw(c)
        }

        private companion object {
            /**
             * layout adds extra six times when the gear row is shown: half at the top, once after
             * the wordmark, once before the average, once for each of three rules, and half at the
             * bottom. Without the gear row it adds five shares, so one share's worth of height
             * stays unused at the bottom.
             */
            const val GAPS = 6f

            /**
             * Any exception or null result from loading the font falls back to the given system
             * typeface.
             */
            fun font(ctx: Context, id: Int, fallback: Typeface): Typeface =
                runCatching { ResourcesCompat.getFont(ctx, id) }.getOrNull() ?: fallback
        }
    }
}

/**
 * Returns the value for the id only from a Streaming state's data point. Every other state, or an
 * id missing from the values, gives null.
 */
internal fun StreamState.liveFlowValue(id: String): Double? =
    (this as? StreamState.Streaming)?.dataPoint?.values?.get(id)
