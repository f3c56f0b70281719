/*
 * Hosts the whole Compose app in one activity. The activity applies the saved language when its
 * context is attached, reads the start tab from the intent and hands it to Root, and ties the app
 * engine to visibility by starting it in onStart and stopping it in onStop. Root collects settings
 * and engine state, derives dark mode, and shows either the add-place screen, a place detail
 * screen, or the tab row with the route, maps or settings screen. Tabs draws that row, and
 * FieldPreview renders NextStopDataType views at fixed pixel sizes.
 */
package pl.veldatro.przystanek.ui

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.Lang
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.AppSettings
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.FieldTheme
import pl.veldatro.przystanek.extension.DashboardDataType
import pl.veldatro.przystanek.extension.NextStopDataType

/**
 * Jedno androidowe Activity niosące całą aplikację Compose; zakładki żyją wewnątrz [Root].
 * Extra `tab` wybiera zakładkę startową.
 */
class MainActivity : ComponentActivity() {

    /**
     * TAB_ROUTE, TAB_MAPS and TAB_SETTINGS are the idx values used in Tabs and in Root's `when
     * (tab)`. TAB_ADD is never a tab index: Root turns it into showAddPlace over the route tab.
     */
    companion object {
        const val EXTRA_TAB = "tab"
        const val TAB_ROUTE = 0
        const val TAB_MAPS = 1
        const val TAB_SETTINGS = 2
        const val TAB_ADD = 3
    }

    /**
     * Casts the activity's application to App; engine and settings are reached through it.
     */
    private val app get() = application as App

