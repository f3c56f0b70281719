/*
 * Runs a Karoo extension service. On creation it starts the app's engine and, once the Karoo link
 * is up, keeps the launcher background in step with the settings. It registers five next-stop
 * fields, each filtered by a category set, where null means no filter, plus one dashboard field.
 * The map overlay turns the engine's symbol stream into show and hide effects. Bonus actions call
 * the engine or open MainActivity on a chosen tab, with short in-ride alerts as feedback. All
 * coroutines share one scope, which onDestroy cancels before it stops the engine.
 */
package pl.veldatro.przystanek.extension

import android.content.Intent
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.models.ApplyLauncherBackground
import io.hammerhead.karooext.models.HideSymbols
import io.hammerhead.karooext.models.InRideAlert
import io.hammerhead.karooext.models.MapEffect
import io.hammerhead.karooext.models.ShowSymbols
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.ui.MainActivity

class PrzystanekExtension : KarooExtension(EXTENSION_ID, "0.4.1") {

    private val app get() = application as App
    /**
     * A SupervisorJob lets the background job and each map job fail without cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The list is lazy, so it is built once, on first access.
     */
    override val types: List<DataTypeImpl> by lazy {
        listOf(
            NextStopDataType(EXTENSION_ID, "next-stop", null),
            NextStopDataType(
                EXTENSION_ID, "next-food",
                setOf(
                    Category.COFFEE, Category.BAKERY, Category.FOOD,
                    Category.FASTFOOD, Category.ICECREAM, Category.SHOP,
                ),
            ),
            NextStopDataType(EXTENSION_ID, "next-water", setOf(Category.WATER)),
            NextStopDataType(EXTENSION_ID, "next-bike", setOf(Category.BIKESHOP, Category.REPAIR)),
            NextStopDataType(
                EXTENSION_ID, "next-sight",
                setOf(Category.HISTORIC, Category.MUSEUM, Category.VIEWPOINT, Category.NATURE),
            ),
            DashboardDataType(EXTENSION_ID, "dashboard"),
        )
    }

    override fun onCreate() {
        super.onCreate()
        app.engine.start()
        // Tło ekranu startowego (ApplyLauncherBackground) – czeka na połączenie z Karoo.
        scope.launch { syncLauncherBackground() }
    }

    @Suppress("DEPRECATION")
    private suspend fun syncLauncherBackground() {
        // Czekaj na połączenie z Karoo, potem aplikuj tylko zmiany ustawienia tła.
        while (!app.karoo.connected) delay(1_000)
        // Only changes to the (enabled, url) pair reach collect, but the first value is delivered
        // too, so the applied background is checked against the settings at startup.
        app.settings.state
            .map { it.launcherBackground to it.launcherBackgroundUrl }
            .distinctUntilChanged()
            .collect { (enabled, url) ->
                val desired = if (enabled) url else null
                val applied = app.settings.value.launcherBackgroundApplied
                if (desired == applied) return@collect
                if (desired == null && applied == null) return@collect
                // The applied value is stored only when dispatch returns true, so a failed
                // dispatch leaves it unchanged for the next comparison.
                if (app.karoo.dispatch(ApplyLauncherBackground(desired))) {
                    app.settings.update { it.copy(launcherBackgroundApplied = desired) }
                }
            }
    }

    override fun onDestroy() {
        scope.cancel()
        app.engine.stop()
        super.onDestroy()
    }

    // Nakładka mapowa: pokazujemy nowe symbole i ukrywamy te, które zniknęły.
    override fun startMap(emitter: Emitter<MapEffect>) {
        val job = scope.launch {
            // shown holds the ids sent last time; each map session's job starts with an empty set.
            var shown = emptySet<String>()
            app.engine.mapSymbols.collect { current ->
                val currIds = current.map { it.id }.toSet()
                // For example, shown {a,b} and current ids {b,c} give a hide of [a], then a show
                // of b and c, so b is sent again on every update.
                val toHide = shown - currIds
                if (toHide.isNotEmpty()) emitter.onNext(HideSymbols(toHide.toList()))
                if (current.isNotEmpty()) emitter.onNext(ShowSymbols(current))
                shown = currIds
            }
        }
        // Cancelling the emitter cancels this job and stops collection.
        emitter.setCancellable { job.cancel() }
    }

    override fun onBonusAction(actionId: String) {
        // Strings come from app.localized() rather than from this service's own resources.
        val localizedContext = app.localized()
        when (actionId) {
            ACTION_NAVIGATE -> {
                // A false result gives the "nothing nearby" alert instead.
                if (!app.engine.navigateToLastAlert()) {
                    toast(localizedContext.getString(R.string.nothing_nearby))
                }
            }
            ACTION_MUTE -> {
                app.engine.muteForHour()
                toast(localizedContext.getString(R.string.muted_hour))
            }
            ACTION_STOP -> {
                app.engine.markStop()
                toast(localizedContext.getString(R.string.stop_marked))
            }
            // NEW_TASK is needed because the activity is started from a service, not an activity
            // context.
            ACTION_ADD -> startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_ADD),
            )
            ACTION_LIST -> startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_ROUTE),
            )
        }
    }

    /**
     * Every message uses one fixed alert id and icon and closes after 3000 ms; the result of
     * dispatch is ignored.
     */
    private fun toast(text: String) {
        app.karoo.dispatch(
            InRideAlert(
                id = "przystanek-info",
                icon = R.drawable.lcw_coffee,
                title = text,
                detail = null,
                autoDismissMs = 3000,
                backgroundColor = R.color.alert_bg,
                textColor = R.color.alert_text,
            ),
        )
    }

    companion object {
        /**
         * This id is passed both to the base class and to every data type.
         */
        const val EXTENSION_ID = "coffeeradar"
        const val ACTION_NAVIGATE = "navigate"
        const val ACTION_MUTE = "mute"
        const val ACTION_STOP = "stop"
        const val ACTION_ADD = "add"
        const val ACTION_LIST = "list"
    }
}
