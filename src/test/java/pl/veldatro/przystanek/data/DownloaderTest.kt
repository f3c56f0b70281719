/*
 * Exercises Downloader together with PoiStore and SettingsRepo under Robolectric, against a
 * LocalServer over the stubs/server folder. Each test starts a fresh server, installs KarooStandIn
 * with the server's base as hostBase, and connects a KarooSystemService, so the Downloader's
 * requests reach the local server. tearDown uninstalls KarooStandIn before stopping the server.
 * The tests download, update, delete and fail regions and routes, query stored places, sync
 * submissions and fetch photos, checking the store and the Downloader's progress after each step.
 */
package pl.veldatro.przystanek.data

import android.app.Application
import io.hammerhead.karooext.KarooSystemService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.PoiFlags
import pl.veldatro.przystanek.core.Polyline
import stubs.karoo.KarooStandIn
import stubs.server.LocalServer

/** Map data, submissions and photos against stubs/server, reached through the Karoo stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloaderTest {
    /**
     * A getter, so each access returns the application Robolectric made for the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer
    private lateinit var device: KarooStandIn
    private lateinit var settings: SettingsRepo
    private lateinit var store: PoiStore
    private lateinit var downloader: Downloader

    @Before
    fun setUp() {
        // Started first, because KarooStandIn needs server.base for its hostBase.
        server = LocalServer(File("stubs/server")).start()
        device = KarooStandIn.install().apply { hostBase = server.base }
        settings = SettingsRepo(ctx)
        store = PoiStore(ctx)
        // Connected, unlike the Downloader built in refreshIndexDirectly, so this one's requests
        // go through the Karoo service.
        downloader = Downloader(ctx, KarooSystemService(ctx).apply { connect() }, store, settings)
    }

    @After
    fun tearDown() {
        KarooStandIn.uninstall()
        server.stop()
    }

    /**
     * Fetches the index anew on every call and picks the region by id, throwing if the index lacks
     * it.
     */
    private fun region(id: String) = runBlocking { downloader.refreshIndex() }.regions.first { it.id == id }
    private fun download(id: String) = runBlocking { downloader.downloadRegion(region(id)) }

    @Test
    fun refreshIndexDirectlyAndRefusesOtherFormats() = runBlocking {
        // Not connected to the Karoo: the direct GET of serverUrl.
        val direct = Downloader(ctx, KarooSystemService(ctx), store, settings)
        // With no Karoo connection the index comes straight from serverUrl, here the server's data
        // URL with a trailing slash.
        settings.update { it.copy(serverUrl = server.dataUrl + "/") }
        val idx = direct.refreshIndex()
        assertEquals(listOf("krakow", "tyniec"), idx.regions.map { it.id })
        assertEquals(0.25, idx.baseTileDeg, 0.0)
        val tyniec = idx.regions[1]
        // tyniec lists 2 tiles, and its n is 11.
        assertEquals(listOf(2, 11), listOf(tyniec.tiles, tyniec.n))
        // Format 3 is refused and refreshIndex fails. The last good index stays, and a new
        // Downloader on the same context reports it too, so the index outlives the instance.
        server.format = 3
        assertTrue(runCatching { direct.refreshIndex() }.isFailure)
        assertEquals(idx, direct.index)
        assertEquals(idx, Downloader(ctx, KarooSystemService(ctx), store, settings).index)
    }

    @Test
    fun downloadRegionStoresTilesRegionAndOverlay() {
        download("tyniec")
        // After the download, progress is not running, shows 2 of 2, has no error and names the
        // region.
        assertEquals(Downloader.Progress(false, 2, 2, null, "Tyniec i Skawina"), downloader.progress.value)
        val stamp = server.generated
        // Each tile key maps to the server's generated stamp, and the same stamp is recorded for
        // the region.
        assertEquals(mapOf("0/799_560" to stamp, "0/799_559" to stamp), store.tiles())
        assertEquals(mapOf("tyniec" to stamp), store.regions())
        // 21 places in the shared tile, 6 south of 50°N, and the overlay's lone entry.
        assertEquals(28, store.poiCount())
        val matched = store.byId("n2002")!!
        // From the overlay, n2002 ends with DWA_ROWERY or'd with 6, a score of 100 and a
        // description starting with Partner.
        assertEquals(listOf(PoiFlags.DWA_ROWERY or 6, 100), listOf(matched.flags, matched.score))
        assertTrue(matched.desc.startsWith("Partner"))
        val lone = store.byId("dr-2")!!
        // dr-2 appears only in the overlay, yet it is stored as a full place: isVeldaTro, REPAIR,
        // score 90.
        assertTrue(lone.isVeldaTro && lone.category == Category.REPAIR && lone.score == 90)
        val abbey = store.byId("n2001")!!
        assertEquals("Opactwo_w_Tyncu.png", abbey.img)
        // wikiFor returns the language paired with its text.
        assertEquals("en" to "Benedictine abbey on a limestone hill above the Vistula.", abbey.wikiFor("en"))
    }

    @Test
    fun updateAllRefetchesOwnedRegionsOnce() {
        download("tyniec")
        // A newer generated stamp makes the owned tyniec region out of date for updateAll.
        server.generated = "2030-01-01T00:00:00Z"
        runBlocking { downloader.updateAll() }
        // Every stored tile now carries the new stamp, and the region is recorded once with it.
        assertEquals(setOf(server.generated), store.tiles().values.toSet())
        assertEquals(mapOf("tyniec" to server.generated), store.regions())
        // The overlay is undone before it is applied again: still +40 once.
        assertEquals(100, store.byId("n2002")!!.score)
        assertNull(downloader.progress.value.error)
    }

    @Test
    fun deleteRegionKeepsTilesAnotherRegionLists() {
        // krakow and tyniec share tile 0/799_560, so two regions of two tiles each store three
        // tiles.
        download("krakow")
        download("tyniec")
        assertEquals(3, store.tiles().size)
        runBlocking { downloader.deleteRegion(region("tyniec")) }
        // Deleting tyniec keeps the shared tile and krakow's own tile. n2006 lived only in
        // tyniec's other tile, so it is gone.
        assertEquals(setOf("0/799_560", "0/800_560"), store.tiles().keys)
        assertEquals(setOf("krakow"), store.regions().keys)
        assertNull(store.byId("n2006"))
        // The overlay marks in the kept tiles survive the delete: n2002 stays a partner place and
        // dr-2 remains.
        assertTrue(store.byId("n2002")!!.isVeldaTro)
        assertNotNull(store.byId("dr-2"))
    }

    @Test
    fun downloadRouteFetchesTilesAlongTheLoop() = runBlocking {
        // RideEngine.simulateRoute's loop through Kraków and Tyniec.
        val route = Polyline(
            doubleArrayOf(50.0617, 50.054, 50.047, 50.042, 50.030, 50.0203, 50.005, 49.976, 49.985, 50.010, 50.030, 50.052, 50.0617),
            doubleArrayOf(19.9373, 19.933, 19.918, 19.895, 19.860, 19.8205, 19.825, 19.828, 19.870, 19.900, 19.925, 19.940, 19.9373),
        )
        // Nothing is stored yet, so the 500 m corridor around the loop is not covered.
        assertFalse(downloader.routeCovered(route, 500.0))
        downloader.downloadRoute(route, 500.0, "route")
        // downloadRoute stores only the two tiles the corridor crosses and records no region.
        assertEquals(setOf("0/799_560", "0/799_559"), store.tiles().keys)
        assertTrue(store.regions().isEmpty())
        assertTrue(downloader.routeCovered(route, 500.0))
        // The partner overlay is applied to route downloads too.
        assertTrue(store.byId("n2002")!!.isVeldaTro)
        // Nowa Huta lies east of 20°: outside the corridor, not covered.
        assertFalse(downloader.routeCovered(Polyline(doubleArrayOf(50.06, 50.07), doubleArrayOf(19.99, 20.04)), 500.0))
        // A straight road from Kraków that ends in Nowa Huta, in the next tile east: its end counts.
        assertFalse(downloader.routeCovered(Polyline(doubleArrayOf(50.06, 50.06), doubleArrayOf(19.95, 20.03)), 500.0))
    }

    @Test
    fun httpErrorEndsInProgressErrorWithDataKept() {
        // Downloaded first, so there is data the failing update must keep.
        download("tyniec")
        val region = region("tyniec")
        // The new serverUrl's path is not served, so the request gets a 404.
        settings.update { it.copy(serverUrl = "https://server.example/coffee-radar/v9") }
        runBlocking { downloader.downloadRegion(region) }
        val p = downloader.progress.value
        // The failure ends in progress as not running with error text containing 404, while the 28
        // places and the region record stay untouched.
        assertFalse(p.running)
        assertTrue(p.error!!.contains("404"))
        assertEquals(28, store.poiCount())
        assertEquals(setOf("tyniec"), store.regions().keys)
    }

    @Test
    fun queriesStatsAndCount() {
        download("tyniec")
        // null means every category, a set keeps only its categories, and an empty set gives
        // nothing.
        val all = store.queryBox(50.0, 19.8, 50.03, 19.83, null)
        assertEquals(setOf("n2001", "n2002", "n2003", "n2004", "n2005"), all.map { it.id }.toSet())
        assertEquals(listOf("n2002"), store.queryBox(50.0, 19.8, 50.03, 19.83, setOf(Category.COFFEE)).map { it.id })
        assertTrue(store.queryBox(50.0, 19.8, 50.03, 19.83, emptySet()).isEmpty())
        // n2004 is ~400 m away: inside the pre-filter box, outside the radius.
        assertEquals(setOf("n2001", "n2002", "n2003"), store.queryRadius(50.0203, 19.8205, 350.0, null).map { it.id }.toSet())
        assertEquals(listOf("n2003"), store.queryRadius(50.0203, 19.8205, 350.0, setOf(Category.WATER, Category.FOOD)).map { it.id })
        val bytes = region("tyniec").bytes
        // stats pairs 2 with the byte count the index gives for tyniec.
        assertEquals(2 to bytes, store.stats())
        assertEquals(28, store.poiCount())
    }

    @Test
    fun syncSubmissionsMarksSentAndKeepsTheRestPending() = runBlocking {
        // Two identical submissions. syncSubmissions returns only the number the server accepted,
        // and the refused one stays pending with sentMs null.
        store.addSubmission(50.03, 19.86, "coffee", "Kawa")
        store.addSubmission(50.03, 19.86, "coffee", "Kawa")
        // The server refuses the second one as a duplicate, without "success".
        assertEquals(1, downloader.syncSubmissions())
        assertEquals(1, store.submissions().count { it.sentMs == null })
        // The recorded name prints with surrounding quotes, which are trimmed before comparing.
        assertEquals("Kawa", server.submissions.single()["name"].toString().trim('"'))
        // With the server stopped, sync sends nothing and returns 0, and both unsent submissions
        // stay pending.
        server.stop()
        store.addSubmission(50.04, 19.9, "water", "")
        assertEquals(0, downloader.syncSubmissions())
        assertEquals(2, store.submissions().count { it.sentMs == null })
    }

    @Test
    fun photosLoadFetchesAndCachesThumbnail() = runBlocking {
        // Photos loads through the downloader. Nothing is cached at first, and load gives a 330 px
        // wide thumbnail. It is still served from the cache after the server stops, while loading
        // an uncached name fails.
        val photos = Photos(ctx, downloader)
        assertNull(photos.cached("Opactwo w Tyncu.png"))
        assertEquals(330, photos.load("Opactwo w Tyncu.png")!!.width)
        server.stop()
        assertEquals(330, photos.cached("Opactwo w Tyncu.png")!!.width)
        assertTrue(runCatching { photos.load("Kopiec_Kosciuszki.png") }.isFailure)
    }
}
