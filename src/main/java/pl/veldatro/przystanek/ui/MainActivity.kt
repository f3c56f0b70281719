package pl.veldatro.przystanek.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.Lang
import pl.veldatro.przystanek.core.AppSettings
import java.util.Locale

/**
 * Jedno androidowe Activity niosące całą aplikację Compose; zakładki żyją wewnątrz [Root].
 * Extra `tab` wybiera zakładkę startową.
 */
class MainActivity : ComponentActivity() {

    /**
     * These Int values travel in EXTRA_TAB. Keep them stable, because any intent carrying them
     * picks the start tab.
     */
    companion object {
        const val EXTRA_TAB = "tab"
        const val TAB_ROUTE = 0
        const val TAB_MAPS = 1
        const val TAB_SETTINGS = 2
        const val TAB_ADD = 3
    }

    private val app get() = application as App

    /** Stosuje zapisany język interfejsu, żeby cały `context.getString()` tej aktywności działał
     *  w wybranym języku. Odświeża się przy `recreate()`. */
    override fun attachBaseContext(newBase: Context) {
        // This uses App.instance because `application`, and so `app`, is not yet assigned when
        // attachBaseContext runs.
        super.attachBaseContext(Lang.wrap(newBase, App.instance.settings.value.language))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extra, the route tab opens. recreate() keeps the same intent, so the tab choice
        // repeats.
        val startTab = intent.getIntExtra(EXTRA_TAB, TAB_ROUTE)
        setContent {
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
        fill: android.widget.FrameLayout,
        activity: MainActivity,
        w: Int, h: Int, rebuild: Boolean, heavySauce: Boolean, heavySaucePl: Boolean, curated: Boolean,
    ) {
        fill.removeAllViews()
        val type = pl.veldatro.przystanek.extension.DashboardDataType("coffeeradar", "dashboard")
        // Sizes ≤ 0 take the container's width and height, which stay 0 until fill has been laid
        // out.
        val view = type.previewViews(activity, if (w > 0) w else fill.width, if (h > 0) h else fill.height, rebuild, heavySauce, heavySaucePl, curated).apply(activity, fill)
        fill.addView(view, android.widget.FrameLayout.LayoutParams(if (w > 0) w else android.widget.FrameLayout.LayoutParams.MATCH_PARENT, if (h > 0) h else android.widget.FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun invokeShow(show: Function0<Unit>) = show.invoke()

    override fun onStart() {
        super.onStart()
        // The engine runs only between onStart and onStop, pairing with the stop below.
        app.engine.start()   // tylko wtedy, gdy UI jest widoczne
        // Podłap czekające wysyłki — tylko gdy UI jest widoczne, bez pętli w tle.
        app.syncSubmissionsLater()
    }

    override fun onStop() {
        // The engine is stopped before super.onStop, mirroring the start that came after
        // super.onStart.
        app.engine.stop()
        super.onStop()
    }
}
