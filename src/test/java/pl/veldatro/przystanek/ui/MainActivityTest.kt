/*
 * Exercises MainActivity end to end with the real App. A RuleChain installs and connects a fresh
 * KarooStandIn, and only then does the compose rule launch the activity through
 * ActivityScenarioRule inside a lifecycle-aware window recomposer. Tests feed locations and
 * navigation state through the device, download regions from the class's LocalServer, and assert
 * on visible text, tab roles and device effects. Expected strings come from resources through s(),
 * so they follow the activity's locale. Most checks poll with waitUntil or waitForText, because
 * the engine and downloads update off the main thread.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import io.hammerhead.karooext.models.LaunchPinDrop
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnNavigationState
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Geo
import stubs.karoo.KarooStandIn
import stubs.server.LocalServer

/** The route/nearby list, the place screen and add place, through MainActivity and the real App. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    companion object {
        lateinit var server: LocalServer

        @BeforeClass @JvmStatic fun start() {
            server = LocalServer().start()
        }

        @AfterClass @JvmStatic fun stop() {
            // The device is uninstalled before the server stops.
            KarooStandIn.uninstall()
            server.stop()
        }
    }

    private lateinit var device: KarooStandIn
    /**
     * Never registered as a rule itself: it is applied only inside rule's statement, so the
     * activity launches under the recomposer policy.
     */
    private val scenario = ActivityScenarioRule(MainActivity::class.java)

    /**
     * MainActivity composes with its window's own recomposer, on the main thread as on the device.
     * ui-test's recomposer runs effects unconfined: a flow set on the engine's or the downloader's
     * thread resumed its collector there and woke the recomposer on that thread, and when the main
     * thread's clock fired that frame before the thread suspended, the whole frame, measure
     * included, ran there beside the main thread's.
     */
    @OptIn(InternalComposeUiApi::class)
    val rule = AndroidComposeTestRule(TestRule { base, d -> object : Statement() {
        // withFactory holds the LifecycleAware factory for as long as the scenario's statement
        // runs. The activity provider reads the launched MainActivity from the scenario.
        override fun evaluate() = WindowRecomposerPolicy.withFactory(WindowRecomposerFactory.LifecycleAware) { scenario.apply(base, d).evaluate() }
    } }) { var a: MainActivity? = null; scenario.scenario.onActivity { a = it }; a!! }

    /** A fresh Karoo stand-in for each test, connected before the activity starts its engine. */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // As the outer rule, this runs before the activity starts, so the app is already connected
        // to the new device.
        override fun before() {
            device = KarooStandIn.install().apply { hostBase = server.base }
            App.instance.karoo.connect()
        }
    }).around(rule)
    private val app get() = App.instance
    /**
     * Formats through the activity's resources, so the texts match its language.
     */
    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun download() = runBlocking {
        // serverUrl is set first, so the index and the regions both come from this class's server.
        app.settings.update { it.copy(serverUrl = server.dataUrl) }
        app.downloader.refreshIndex().regions.forEach { app.downloader.downloadRegion(it) }
    }

    /**
     * Throws when no clickable node shows the text; performScrollTo brings off-screen list items
     * into view before the click.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun at(lat: Double, lon: Double) = device.feed(OnLocationChanged(lat, lon))

    /** Opens a place from the list by its name. */
    private fun open(name: String) {
        // runCatching turns a missing node into false, so the click is retried until the list
        // shows the name or 20 s pass. The uppercase navigate button marks the place screen.
        rule.waitUntil(20_000) { runCatching { click(name) }.isSuccess }
        rule.waitForText(s(R.string.navigate).uppercase())
    }

    private fun route() {
        // Eight points paired by index, with latitudes falling from 50.0617 to 49.976. They are
        // encoded as a polyline and fed as a route named "Do Tyńca".
        val lats = doubleArrayOf(50.0617, 50.054, 50.047, 50.042, 50.030, 50.0203, 50.005, 49.976)
        val lons = doubleArrayOf(19.9373, 19.933, 19.918, 19.895, 19.860, 19.8205, 19.825, 19.828)
        device.feed(OnNavigationState(OnNavigationState.NavigationState.NavigatingRoute(Geo.encodePolyline(lats, lons), "Do Tyńca", false)))
    }

    @Test
    fun tabBarSwitchesTabsAndNamesTheFirstForTheMode() {
        // Without a route, the first tab is labelled nearby.
        rule.waitForText(s(R.string.tab_nearby))
        rule.openTab(1)
        rule.waitForText(s(R.string.maps_eyebrow).uppercase())
        rule.openTab(2)
        rule.waitForText(s(R.string.settings_eyebrow).uppercase())
        rule.openTab(0)
        route()
        // firstTab needs both the text and the Tab role, so the same words elsewhere on screen do
        // not count.
        rule.waitUntil(20_000) { rule.onAllNodes(firstTab(R.string.tab_route)).fetchSemanticsNodes().isNotEmpty() }
        // Choosing free mode brings the nearby label back.
        rule.onNodeWithText(s(R.string.mode_free)).performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(firstTab(R.string.tab_nearby)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun firstTab(name: Int) = hasText(s(name)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test
    fun listShowsEmptyStatesPlacesByDistanceAndTheRoutePlan() {
        // Before any fix the list waits for GPS. With a fix but no data it shows the empty state,
        // whose button leads to the maps tab.
        rule.waitForText(s(R.string.field_waiting_gps))
        at(50.0580, 19.9380)
        rule.waitForText(s(R.string.empty_title))
        click(s(R.string.empty_cta).uppercase())
        rule.waitForText(s(R.string.maps_eyebrow).uppercase())
        download()
        rule.openTab(0)
        // The two fixes are 0.0003° of latitude, about 33.3 m, and 2 s apart: 16.7 m/s, or 60 km/h
        // heading north.
        at(50.0611, 19.9380)
        Thread.sleep(2_000)
        at(50.0614, 19.9380)   // riding north at 60 km/h
        rule.waitForText("Kawiarnia Rynek")
        val names = listOf("Kawiarnia Rynek", "Muzeum Podziemia Rynku", "Sukiennice")
        // Names are listed nearest first, so their tops in root coordinates must already be
        // sorted.
        val tops = names.map { n -> rule.onNode(hasText(n) and hasClickAction()).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
        // The moving rider gets one of the eight direction arrows beside a place.
        rule.waitUntil(10_000) { "↑↗→↘↓↙←↖".any { rule.onAllNodesWithText(it.toString()).fetchSemanticsNodes().isNotEmpty() } }

        at(50.24, 19.76)   // inside the downloaded tile, far from every place
        rule.waitForText(s(R.string.field_nothing))

        route()
        // Route mode is chosen after the route is fed. A fix at the route's first point shows the
        // route name and the remaining-distance stat, and Wawel can be opened from that list.
        rule.onNodeWithText(s(R.string.mode_route)).performClick()
        at(50.0617, 19.9373)
        rule.waitForText("Do Tyńca")
        rule.waitForText(s(R.string.stat_remaining).uppercase())
        open("Wawel")
    }

    @Test
    fun placeShowsPhotoStatusTextsQrAndNavigates() {
        download()
        at(50.0215, 19.8210)
        open("Opactwo w Tyńcu")
        // The credit string is formatted with the text the server gives for the photo.
        rule.waitForText(s(R.string.photo_credit, "Placeholder image, stand-in server"))
        rule.onNodeWithText("Opactwo benedyktynów").assertExists()
        // The wiki summary depends on locale: Polish text when the activity's language is pl,
        // English otherwise.
        val wiki = if (rule.activity.resources.configuration.locales[0].language == "pl") "Opactwo benedyktynów na" else "Benedictine abbey"
        rule.onNodeWithText(wiki, substring = true).assertExists()
        rule.onNodeWithText(s(R.string.hours_unknown)).assertExists()
        rule.onNodeWithText(s(R.string.scan_qr)).assertExists()
        rule.onNodeWithText(s(R.string.navigate).uppercase()).performClick()
        // Navigate sends a LaunchPinDrop and returns to the list.
        rule.waitUntil(5_000) { device.effects.any { it is LaunchPinDrop } }
        rule.waitForText(s(R.string.tab_nearby))
        open("Opactwo w Tyńcu")   // again: the photo now comes from the cache
        rule.waitForText(s(R.string.photo_credit, "Placeholder image, stand-in server"))
        rule.onNodeWithText(s(R.string.navigate).uppercase()).performClick()
        // The count must reach 2, so the second navigate has to send an effect of its own.
        rule.waitUntil(5_000) { device.effects.count { it is LaunchPinDrop } == 2 }
        rule.waitForText(s(R.string.tab_nearby))

        open("Kawiarnia Benedykt")
        // This partner place shows the badge and its offer text.
        rule.onNodeWithText(s(R.string.dr_badge)).assertExists()
        rule.onNodeWithText("Partner: dolewka wody i stojak dla rowerów").assertExists()
        rule.onNodeWithText(s(R.string.back).uppercase()).performClick()
        rule.waitForText(s(R.string.tab_nearby))
        open("Kawiarnia Benedykt")
        // Both the on-screen back button and the system back return to the list.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText(s(R.string.tab_nearby))
    }

    @Test
    fun addPlaceNeedsAFixThenSavesAndSends() {
        download()
        // The form is opened before any fix: the need-GPS notice shows and save stays disabled
        // even after a category is picked.
        click(s(R.string.add_place).uppercase())
        rule.onNodeWithText(s(R.string.dr_cat_water)).performClick()
        rule.onNodeWithText(s(R.string.add_need_gps)).assertExists()
        val save = rule.onNodeWithText(s(R.string.add_save).uppercase())
        save.assertIsNotEnabled()

        at(50.0472, 19.9190)
        // gone = true waits for the notice to disappear once the fix arrives.
        rule.waitForText(s(R.string.add_need_gps), gone = true)
        rule.onNodeWithText(s(R.string.add_name)).performTextInput("Kran przy bulwarze")
        save.assertIsEnabled().performClick()
        rule.waitForText(s(R.string.add_saved_title))
        // The value in the server's record prints with surrounding quotes, which trim removes
        // before the name is compared.
        rule.waitUntil(10_000) { server.submissions.isNotEmpty() }
        assertEquals("Kran przy bulwarze", server.submissions[0]["name"].toString().trim('"'))

        rule.onNodeWithText(s(R.string.close).uppercase()).performClick()
        rule.openTab(2)
        // The settings tab lists the new place as sent.
        rule.scrollTo("Kran przy bulwarze")
        rule.waitForText(s(R.string.sub_sent))
    }
}
