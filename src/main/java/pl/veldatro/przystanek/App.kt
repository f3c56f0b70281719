/*
 * Builds the app's shared services once in onCreate and exposes them through the static instance.
 * Settings come first because the text locale and the Downloader read them, and store and karoo
 * must exist before the Downloader, which Photos needs. syncSubmissionsLater sends pending
 * submissions in the background on an IO scope.
 */
package pl.veldatro.przystanek

import android.app.Application
import android.content.Context
import io.hammerhead.karooext.KarooSystemService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pl.veldatro.przystanek.data.Downloader
import pl.veldatro.przystanek.data.Photos
import pl.veldatro.przystanek.data.PoiStore
import pl.veldatro.przystanek.data.SettingsRepo
import pl.veldatro.przystanek.engine.RideEngine
import pl.veldatro.przystanek.engine.Texts
import timber.log.Timber
import java.util.Locale

class App : Application() {
    lateinit var settings: SettingsRepo
        private set
    lateinit var store: PoiStore
        private set
    lateinit var karoo: KarooSystemService
        private set
    lateinit var downloader: Downloader
        private set
    lateinit var engine: RideEngine
        private set
    lateinit var photos: Photos
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and later launches.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so it is already set while the services below are built.
        instance = this
        settings = SettingsRepo(this)
        // teksty silnika w wybranym języku
        val lang = Lang.resolve(settings.value.language)
        // Lang.resolve falls back to the system language, then "pl". For example, setting "it" on
        // an English device gives "en".
        Texts.locale = Locale(lang)
        store = PoiStore(this)
        karoo = KarooSystemService(this)
        // The callback only logs, and the connection state is not kept.
        karoo.connect { connected -> Timber.i("Karoo connected=$connected") }
        downloader = Downloader(this, karoo, store, settings)
        engine = RideEngine(this)
        photos = Photos(this, downloader)
    }

    /** Wysyła w tle niewysłane zgłoszenia, o ile jakieś są. */
    fun syncSubmissionsLater() {
        appScope.launch {
            try {
                // Syncs only if at least one submission has no sentMs. Errors are logged and
                // dropped, and a later call retries.
                if (store.submissions().any { it.sentMs == null }) downloader.syncSubmissions()
            } catch (e: Exception) {
                Timber.i(e, "Zgłoszenia poczekają")
            }
        }
    }

    /** Kontekst w ustawionym języku. */
    fun localized(base: Context = this): Context =
        Lang.wrap(base, settings.value.language)

    companion object {
        lateinit var instance: App
            private set
    }
}
