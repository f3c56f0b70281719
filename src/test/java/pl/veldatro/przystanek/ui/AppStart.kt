/*
 * Builds the app's start state and saves a screenshot of it. A LocalServer and KarooStandIn supply
 * data and Karoo. The test points serverUrl at the server and downloads every region, then feeds a
 * position. It launches MainActivity on a tab and optionally opens a place, then draws the window
 * to a PNG. The tab, place, lat and lon system properties choose what is shown, with defaults. The
 * steps must keep their order: serverUrl before the download, and the download before the fix, so
 * the list has places to show.
 */
package pl.veldatro.przystanek.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import io.hammerhead.karooext.models.OnLocationChanged
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.veldatro.przystanek.App
import stubs.karoo.KarooStandIn
import stubs.server.LocalServer

/**
 * The app's start under Robolectric, as the README gives it; not a test (its name keeps it out of
 * `mvn test`). The Karoo stand-in and the local server stand in for the device and the servers:
 * serverUrl points at the server, the sample regions are downloaded, a position is fed, and
 * MainActivity opens on the tab given (as the `tab` extra does), optionally opens a place by its
 * id, and the screen is written to target/app-<tab>[-<place>].png.
 *
 * `mvn -B -q test -Dtest=AppStart -Dtab=0 [-Dplace=n2001] [-Dlat=50.0215 -Dlon=19.821]`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * The empty rule launches nothing itself, which lets ActivityScenario below start MainActivity
     * with the tab extra.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val server = LocalServer().start()
        val device = KarooStandIn.install().apply { hostBase = server.base }
        val app = App.instance
        // Connected after install, so the app talks to this device.
        app.karoo.connect()
        app.settings.update { it.copy(serverUrl = server.dataUrl) }
        runBlocking { app.downloader.refreshIndex().regions.forEach { app.downloader.downloadRegion(it) } }
        // With lat or lon unset, the fix defaults to 50.0215, 19.821.
        device.feed(OnLocationChanged(System.getProperty("lat", "50.0215").toDouble(), System.getProperty("lon", "19.821").toDouble()))

        val tab = System.getProperty("tab", "0").toInt()
        // Without the place property this is empty and no place screen is opened.
        val place = System.getProperty("place").orEmpty()
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, tab)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            if (place.isNotEmpty()) {
                // The id must be among the downloaded places; otherwise !! throws.
                val poi = app.store.byId(place)!!
                val name = poi.name
                // Waits up to 20 s for the name, scrolls the list to it, then clicks the clickable
                // node that shows it.
                rule.waitUntil(20_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
                rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
                rule.onNode(hasText(name) and hasClickAction()).performClick()
                // The place screen's photo carries the place name as its description.
                if (poi.img.isNotBlank()) {
                    rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
                }
            }
            // A fixed 5 s pause and an idle wait give asynchronous loads time to finish before
            // drawing.
            Thread.sleep(5_000)
            rule.waitForIdle()
            // For example, tab 1 with no place gives target/app-1.png; tab 0 with place n2001
            // gives target/app-0-n2001.png.
            val file = File("target/app-$tab${if (place.isEmpty()) "" else "-$place"}.png")
            scenario.onActivity { a ->
                val view = a.window.decorView
                // The bitmap matches the decor view's size and is drawn on the activity's thread
                // inside onActivity.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen: ${file.absolutePath}")
        }
        // Runs after use has closed the scenario.
        server.stop()
        KarooStandIn.uninstall()
    }
}