    /** Stosuje zapisany język interfejsu, żeby cały `context.getString()` tej aktywności działał
     *  w wybranym języku. Odświeża się przy `recreate()`. */
    override fun attachBaseContext(newBase: Context) {
        // The language is read only when the context is attached, so a changed language shows up
        // only after recreate(), which onCreate passes to Root as onLanguageChanged.
        super.attachBaseContext(Lang.wrap(newBase, App.instance.settings.value.language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to TAB_ROUTE when the intent has no `tab` extra.
        val startTab = intent.getIntExtra(EXTRA_TAB, TAB_ROUTE)
        setContent {
            // darkOverride is null here, so the theme follows the saved fieldTheme, and the
            // recreate lambda becomes onLanguageChanged.
            Root(
                app,
                startTab,
                null,
                { recreate() },
            )
        }
    }

    /** Profil demo o kluczu `demo-<nazwa małymi literami>`. */
    private fun withDemoProfile(name: String, s: AppSettings): AppSettings =
        s.withKarooProfile("demo-" + name.lowercase(Locale.ROOT), name)

    /** Ustawia język interfejsu. */
    private fun withLanguage(lang: String, s: AppSettings): AppSettings = s.copy(language = lang)

    /** Renderuje podgląd płytki dashboardu w [fill]; wymiary ≤ 0 oznaczają rozmiar kontenera. */
    private fun showPreview(
        fill: FrameLayout,
        activity: MainActivity,
        w: Int, h: Int, dark: Boolean, live: Boolean, gear: Boolean, longText: Boolean,
    ) {
        // Clears the previous preview so repeated calls replace the tile instead of stacking
        // views.
        fill.removeAllViews()
        val type = DashboardDataType("coffeeradar", "dashboard")
        // A width or height of 0 or less falls back to the container's size; for example w = 0 in
        // a 480 px wide fill renders the tile 480 px wide, and the layout params below use
        // MATCH_PARENT for it.
        val view = type.previewViews(activity, if (w > 0) w else fill.width, if (h > 0) h else fill.height, dark, live, gear, longText).apply(activity, fill)
        fill.addView(view, FrameLayout.LayoutParams(if (w > 0) w else FrameLayout.LayoutParams.MATCH_PARENT, if (h > 0) h else FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun invokeShow(show: Function0<Unit>) = show.invoke()

    override fun onStart() {
        super.onStart()
        // The engine runs only between onStart and onStop.
        app.engine.start()   // tylko wtedy, gdy UI jest widoczne
        // Podłap czekające wysyłki — tylko gdy UI jest widoczne, bez pętli w tle.
        app.syncSubmissionsLater()
    }

    override fun onStop() {
        // Stopped before super.onStop, mirroring the start in onStart.
        app.engine.stop()
        super.onStop()
    }
}

@Composable
fun Root(app: App, initialTab: Int, darkOverride: Boolean?, onLanguageChanged: () -> Unit) {
    // collectAsState recomposes Root whenever settings or ride state emit a new value.
    val settings by app.settings.state.collectAsState()
    val rideState by app.engine.state.collectAsState()
    val systemDark = isSystemInDarkTheme()
    // darkOverride takes precedence. In AUTO the UI is dark if the system is dark or
    // rideState.sunDown is set, so a light system theme after sunset still gives dark mode.
    val darkMode = darkOverride ?: when (settings.fieldTheme) {
        FieldTheme.DARK -> true
        FieldTheme.LIGHT -> false
        FieldTheme.AUTO -> systemDark || rideState.sunDown
    }
    // 0=Najbliżej, 1=Mapa, 2=Ustawienia
    var tab by remember { mutableIntStateOf(if (initialTab == MainActivity.TAB_ADD) MainActivity.TAB_ROUTE else initialTab) }
    // A non-null selection opens PlaceScreen in place of the tabs.
    var selectedPlace by remember { mutableStateOf<Selected?>(null) }
    // TAB_ADD is not a tab: it opens the add-place screen over the route tab, so closing it lands
    // on the first tab.
    var showAddPlace by remember { mutableStateOf(initialTab == MainActivity.TAB_ADD) }

    CoffeeRadarTheme(dark = darkMode) {
        val t = LocalTokens.current
        Column(Modifier.fillMaxSize().background(t.bg)) {
            // Branch order sets priority: add-place covers a selected place, and a selected place
            // covers the tabs, while the tab value survives underneath.
            when {
                showAddPlace -> {
                    // BackHandler is composed only inside this branch, so Back closes the overlay
                    // here and the tab screen otherwise keeps the default Back behaviour.
                    BackHandler { showAddPlace = false }
                    AddPlaceScreen(app) { showAddPlace = false }
                }
                selectedPlace != null -> {
                    // Podgląd wybranego miejsca.
                    BackHandler { selectedPlace = null }
                    // Snapshot of the selection; the `when` condition has just checked it is
                    // non-null.
                    val s = selectedPlace!!
                    PlaceScreen(app, s, rideState.imperial, { selectedPlace = null }) {
                        // navigateTo reads the poi before selectedPlace is cleared, and clearing
                        // it returns to the tab view.
                        app.engine.navigateTo(selectedPlace!!.poi); selectedPlace = null
                    }
                }
                else -> {
                    Tabs(selected = tab, onSelect = { tab = it })
                    // Any value other than TAB_ROUTE or TAB_MAPS shows SettingsScreen.
                    when (tab) {
                        MainActivity.TAB_ROUTE -> RouteScreen(
                            app,
                            onOpen = { selectedPlace = it },
                            onAdd = { showAddPlace = true },
                            onMaps = { tab = MainActivity.TAB_MAPS },
                        )
                        MainActivity.TAB_MAPS -> MapsScreen(app)
                        else -> SettingsScreen(app, onLanguageChanged)
                    }
                }
            }
        }
    }
}

@Composable
private fun Tabs(selected: Int, onSelect: (Int) -> Unit) {
    val t = LocalTokens.current
    // Reads engine state through App.instance; routeMode switches the first tab's label between
    // route and nearby.
    val route by App.instance.engine.state.collectAsState()
    val tabs = listOf(
        Triple(if (route.routeMode) R.string.tab_route else R.string.tab_nearby, R.drawable.lc_route, MainActivity.TAB_ROUTE),
        Triple(R.string.tab_maps, R.drawable.lc_map, MainActivity.TAB_MAPS),
        Triple(R.string.tab_settings, R.drawable.lc_settings, MainActivity.TAB_SETTINGS),
    )
    Row(Modifier.fillMaxWidth().background(t.surface)) {
        // idx is the MainActivity tab constant, compared with `selected` to mark the active tab.
        tabs.forEach { (labelRes, icon, idx) ->
            val active = selected == idx
            // weight(1f) gives each tab an equal share of the row width, at least 56 dp tall.
            Column(
                Modifier.weight(1f).heightIn(min = 56.dp)
                    .clickable(role = Role.Tab) { onSelect(idx) }
                    .padding(top = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LcIcon(icon, tint = if (active) t.accentText else t.textMuted, size = iconSm)
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(labelRes),
                    style = Type.meta.copy(fontWeight = if (active) FontWeight.ExtraBold else FontWeight.SemiBold),
                    color = if (active) t.text else t.textMuted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                // The inactive underline is drawn in the surface colour, so it still takes its 3
                // dp and labels do not shift when the selection changes.
                Box(Modifier.fillMaxWidth(0.6f).height(3.dp).background(if (active) t.accent else t.surface))
            }
        }
    }
    // 1dp kreska pod paskiem zakładek.
    Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))
}

/** Podgląd pól w rzeczywistych rozmiarach widgetów. */
@Composable
fun FieldPreview() {
    val ctx = LocalContext.current
    val t = LocalTokens.current
    // Density converts device pixels to dp for the frame size: 480 px at density 2 gives 240 dp.
    val density = ctx.resources.displayMetrics.density
    val types = listOf(
        NextStopDataType("coffeeradar", "next-stop", null),
        NextStopDataType("coffeeradar", "next-water", setOf(Category.WATER)),
    )
    // Rozmiary widgetów w px urządzenia.
    val sizes = listOf(480 to 160, 240 to 160, 240 to 110)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeader("Podgląd pól (test)")
        // Builds six previews, metric and imperial for each of the three sizes. The 480 px wide
        // ones use the next-stop type and the narrower ones next-water, and update empties the
        // frame before adding a fresh view.
        for (imperial in listOf(false, true)) for ((wPx, hPx) in sizes) AndroidView(
            factory = { c -> FrameLayout(c) },
            modifier = Modifier.width((wPx / density).dp).height((hPx / density).dp)
                .border(1.dp, t.accent),   // granica faktycznego rozmiaru widgetu
            update = { frame ->
                frame.removeAllViews()
                val nsd = types[if (wPx == 480) 0 else 1]
                frame.addView(nsd.previewViews(ctx, wPx, hPx, imperial).apply(ctx, frame))
            }
        )
    }
}
