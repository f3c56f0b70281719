/*
 * Keeps a local copy of server tiles in step with the server, handing the parsed tiles to the
 * store. It reads a tile index, per-region tile lists and gzip-compressed tiles over HTTP, through
 * the Karoo system when it is connected and directly otherwise. Each public operation goes through
 * run, which lets only one operation run at a time, reports progress and errors on a StateFlow and
 * increments dataVersion when the operation ends. The index's generated stamp decides which stored
 * tiles are stale, so the index is read before any tiles are fetched. Region tile lists, the index
 * and the overlay JSON are cached as files under filesDir/v2. Queued user submissions are also
 * posted as JSON.
 */
package pl.veldatro.przystanek.data

import android.content.Context
import io.hammerhead.karooext.KarooSystemService
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import pl.veldatro.przystanek.core.Geo
import pl.veldatro.przystanek.core.Polyline
import pl.veldatro.przystanek.core.TileFormat
import timber.log.Timber

class Downloader(
    context: Context,
    private val karoo: KarooSystemService,
    private val store: PoiStore,
    private val settings: SettingsRepo,
) {
    /**
     * Unknown keys are ignored, so fields the server adds later do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The directory is created at construction, so later writeText calls find it in place.
     */
    private val dir = File(context.filesDir, "v2").apply { mkdirs() }
    private val indexFile = File(dir, "index.json")
    private val overlayFile = File(dir, "dr.json")
    private val mutex = Mutex()

    /**
     * done and total count tiles in the current fetchAll, and error is non-null only after a
     * failed operation.
     */
    data class Progress(val running: Boolean = false, val done: Int = 0, val total: Int = 0,
                        val error: String? = null, val label: String = "")
    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress

    /** Zwiększany po zakończeniu każdej operacji (pobieranie, aktualizacja, usuwanie). */
    private val _dataVersion = MutableStateFlow(0)
    val dataVersion: StateFlow<Int> = _dataVersion

    /** Lokalny indeks (cache). */
    @Volatile
    var index: TileIndex? = load(indexFile) { json.decodeFromString<TileIndex>(it) }
        private set

    /**
     * A missing file, a failed read or a parse error all give null, so a corrupt cache behaves
     * like having no cache.
     */
    private fun <T> load(f: File, parse: (String) -> T): T? = try {
        if (f.exists()) parse(f.readText()) else null
    } catch (e: Exception) { null }

    /**
     * The URL is read from settings on every use, so a changed server applies from the next
     * request; trailing slashes are trimmed to avoid "//" in the paths built below.
     */
    private val base get() = settings.value.serverUrl.trimEnd('/')
    /** Rozmiar kafelka bazowego z indeksu; domyślnie 0,25°. */
    private val baseTileDeg get() = index?.baseTileDeg ?: 0.25

    // --- HTTP -----------------------------------------------------------------------------

    /** Bezpośredni GET, gdy Karoo nie jest połączone. */
    private fun directGet(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 30000
        c.setRequestProperty("User-Agent", "CoffeeRadar")
        try {
            // Any status outside 2xx throws, so only bodies from successful responses are
            // returned.
            if (c.responseCode !in 200..299) throw HttpException("HTTP ${c.responseCode} ($url)")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    suspend fun fetchBytes(url: String): ByteArray = withContext(Dispatchers.IO) { get(url) }

    private suspend fun get(url: String): ByteArray {
        // Przez Karoo, gdy połączone; w przeciwnym razie bezpośrednio.
        return if (karoo.connected) karoo.httpGet(url) else directGet(url)
    }

    /**
     * The gzip magic bytes 0x1F 0x8B are checked first, so a body that arrives already inflated is
     * still decoded as UTF-8 text.
     */
    private fun ungzip(bytes: ByteArray): String =
        if (bytes.size > 2 && bytes[0] == 0x1F.toByte() && bytes[1] == 0x8B.toByte())
            GZIPInputStream(ByteArrayInputStream(bytes)).bufferedReader().use { it.readText() }
        else bytes.decodeToString()

    // --- Indeks / nakładka ----------------------------------------------------------------

    suspend fun refreshIndex(): TileIndex = withContext(Dispatchers.IO) {
        val text = get("$base/index.json").decodeToString()
        val idx = json.decodeFromString<TileIndex>(text)
        // The format check comes before writeText, so an index with an unsupported format never
        // replaces the cached one; the exception becomes the progress error in run.
        require(idx.format == 2) { "Nieobsługiwany format danych ${idx.format}" }
        indexFile.writeText(text)
        index = idx
        idx
    }

    /** Lista kafelków regionu: z lokalnego cache albo pobrana z /r/<id>.txt.gz i zapisana. */
    private suspend fun regionTiles(region: Region, fresh: Boolean): List<Tile> {
        val f = File(dir, "r_${region.id}.txt")
        // With fresh=false an existing cached list is reused; with fresh=true the list is always
        // downloaded and the file is overwritten.
        val text: String = if (!fresh && f.exists()) f.readText() else {
            val t = ungzip(get("$base/r/${region.id}.txt.gz"))
            f.writeText(t)
            t
        }
        // Each non-blank line holds five comma-separated numbers, for example "2,3199,2241,5,6"
        // gives Tile(2, 3199, 2241, 5, 6); a line with fewer fields or a non-number throws.
        return text.lineSequence().filter { it.isNotBlank() }.map { l ->
            val p = l.split(',')
            Tile(p[0].toInt(), p[1].toLong(), p[2].toLong(), p[3].toInt(), p[4].toInt())
        }.toList()
    }

    private suspend fun refreshOverlay() {
        // When the index names no overlay, nothing is downloaded and nothing is reapplied.
        val rel = index?.overlay ?: return
        try {
            val text = ungzip(get("$base/$rel"))
            json.decodeFromString<List<OverlayEntry>>(text) // walidacja przed zapisem
            overlayFile.writeText(text)
        } catch (e: Exception) {
            // A failed download or parse only logs a warning and keeps the previous file, which
            // applyOverlay below still applies.
            Timber.w(e, "Nie udało się pobrać nakładki Dwa Rowery")
        }
        applyOverlay()
    }

    private fun applyOverlay() {
        // With no readable overlay file, the store is left untouched.
        val entries = load(overlayFile) { json.decodeFromString<List<OverlayEntry>>(it) } ?: return
        store.applyOverlay(entries)
    }

    // --- Pobieranie kafelków --------------------------------------------------------------

    private suspend fun fetchTile(generated: String, t: Tile) {
        val bytes = get("$base/t/${t.level}/${t.x}_${t.y}.tsv.gz")
        // The compressed size and the current generated stamp are stored along with the parsed
        // tile.
        store.replaceTile(t.key, generated, bytes.size, TileFormat.parse(ungzip(bytes)))
    }

    /** Jedna operacja naraz (mutex); postęp i ewentualny błąd trafiają do `progress`. */
    private suspend fun run(label: String, block: suspend () -> Unit) = mutex.withLock {
        withContext(Dispatchers.IO) {
            try {
                _progress.value = Progress(true, 0, 0, null, label)
                block()
                _progress.value = _progress.value.copy(running = false)
            } catch (e: Exception) {
                Timber.w(e, "Pobieranie nie powiodło się")
                // The exception is not rethrown; callers return normally and learn of the failure
                // only through progress.error.
                _progress.value = _progress.value.copy(running = false, error = e.message ?: e.toString())
            } finally {
                // This runs after success and failure alike, so observers reload even after a
                // partial download.
                _dataVersion.update { it + 1 }
            }
        }
    }

    private suspend fun fetchAll(label: String, generated: String, todo: List<Tile>) {
        _progress.value = Progress(true, 0, todo.size, null, label)
        // At most three tile downloads run at the same time.
        val sem = Semaphore(3)
        var done = 0
        // When one fetch fails, coroutineScope cancels the sibling downloads and rethrows into
        // run; tiles already stored stay stored.
        coroutineScope {
            todo.map { t ->
                async {
                    sem.withPermit {
                        fetchTile(generated, t)
                        // Increments from concurrent coroutines, and their publication, are
                        // serialised on the Downloader instance, so progress never goes back.
                        synchronized(this@Downloader) {
                            done++
                            _progress.value = Progress(true, done, todo.size, null, label)
                        }
                    }
                }
            }.awaitAll()
        }
    }

    /** Pobiera region: odświeża indeks, dociąga kafelki nieaktualne względem bieżącego
     *  generated, zapisuje region i odświeża nakładkę. */
    suspend fun downloadRegion(region: Region, label: String = region.name) = run(label) {
        val idx = refreshIndex()
        val tiles = regionTiles(region, fresh = true)
        val have = store.tiles()
        // A tile is fetched when its stored stamp differs from the index, for example a stored "A"
        // against a current "B", or when it is missing, because the lookup then gives null.
        fetchAll(label, idx.generated, tiles.filter { have[it.key] != idx.generated })
        // The region is recorded only after every tile has arrived, so a failed download leaves
        // the earlier region record unchanged.
        store.setRegion(region.id, idx.generated, tiles.map { it.key })
        refreshOverlay()
    }

    /** Aktualizuje wszystkie zapisane regiony do bieżącego generated, potem nakładkę. */
    suspend fun updateAll(names: (Region) -> String = { it.name }) = run("") {
        val idx = refreshIndex()
        val owned = store.regions()
        // Only regions that are both in the fresh index and already owned are updated; owned
        // regions missing from the index are left as they are.
        for (region in idx.regions.filter { owned.containsKey(it.id) }) {
            val tiles = regionTiles(region, fresh = true)
            // The stored tiles are read again for each region, so tiles shared with an earlier
            // region are not fetched twice.
            val have = store.tiles()
            fetchAll(names(region), idx.generated, tiles.filter { have[it.key] != idx.generated })
            store.setRegion(region.id, idx.generated, tiles.map { it.key })
        }
        refreshOverlay()
    }

    suspend fun deleteRegion(region: Region, name: String = region.name) = run(name) {
        store.deleteRegion(region.id)
        applyOverlay()
    }

    // --- Trasa ----------------------------------------------------------------------------

    /** Dociąga brakujące kafelki wzdłuż trasy (zapas marginM + 1 km) w bieżącym generated,
     *  bez zmiany zapisanych regionów. */
    suspend fun downloadRoute(route: Polyline, marginM: Double, label: String) = run(label) {
        // The cached index is used when present, so the tiles are stamped with its generated value
        // and not a newer one.
        val idx = this.index ?: refreshIndex()
        val tiles = tilesAlong(idx, route, marginM + 1000)
        val have = store.tiles()
        // Only absent tiles are fetched; stored tiles with an older stamp are kept.
        val todo = tiles.filter { !have.containsKey(it.key) }
        if (todo.isNotEmpty()) fetchAll(label, idx.generated, todo)
        // The overlay is downloaded only when there is no local file; otherwise it is reapplied
        // when new tiles arrived.
        if (!overlayFile.exists()) refreshOverlay() else if (todo.isNotEmpty()) applyOverlay()
    }

    /** Czy wszystkie kafelki wzdłuż trasy (zapas marginM + 1 km) są już pobrane. */
    suspend fun routeCovered(route: Polyline, marginM: Double): Boolean {
        // With no cached index the answer is false, and so is any exception from tilesAlong, which
        // may download missing region lists.
        val idx = this.index ?: return false
        val have = store.tiles()
        return try {
            tilesAlong(idx, route, marginM + 1000).all { have.containsKey(it.key) }
        } catch (_: Exception) { false }
    }

    /** Kafelki regionów przecinających obwiednię trasy, leżące w kafelkach bazowych
     *  wokół punktów trasy próbkowanych co 2 km. */
    private suspend fun tilesAlong(idx: TileIndex, route: Polyline, marginM: Double): List<Tile> {
        val rb = route.bbox()
        // Indices 0 and 2 of each region bbox are widened by the margin in degrees, and 1 and 3 by
        // twice that; a bbox without exactly four values excludes the region.
        val degLat = marginM / Geo.M_PER_DEG
        val regions = idx.regions.filter { r ->
            val b = r.bbox
            b.size == 4 &&
                b[0] - degLat < rb[2] && b[2] + degLat > rb[0] &&
                b[1] - 2 * degLat < rb[3] && b[3] + 2 * degLat > rb[1]
        }
        // The base-tile column goes in the upper 32 bits and the row in the lower 32.
        val needKeys = HashSet<Long>() // level-0, klucz x<<32|y
        var d = 0.0
        // One step past the end, clamped to it, so the route end is a sample too.
        while (d < route.length + 2000.0) {
            // For a 4500 m route the samples fall at 0, 2000, 4000 and then 4500 (d=6000,
            // clamped); at d=8000 the loop stops.
            val at = d.coerceAtMost(route.length)
            val segIndex = route.segmentAt(at)
            // The sample lies at `at` itself, between the segment's two points, so a long segment is
            // sampled along its whole length and not only at its start.
            val next = (segIndex + 1).coerceAtMost(route.size - 1)
            val seg = route.cumulative[next] - route.cumulative[segIndex]
            // A zero-length segment gives f=0, so the sample is its first point.
            val f = if (seg > 0) (at - route.cumulative[segIndex]) / seg else 0.0
            val lat0 = route.lats[segIndex] + (route.lats[next] - route.lats[segIndex]) * f
            val lon0 = route.lons[segIndex] + (route.lons[next] - route.lons[segIndex]) * f
            val dLon = marginM / Geo.metersPerDegLon(lat0)
            // A 3x3 grid of offsets around each sample covers the margin on every side.
            for (lat in listOf(lat0 - degLat, lat0, lat0 + degLat))
                for (lon in listOf(lon0 - dLon, lon0, lon0 + dLon)) {
                    // With 0.25° base tiles, lon 19.93 gives floor(199.93/0.25)=799 and lat 50.06
                    // gives floor(140.06/0.25)=560.
                    val wx = floor((lon + 180) / baseTileDeg).toLong()
                    val wy = floor((lat + 90) / baseTileDeg).toLong()
                    needKeys += (wx shl 32) or wy
                }
            d += 2000.0
        }
        // Region lists come from the file cache when present; regions overlap, so duplicate tile
        // keys are dropped.
        return regions.flatMap { regionTiles(it, fresh = false) }
            .distinctBy { it.key }
            .filter { t ->
                val k = (1L shl t.level)
                ((t.x / k) shl 32) or (t.y / k) in needKeys
            }
    }

    // --- Zgłoszenia — prosty POST JSON ----------------------------------------------------

    private fun directPost(url: String, body: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 15000
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("User-Agent", "CoffeeRadar")
        try {
            // The body has to be written before responseCode is read, because reading the code
            // sends the request.
            c.outputStream.use { it.write(body.encodeToByteArray()) }
            if (c.responseCode !in 200..299) throw HttpException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    companion object { const val SUBMIT_URL = "https://places.example/api_add_place.php" }

    /** Wysyłka niezsynchronizowanych zgłoszeń; zwraca liczbę wysłanych. */
    suspend fun syncSubmissions(): Int = withContext(Dispatchers.IO) {
        var sent = 0
        // Only submissions with no sentMs are sent, so already sent ones are never posted again.
        for (s in store.submissions().filter { it.sentMs == null }) {
            // Each text field goes through jsonStr for quoting and escaping; a blank name gets a
            // default text and the city is sent empty.
            val body = """{"name":${jsonStr(s.name.ifBlank { "Zgłoszenie z Karoo" })},"city":"",""" +
                """"lat":${s.lat},"lng":${s.lon},"category":${jsonStr(s.drCategory)},""" +
                """"desc":${jsonStr("Dodane z Coffee Radar na Karoo")}}"""
            try {
                val resp = if (karoo.connected)
                    karoo.http("POST", SUBMIT_URL, body.encodeToByteArray(),
                        mapOf("Content-Type" to "application/json"))
                else directPost(SUBMIT_URL, body)
                // A submission is marked sent only when the response contains "success"; otherwise
                // it stays queued for the next call.
                if (resp.decodeToString().contains("success")) { store.markSent(s.id); sent++ }
            } catch (e: Exception) {
                Timber.i(e, "Zgłoszenie poczeka na sieć")
                // The first exception ends the loop; submissions sent before it stay marked, and
                // the count covers them.
                break // bez sieci nie ma sensu iść dalej
            }
        }
        sent
    }

    /**
     * JsonPrimitive.toString() gives a quoted, escaped JSON string literal.
     */
    private fun jsonStr(s: String) = JsonPrimitive(s).toString()
}
