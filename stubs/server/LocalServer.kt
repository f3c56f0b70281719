// Stand-in for the data server (serverUrl, default https://server.example/coffee-radar/v2), the
// places server (https://places.example, submissions) and Wikimedia Commons thumbnails
// (https://upload.wikimedia.org), which can't be had here. One small HTTP server on a loopback
// port; every answer is computed from places.tsv, overlay.json and img/ beside this file.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Paths, as the app asks for them once a host maps server.example, places.example and
 * upload.wikimedia.org to [base]:
 *  - GET  /coffee-radar/v2/index.json, /r/<region>.txt.gz, /t/0/<x>_<y>.tsv.gz, /dr.json.gz
 *  - POST /api_add_place.php (kept in [submissions])
 *  - GET  /wikipedia/commons/thumb/<h>/<hh>/<file>/<w>px-<file>[.png] (img/<file>)
 * Anything else is 404.
 */
class LocalServer(private val dir: File = File("stubs/server")) {
    class Place(val region: String, val lat: Double, val lon: Double, val row: String)
    class Area(val id: String, val iso: String, val name: String)

    /** Index format and generated stamp served; a host may change them (new data, old client). */
    @Volatile var format = 2
    @Volatile var generated: String = Instant.ofEpochMilli(
        maxOf(File(dir, "places.tsv").lastModified(), File(dir, "overlay.json").lastModified())
    ).truncatedTo(ChronoUnit.SECONDS).toString()

