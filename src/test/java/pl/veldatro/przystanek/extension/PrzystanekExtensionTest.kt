/*
 * Drives PrzystanekExtension the way the Karoo host would. setUp installs and connects a fresh
 * KarooStandIn. bind() creates the service under Robolectric and binds it to the device. Tests
 * then feed locations and Karoo streams through the device and read back what the extension sent:
 * host streams, views and map events, and device effects. One LocalServer per class supplies the
 * regions that download() puts in the App's store, which gives the engine places to find. The
 * extension answers asynchronously, so checks poll with await rather than reading once.
 */
package pl.veldatro.przystanek.extension

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import io.hammerhead.karooext.models.ApplyLauncherBackground
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.DataType
import io.hammerhead.karooext.models.HideSymbols
import io.hammerhead.karooext.models.InRideAlert
import io.hammerhead.karooext.models.LaunchPinDrop
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.ShowSymbols
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.FieldTheme
import pl.veldatro.przystanek.core.Geo
import stubs.karoo.ExtensionHost
import stubs.karoo.KarooStandIn
import stubs.server.LocalServer

/** The extension as the Karoo stand-in binds it, fed with the local server's places. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrzystanekExtensionTest {
    /**
     * Read through App.instance on every access, so each test sees the application Robolectric
     * built for it.
     */
    private val app get() = App.instance
    private lateinit var device: KarooStandIn
    private lateinit var ext: PrzystanekExtension
    private lateinit var host: ExtensionHost

    @Before
    fun setUp() {
        // install runs for every test, so effects, streams and views recorded by the device start
        // empty; hostBase sends the device's host calls to this class's server.
        device = KarooStandIn.install().also { it.hostBase = server.base }
        // The app's Karoo connection is opened against the newly installed device before any test
        // binds the extension.
        app.karoo.connect()
    }

    @After
    fun tearDown() {
        // Tests that never call bind, such as the previews test, leave host and ext unset, and
        // reading an unset lateinit would throw; the host is stopped before the service is
        // destroyed.
        if (::host.isInitialized) host.stop()
        if (::ext.isInitialized) ext.onDestroy()
    }

    private fun bind() {
        // create() runs the service's onCreate under Robolectric, and get() hands the live
        // instance to the device to bind.
        ext = Robolectric.buildService(PrzystanekExtension::class.java).create().get()
        host = device.bind(ext)
    }

    /**
     * Refreshes the index first and then downloads each region it lists, one after another; it
     * returns only when all are stored.
     */
    private fun download() = runBlocking {
        app.downloader.refreshIndex().regions.forEach { app.downloader.downloadRegion(it) }
    }

    private fun at(lat: Double, lon: Double) = device.feed(OnLocationChanged(lat, lon))

    /**
     * Calls get up to 200 times with 50 ms sleeps, about 10 s in all, and returns the first
     * non-null result. The return inside let leaves await itself because repeat is inline. Callers
     * use takeIf to turn a wrong value into null, so they keep waiting until the expected one
     * arrives.
     */
    private fun <T> await(what: String, get: () -> T?): T {
        repeat(200) { get()?.let { return it }; Thread.sleep(50) }
        throw AssertionError("no $what")
    }

    /**
     * Reads every value streamed for the data type id under "coffeeradar". Any state other than
     * Streaming fails the cast. A point without the SINGLE field yields null.
     */
    private fun stream(id: String) = host.streams.getValue("coffeeradar/$id").values
        .map { ((it as StreamState.Streaming).dataPoint.values[DataType.Field.SINGLE]) }

    private fun bitmap(v: RemoteViews): Bitmap {
        // Applying the RemoteViews with a FrameLayout parent inflates real views, so the drawn
        // bitmap can be taken from the ImageView with id canvas; !! fails if the layout has none.
        val root = v.apply(app, FrameLayout(app))
        return (root.findViewById<ImageView>(R.id.canvas)!!.drawable as BitmapDrawable).bitmap
    }

    /** Waits for a drawn view of [id] other than all of [seen]. */
    private fun newView(id: String, seen: List<Bitmap>): Bitmap = await("new view of $id") {
        // view is null for updates that carry no layout. sameAs compares pixels, so a redraw
        // identical to an earlier one does not count as new.
        host.views.getValue("coffeeradar/$id").view?.let(::bitmap)?.takeIf { b -> seen.none { it.sameAs(b) } }
    }

    @Test
    fun nextStopFieldsStreamTenMetreStepsAndDrawEachState() {
        bind()
        // Each of these fields must first stream 0.0 and first send a config that hides the
        // header, before any fix arrives.
        val kinds = listOf("next-stop", "next-food", "next-water", "next-bike", "next-sight")
        for (k in kinds) {
            assertEquals(0.0, await("$k value") { stream(k).lastOrNull() }, 0.0)
            assertEquals(UpdateGraphicConfig(showHeader = false), host.views.getValue("coffeeradar/$k").values.first())
        }
        // With no location yet, the first water view is the waiting state, drawn at 480×240.
        val gps = newView("next-water", emptyList())
        assertEquals(480 to 240, gps.width to gps.height)
        at(50.0580, 19.9370)
        // A fix with no regions downloaded must draw a second, different state.
        val noData = newView("next-water", listOf(gps))
        download()
        at(50.0500, 19.9300)
        val water = Geo.distance(50.05, 19.93, 50.0472, 19.919)
        // The stream truncates to whole tens of metres, for example 873.4 m gives 87.34, toInt
        // gives 87, and the value is 870.0.
        val expected = (water / 10).toInt() * 10.0
        await("water distance") { stream("next-water").lastOrNull()?.takeIf { it == expected } }
        val place = newView("next-water", listOf(gps, noData))
        // Far north of the sample places nothing is ahead: the field streams 0.0 and draws a third
        // distinct state.
        at(50.20, 19.90)
        await("nothing ahead") { stream("next-water").lastOrNull()?.takeIf { it == 0.0 } }
        newView("next-water", listOf(gps, noData, place))
        // Every value ever streamed on every field must be a non-null multiple of 10.
        for (k in kinds) assertTrue(k, stream(k).all { it != null && it % 10.0 == 0.0 })
    }

    @Test
    fun dashboardStreamsSpeedAndRedrawsFromTheKarooStreams() {
        bind()
        fun speed(s: StreamState) = device.feedStream("TYPE_SPEED_ID", s)
        speed(StreamState.Streaming(DataPoint("TYPE_SPEED_ID", mapOf(DataType.Field.SPEED to 8.5))))
        await("speed") { stream("dashboard").lastOrNull()?.takeIf { it == 8.5 } }
        speed(StreamState.Searching)
        // Once the speed stream goes to Searching, the dashboard streams 0.0 instead of keeping
        // the last speed.
        await("zero when searching") { stream("dashboard").lastOrNull()?.takeIf { it == 0.0 } }
        assertEquals(UpdateGraphicConfig(showHeader = false), host.views.getValue("coffeeradar/dashboard").values.first())
        Thread.sleep(1_200)
        val first = newView("dashboard", emptyList())
        assertEquals(480 to 240, first.width to first.height)
        // A distance update alone must redraw the dashboard, so the drawing follows that Karoo
        // stream as well as speed.
        device.feedStream("TYPE_DISTANCE_ID", StreamState.Streaming(DataPoint("TYPE_DISTANCE_ID", mapOf(DataType.Field.DISTANCE to 12_300.0))))
        newView("dashboard", listOf(first))
    }

    @Test
    fun mapShowsAndHidesTheEngineSymbols() {
        // Regions are downloaded before binding, so the engine already has places when the fix
        // arrives.
        download()
        bind()
        at(50.0500, 19.9300)
        val shown = await("symbols") { host.map.values.filterIsInstance<ShowSymbols>().lastOrNull() }
        // The shown symbols are exactly the engine's current mapSymbols.
        assertEquals(app.engine.mapSymbols.value, shown.symbols)
        assertTrue(shown.symbols.isNotEmpty())
        at(50.20, 19.90)
        val hidden = await("hide") { host.map.values.filterIsInstance<HideSymbols>().lastOrNull() }
        // Riding away hides every symbol shown before, matched by id in any order.
        assertEquals(shown.symbols.map { it.id }.toSet(), hidden.symbolIds.toSet())
    }

    @Test
    fun bonusActionsAnswerWithToastsPinDropsAndTabs() {
        bind()
        // Expected texts come from app.localized() and are compared with the title of the latest
        // InRideAlert.
        val ctx = app.localized()
        fun toast() = device.effects.filterIsInstance<InRideAlert>().last().title
        // Before any download there is nothing to navigate to, so navigate answers with a toast.
        host.bonusAction("navigate")
        assertEquals(ctx.getString(R.string.nothing_nearby), toast())
        host.bonusAction("mute")
        assertEquals(ctx.getString(R.string.muted_hour), toast())
        host.bonusAction("stop")
        assertEquals(ctx.getString(R.string.stop_marked), toast())
        // add and list start MainActivity with a tab extra of 3 and 0. nextStartedActivity takes
        // the latest started intent from Robolectric's shadow application.
        for ((action, tab) in listOf("add" to 3, "list" to 0)) {
            host.bonusAction(action)
            assertEquals(tab, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getIntExtra("tab", -1))
        }
        download()
        at(50.0500, 19.9300)
        await("place ahead") { app.engine.state.value.upcoming.firstOrNull() }
        // Once a place is upcoming, navigate ends with a LaunchPinDrop effect instead of a toast.
        host.bonusAction("navigate")
        assertTrue(device.effects.last() is LaunchPinDrop)
    }

    @Test
    fun launcherBackgroundIsAppliedOncePerChange() {
        bind()
        val url = app.settings.value.launcherBackgroundUrl
        fun sent() = device.effects.filterIsInstance<ApplyLauncherBackground>()
        // singleOrNull stays null when none has been sent and also when two have, so a duplicate
        // dispatch keeps this from passing.
        await("background") { sent().singleOrNull() }
        assertEquals(ApplyLauncherBackground(url), sent().single())
        // The applied value is stored just after the effect is dispatched.
        assertEquals(url, await("stored") { app.settings.value.launcherBackgroundApplied })
        // A theme change must not resend the background; only turning the background off sends
        // ApplyLauncherBackground(null).
        app.settings.update { it.copy(fieldTheme = FieldTheme.DARK) }
        app.settings.update { it.copy(launcherBackground = false) }
        await("off") { sent().takeIf { it.size == 2 } }
        // The pause leaves time for any extra dispatch to arrive before the exact list is
        // asserted.
        Thread.sleep(300)
        assertEquals(listOf(ApplyLauncherBackground(url), ApplyLauncherBackground(null)), sent())
        await("cleared") { true.takeIf { app.settings.value.launcherBackgroundApplied == null } }
    }

    @Test
    fun previewsDrawAtTheAskedSizeInTheAskedTheme() {
        // Previews are built straight from the data type objects, with no service bound.
        val next = NextStopDataType("coffeeradar", "next-stop", null)
        val dash = DashboardDataType("coffeeradar", "dashboard")
        for ((dark, bg) in listOf(true to Color.BLACK, false to Color.WHITE)) {
            // In both themes the corner pixel must be solid black when dark and solid white
            // otherwise, for the next-stop preview and for the live dashboard preview.
            for (v in listOf(next.previewViews(app, 400, 100, dark), dash.previewViews(app, 240, 400, dark, live = true))) {
                val b = bitmap(v)
                assertEquals(bg, b.getPixel(0, 0))
            }
        }
        // The preview bitmap takes exactly the asked width and height.
        assertEquals(400 to 100, bitmap(next.previewViews(app, 400, 100, false)).let { it.width to it.height })
        assertEquals(240 to 400, bitmap(dash.previewViews(app, 240, 400, false)).let { it.width to it.height })
    }

    companion object {
        /**
         * One server serves the whole class; setUp reads its base on every test.
         */
        private lateinit var server: LocalServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = LocalServer().start()
            // Installed here once and again in each setUp; stopServer uninstalls it after the last
            // test.
            KarooStandIn.install()
        }

        @JvmStatic @AfterClass
        fun stopServer() {
            server.stop()
            KarooStandIn.uninstall()
        }
    }
}
