/*
 * Drives the RideEngine that App builds, feeding positions, ride states, navigation routes and
 * Karoo profiles through KarooStandIn. It then polls engine.state, the device's effects,
 * mapSymbols and tracker until the expected result shows, since the engine does not work on the
 * test thread. Places go into the store in metres north and east of LAT, LON, and routes run due
 * north from there. setUp connects the Karoo service before starting the engine, and tearDown
 * stops the engine before uninstalling KarooStandIn.
 */
package pl.veldatro.przystanek.engine

import org.robolectric.shadows.ShadowSystem
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.InRideAlert
import io.hammerhead.karooext.models.LaunchPinDrop
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.OnNavigationState.NavigationState.NavigatingRoute
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.UserProfile
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.Geo
import pl.veldatro.przystanek.core.PlanRow
import pl.veldatro.przystanek.core.Poi
import stubs.karoo.KarooStandIn
import stubs.server.LocalServer

/** The engine as App builds it, fed through the Karoo stand-in; its clock is Robolectric's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["pl.veldatro.przystanek.engine"])
class RideEngineTest {
    /**
     * Getters, so each test reads the App and engine of its own Robolectric application.
     */
    private val app get() = App.instance
    private val engine get() = app.engine
    private lateinit var device: KarooStandIn

    @Before
    fun setUp() {
        device = KarooStandIn.install()
        app.karoo.connect()
        // Started after connect so the engine registers its consumers with the connected
        // KarooStandIn. startAndStopAreCounted expects five of them.
        engine.start()
    }

    @After
    fun tearDown() {
        engine.stop()
        KarooStandIn.uninstall()
    }

    /**
     * north metres over M give the latitude offset, and east metres over metersPerDegLon(LAT) give
     * the longitude offset. Every place scores 60 with no flags.
     */
    private fun poi(id: String, north: Double, cat: Category, east: Double = 0.0, name: String = "", week: String = "") =
        Poi(id, LAT + north / M, LON + east / Geo.metersPerDegLon(LAT), cat, 60, 0, name, week, "", "", "")

    /**
     * Replaces tile 0_0 with exactly these places, so each call drops the places stored before.
     */
    private fun store(vararg p: Poi) = app.store.replaceTile("0_0", "g", 1, p.toList())

    private fun await(what: String, cond: () -> Boolean) {
        // Polls every 20 ms and fails with what after 15 s.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20)
        }
    }

    /** Feeds a fix [north] metres from the origin (or at lat/lon) and waits until it is processed. */
    private fun fix(north: Double, lat: Double = LAT + north / M, lon: Double = LON) {
        device.feed(OnLocationChanged(lat, lon))
        // Waits for these exact coordinates in state, so the engine has processed this position
        // and not an earlier one.
        await("fix $lat,$lon") { engine.state.value.lat == lat && engine.state.value.lon == lon }
    }

    private fun ride(state: RideState) {
        device.feed(state)
        // recording is true only for RideState.Recording.
        await("ride $state") { engine.recording == (state == RideState.Recording) }
    }

    /**
     * A due-north route along LON, with each point north metres up, encoded as a polyline string.
     */
    private fun route(vararg north: Double) = Geo.encodePolyline(
        DoubleArray(north.size) { LAT + north[it] / M }, DoubleArray(north.size) { LON })

    private fun alerts() = device.effects.filterIsInstance<InRideAlert>()
    private fun pins() = device.effects.filterIsInstance<LaunchPinDrop>().map { it.destination.id }
    /**
     * Advances Robolectric's clock by s seconds so time passes between positions.
     */
    private fun tick(s: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(s))

    @Test
    fun freeModeListsByDistanceWithArrowsAndSunDown() {
        // far lies 1500 m east of the origin and near lies 400 m north.
        store(poi("far", 0.0, Category.WATER, east = 1500.0), poi("near", 400.0, Category.COFFEE))
        fix(0.0)
        var st = engine.state.value
        // Sorted by distance, nearest first. routeMode is off, and noData is false because places
        // are stored.
        assertEquals(listOf("near", "far"), st.upcoming.map { it.poi.id })
        assertFalse(st.routeMode || st.noData)
        // A single position gives no heading yet, so there is no relative bearing.
        assertNull(st.upcoming[0].relBearing)
        // After 5 s and 50 m north the heading is north: near is dead ahead and far is about 90°
        // to the right.
        tick(5); fix(50.0)
        st = engine.state.value
        assertEquals(0.0, st.upcoming[0].relBearing!!, 2.0)
        assertEquals(90.0, st.upcoming[1].relBearing!!, 5.0)
        // Local solar noon and midnight on the equator at this moment.
        val hours = ShadowSystem.currentTimeMillis() / 3_600_000.0 % 24
        val noon = ((12 - hours) * 15 + 540) % 360 - 180
        fix(0.0, 0.0, noon)
        assertFalse(engine.state.value.sunDown)
        // The opposite meridian, 180° away, is at local midnight.
        fix(0.0, 0.0, if (noon > 0) noon - 180 else noon + 180)
        assertTrue(engine.state.value.sunDown)
    }

    @Test
    fun routeModeFollowsTheNavigationRouteAndDownloadsAlongIt() {
        // The engine downloads places along the route from this server once navigation starts.
        val server = LocalServer().start()
        device.hostBase = server.base
        try {
            val lats = doubleArrayOf(50.0617, 50.054, 50.047, 50.042)
            val lons = doubleArrayOf(19.9373, 19.933, 19.918, 19.895)
            fix(0.0, lats[0], lons[0])
            // No places are stored yet, so noData holds before the route arrives.
            assertTrue(engine.state.value.noData)
            device.feed(OnNavigationState(NavigatingRoute(Geo.encodePolyline(lats, lons), "Tyniec", false)))
            // The store starts empty, so a Stop shows only once places along the route have been
            // downloaded.
            await("plan") { engine.state.value.plan.any { it is PlanRow.Stop } }
            fix(0.0, lats[2], lons[2])
            var st = engine.state.value
            assertTrue(st.routeMode && st.onRoute && !st.noData)
            assertEquals("Tyniec", st.routeName)
            // Decoding the encoded route gives the same rounded points the engine works on, and
            // cumulative holds the distance to each point.
            val along = Geo.decodePolyline(Geo.encodePolyline(lats, lons)).cumulative
            // Riding forward at point 2, what remains is the route length minus the distance to
            // that point.
            assertEquals(st.routeLengthM - along[2], st.routeRemainingM, 30.0)
            assertFalse(st.upcoming.any { it.poi.id == "n1001" })
            // Riding back towards the start turns the direction: n1001 lies ahead again.
            fix(0.0, lats[1], lons[1])
            st = engine.state.value
            // Moving from point 2 back to point 1 turns the direction, so what remains is the
            // distance back to the start, along[1].
            assertEquals(along[1], st.routeRemainingM, 30.0)
            assertTrue(st.upcoming.any { it.poi.id == "n1001" && it.distance > 0 })
            // Off the route the nearby places come too.
            fix(0.0, 50.06, 19.96)
            st = engine.state.value
            assertFalse(st.onRoute)
            // Entries with a null along are nearby places added while off the route.
            assertTrue(st.upcoming.any { it.along == null })
            // The list's free toggle leaves the route aside until route mode is chosen again.
            engine.setRouteMode(false)
            fix(0.0, lats[2], lons[2])
            // The plan empties once the next position is processed in free mode.
            await("free") { engine.state.value.plan.isEmpty() }
            st = engine.state.value
            assertTrue(!st.routeMode && st.upcoming.all { it.along == null })
            engine.setRouteMode(true)
            // routeMode turns back on at once, without waiting for a position.
            assertTrue(engine.state.value.routeMode)
        } finally {
            server.stop()
        }
    }

    @Test
    fun alertsWhileRecordingWithGapBreakMuteAndSkipClosed() {
        // English, so the alert's title and detail can be compared as text.
        app.settings.update { it.copy(language = "en") }
        // cafe, 300 m north, is open around the clock on all seven days. Shut, 150 m north, has
        // seven empty days and is closed.
        store(poi("cafe", 300.0, Category.COFFEE, week = List(7) { "0000-2400" }.joinToString("|")),
            poi("shut", 150.0, Category.BAKERY, name = "Shut", week = "||||||"))
        // A 40 km route due north, so the cafe is the only open supply before the route's end.
        device.feed(OnNavigationState(NavigatingRoute(route(0.0, 40_000.0), "N", false)))
        await("route") { engine.state.value.plan.isNotEmpty() }
        fix(0.0)
        // Not recording: no alert (the alert step runs just after the fix's state shows).
        Thread.sleep(500)
        assertTrue(alerts().isEmpty())
        ride(RideState.Recording)
        // At 30 m north the cafe is 270 m ahead.
        fix(30.0)
        await("alert") { alerts().isNotEmpty() }
        val a = alerts().single()
        assertEquals("przystanek-cafe", a.id)
        assertEquals("Café", a.title)
        // The closed bakery is skipped and no supply follows the cafe for 40 km, hence the gap
        // line and the alert_gap colour.
        assertEquals("270 m · open 24 h\nThen 40 km without stops", a.detail)
        assertEquals(R.color.alert_gap, a.backgroundColor)
        assertEquals(R.color.alert_text, a.textColor)
        // The beep comes as a separate effect after the alert, so it is awaited.
        await("beep after the alert") { device.effects.any { it is PlayBeepPattern } }
        // The alerted place, not the nearest one ahead (the closed bakery).
        assertTrue(engine.navigateToLastAlert())
        assertEquals(listOf("cafe"), pins())
        // Without a gap warning and with a break due, after the ride state reset the policy.
        app.settings.update { s -> s.copy(profiles = s.profiles.map { it.copy(gapWarnKm = 0, breakEveryMin = 10) }) }
        // Idle then Recording resets the alert policy, so the cafe can alert again, now 240 m
        // ahead with a break due.
        ride(RideState.Idle); ride(RideState.Recording)
        fix(60.0)
        await("break alert") { alerts().size == 2 }
        assertEquals("Time for a break · 240 m · open 24 h", alerts()[1].detail)
        assertEquals(R.color.alert_bg, alerts()[1].backgroundColor)
        // The mute outlasts a ride reset: the next two positions bring no third alert.
        engine.muteForHour()
        ride(RideState.Idle); ride(RideState.Recording)
        fix(90.0); fix(120.0)
        assertEquals(2, alerts().size)
    }

    @Test
    fun mapSymbolsPinDropsAndMarkStop() {
        val water = poi("water", 0.0, Category.WATER, east = 1500.0, name = "Zdrój")
        store(water, poi("cafe", 400.0, Category.COFFEE, name = "Kawa"))
        // Nothing has been alerted or navigated to yet, so there is no target.
        assertFalse(engine.navigateToLastAlert())
        fix(0.0)
        // Both stored places become map symbols carrying their name and category type.
        await("symbols") { engine.mapSymbols.value.size == 2 }
        val sym = engine.mapSymbols.value.first { it.id == "water" }
        assertEquals("Zdrój", sym.name)
        assertEquals("water", sym.type)
        engine.navigateTo(water)
        // After navigateTo, navigateToLastAlert has a target. pins lists both drops in order,
        // water and then cafe.
        assertTrue(engine.navigateToLastAlert())
        assertEquals(listOf("water", "cafe"), pins())
        // Riding 1.2 km makes a 4 km break due (3 km early); a marked stop clears it.
        val p = app.settings.value.defaultProfile.copy(breakEveryKm = 4)
        tick(60); fix(1200.0)
        assertTrue(engine.tracker.breakDue(p))
        engine.markStop()
        assertFalse(engine.tracker.breakDue(p))
        // 10 km north both places are out of range, so the symbols are hidden.
        fix(10_000.0)
        await("symbols hidden") { engine.mapSymbols.value.isEmpty() }
    }

    @Test
    fun karooStateProfileUnitsAndRideEnd() {
        // An active Karoo ride profile adds a settings profile with its id and name and makes it
        // the active one.
        device.feed(ActiveRideProfile(ActiveRideProfile.Profile("k1", "Gravel")))
        await("profile") { app.settings.value.activeKarooProfileId == "k1" }
        assertEquals("Gravel", app.settings.value.profiles.single { it.id == "k1" }.name)
        device.feed(UserProfile(UserProfile.PreferredUnit(UserProfile.PreferredUnit.UnitType.IMPERIAL)))
        var north = 0.0
        // Each poll feeds a new position 30 m further north, so state keeps being recomputed until
        // it shows imperial.
        await("imperial") { north += 30; fix(north); engine.state.value.imperial }
        assertEquals("Gravel", engine.state.value.profileName)
        ride(RideState.Recording)
        // 5 s and 50 m of riding, so the tracker records some distance.
        tick(5); fix(north + 50)
        assertTrue(engine.tracker.distanceM > 0)
        ride(RideState.Idle)
        // Idle ends the ride, and the tracker's distance goes back to 0.
        assertEquals(0.0, engine.tracker.distanceM, 0.0)
        // A ride paused before it ends is reset too.
        ride(RideState.Recording)
        fix(north + 100); tick(5); fix(north + 150)
        assertTrue(engine.tracker.distanceM > 0)
        ride(RideState.Paused); ride(RideState.Idle)
        // Paused then Idle resets too, and this reset is awaited.
        await("reset after a pause") { engine.tracker.distanceM == 0.0 }
    }

    @Test
    fun startAndStopAreCounted() {
        device.awaitDelivered()
        // The running engine has five consumers registered.
        await("consumers") { device.consumerCount == 5 }
        // A second start followed by one stop leaves the engine running with the same five
        // consumers, so starts and stops are counted.
        engine.start()
        engine.stop()
        assertTrue(engine.state.value.running)
        device.awaitDelivered()
        assertEquals(5, device.consumerCount)
        engine.stop()
        assertFalse(engine.state.value.running)
        // The last stop unregisters every consumer.
        await("removed") { device.awaitDelivered(); device.consumerCount == 0 }
    }

    companion object {
        const val LAT = 50.0
        const val LON = 19.9
        /**
         * Divisor that turns metres north into degrees of latitude in poi, fix and route.
         */
        const val M = 111_194.92664455873
    }
}