    /** Accepted submissions, in arrival order, for the host to read. */
    val submissions: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())

    private val areas = ArrayList<Area>()
    private val places = ArrayList<Place>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        var region = ""
        File(dir, "places.tsv").forEachLine { line ->
            when {
                line.isBlank() || line.startsWith("#") -> {}
                line.startsWith("@") -> line.substring(1).split('\t').let {
                    areas += Area(it[0], it[1], it[2]); region = it[0]
                }
                else -> {
                    val f = line.split('\t').toMutableList()
                    while (f.size < 14) f += ""
                    f[11] = f[11].replace('|', '\u001F')
                    places += Place(region, f[1].toDouble(), f[2].toDouble(), f.joinToString("\t"))
                }
            }
        }
    }

    /** http://127.0.0.1:<port>, valid after [start]. */
    val base: String get() = "http://127.0.0.1:${http!!.address.port}"
    /** The data server's URL, for the serverUrl setting. */
    val dataUrl: String get() = "$base$DATA"

    fun start(): LocalServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        http = s
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
    }

    // --- computed data --------------------------------------------------------------------

    private fun tileOf(p: Place): Pair<Long, Long> =
        floor((p.lon + 180) / TILE_DEG).toLong() to floor((p.lat + 90) / TILE_DEG).toLong()

    /** The tile's rows: exactly the places of the list that lie in it; null for an empty tile. */
    private fun tile(x: Long, y: Long): ByteArray? {
        val rows = places.filter { tileOf(it) == x to y }.map { it.row }
        if (rows.isEmpty()) return null
        return gzip((listOf("#przystanek v2") + rows).joinToString("\n", postfix = "\n"))
    }

    private fun regionTiles(id: String): List<Pair<Long, Long>> =
        places.filter { it.region == id }.map { tileOf(it) }.distinct()

    private fun regionList(id: String): String = regionTiles(id).joinToString("") { (x, y) ->
        "0,$x,$y,${places.count { tileOf(it) == x to y }},${tile(x, y)!!.size}\n"
    }

    private fun index(): String = buildJsonObject {
        put("format", format)
        put("generated", generated)
        put("baseTileDeg", TILE_DEG)
        put("attribution", "© OpenStreetMap contributors (ODbL)")
        put("overlay", OVERLAY)
        putJsonArray("regions") {
            for (a in areas) addJsonObject {
                val mine = places.filter { it.region == a.id }
                val tiles = regionTiles(a.id)
                put("id", a.id); put("iso", a.iso); put("name", a.name)
                putJsonArray("bbox") {
                    add(mine.minOf { it.lat }); add(mine.minOf { it.lon })
                    add(mine.maxOf { it.lat }); add(mine.maxOf { it.lon })
                }
                put("n", mine.size); put("tiles", tiles.size)
                put("bytes", tiles.sumOf { (x, y) -> tile(x, y)!!.size.toLong() })
            }
        }
    }.toString()

    // --- HTTP -----------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "POST" && path == SUBMIT) return submit(ex)
        if (ex.requestMethod != "GET") return send(ex, 404, NOT_FOUND)
        val data = path.removePrefix(DATA)
        val tileMatch = Regex("/t/0/(\\d+)_(\\d+)\\.tsv\\.gz").matchEntire(data)
        val regionMatch = Regex("/r/([^/]+)\\.txt\\.gz").matchEntire(data)
        val body: ByteArray? = when {
            !path.startsWith(DATA) -> if (path.startsWith(THUMB)) thumb(path.removePrefix(THUMB)) else null
            data == "/index.json" -> index().encodeToByteArray()
            data == "/$OVERLAY" -> gzip(File(dir, "overlay.json").readText())
            tileMatch != null -> tile(tileMatch.groupValues[1].toLong(), tileMatch.groupValues[2].toLong())
            regionMatch != null && areas.any { it.id == regionMatch.groupValues[1] } ->
                gzip(regionList(regionMatch.groupValues[1]))
            else -> null
        }
        if (body == null) send(ex, 404, NOT_FOUND) else send(ex, 200, body)
    }

    /** <h>/<hh>/<file>/<width>px-<file>[.png]: the stored image of that name, if the hash fits. */
    private fun thumb(rest: String): ByteArray? {
        val p = rest.split('/')
        if (p.size != 4) return null
        val hash = MessageDigest.getInstance("MD5").digest(p[2].toByteArray())
            .joinToString("") { "%02x".format(it) }
        val ok = p[0] == hash.substring(0, 1) && p[1] == hash.substring(0, 2) &&
            Regex("\\d+px-" + Regex.escape(p[2]) + "(\\.png)?").matches(p[3])
        // The width in the last path part is only matched, never applied, so the stored file comes
        // back at its own size, whereas Wikimedia Commons scales the thumbnail to the asked width.
        return File(dir, "img/${p[2]}").takeIf { ok && !p[2].contains("..") && it.isFile }?.readBytes()
    }

    /** Lat, lng and category of a submission, the identity of the place it proposes. */
    private fun placeOf(o: JsonObject) = listOf("lat", "lng", "category").map { (o[it] as? JsonPrimitive)?.content }

    private fun submit(ex: HttpExchange) {
        val obj = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
        val place = obj?.let(::placeOf)
        if (place == null || place[0]?.toDoubleOrNull() == null || place[1]?.toDoubleOrNull() == null || place[2].isNullOrBlank())
            return send(ex, 400, """{"error":"lat, lng and category are required"}""".encodeToByteArray())
        // The same place (position and category) submitted again is refused without an HTTP error.
        val id = synchronized(submissions) {
            if (submissions.any { placeOf(it) == place }) 0 else { submissions += obj!!; submissions.size }
        }
        send(ex, 200, (if (id == 0) """{"error":"already submitted"}""" else """{"success":true,"id":$id}""").encodeToByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun gzip(text: String): ByteArray = ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use { it.write(text.encodeToByteArray()) }
    }.toByteArray()

    companion object {
        const val TILE_DEG = 0.25
        const val DATA = "/coffee-radar/v2"
        const val OVERLAY = "dr.json.gz"
        const val SUBMIT = "/api_add_place.php"
        const val THUMB = "/wikipedia/commons/thumb/"
        private val NOT_FOUND = "not found".encodeToByteArray()
    }
}

/** Runs the server until the process ends; prints the base URL to point the hosts at. */
fun main(args: Array<String>) {
    val s = LocalServer(File(args.firstOrNull() ?: "stubs/server")).start()
    println(s.base)
    Thread.currentThread().join()
}
