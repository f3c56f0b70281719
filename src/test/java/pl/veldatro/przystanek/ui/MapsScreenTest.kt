/*
 * Holds compose test helpers shared by the screen tests, and a test of the maps tab. openTab picks
 * the i-th node with the Tab role in tree order. waitForText polls for up to 20 s until the text's
 * presence differs from gone, so gone = true waits for it to vanish. scrollTo scrolls the one
 * scrollable container to the text. The test drives the index error, download, update, delete and
 * download error through the UI against LocalServer. It checks the store and downloader behind the
 * UI, and changes settings directly through app.settings between steps.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import io.hammerhead.karooext.models.OnLocationChanged
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.veldatro.przystanek.App
import stubs.karoo.KarooStandIn
import stubs.server.LocalServer

/** Opens the given tab of Root (0 route, 1 maps, 2 settings). */
fun AndroidComposeTestRule<*, *>.openTab(i: Int) =
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[i].performClick()

/** Waits until a node shows [text]. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, gone: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() != gone }

/** Scrolls the screen's list to the node showing [text]. */
fun AndroidComposeTestRule<*, *>.scrollTo(text: String) =
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

/**
 * The device and server are installed once for the class, not per test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class MapsScreenTest {
    companion object {
        lateinit var server: LocalServer
        lateinit var device: KarooStandIn

        @BeforeClass @JvmStatic fun start() {
            server = LocalServer().start()
            device = KarooStandIn.install().apply { hostBase = server.base }
        }

        @AfterClass @JvmStatic fun stop() {
            KarooStandIn.uninstall()
            server.stop()
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = App.instance

    @Test
    fun regionsDownloadUpdateDeleteAndErrors() {
        // Kept so the working URL can be restored after the error case.
        val url = app.settings.value.serverUrl
        // A server URL that cannot be reached makes the index load fail and show "Map index
        // missing".
        app.settings.update { it.copy(serverUrl = "http://127.0.0.1:1/v2") }
        rule.openTab(1)
        rule.waitForText("Map index missing")

        app.settings.update { it.copy(serverUrl = url) }
        // Leaving and reopening the maps tab makes it read the restored URL.
        rule.openTab(0); rule.openTab(1)
        // A fix inside the Kraków region marks it as where the rider is.
        device.feed(OnLocationChanged(50.0614, 19.938))
        rule.waitForText("Kraków")
        rule.waitForText("you're here")
        rule.onNodeWithText("AVAILABLE").assertExists()
        rule.onAllNodesWithText(" places · ", substring = true)[0].assertExists()

        rule.onAllNodesWithText("DOWNLOAD")[0].performClick()
        rule.waitForText("DOWNLOADED")
        // Waits until only krakow is stored and the downloader has stopped before the places are
        // counted.
        rule.waitUntil(10_000) { app.store.regions().keys == setOf("krakow") && !app.downloader.progress.value.running }
        assertTrue(app.store.poiCount() > 0)
        // The region row shows the stored place count as text.
        rule.onNodeWithText("${app.store.poiCount()}").assertExists()

        val version = app.downloader.dataVersion.value
        rule.onNodeWithText("UPDATE ALL").performClick()
        // A rising dataVersion shows the update finished; the set of regions must stay the same.
        rule.waitUntil(10_000) { app.downloader.dataVersion.value > version }
        assertEquals(setOf("krakow"), app.store.regions().keys)

        // Delete asks for confirmation before removing the region.
        rule.onNodeWithText("DELETE").performClick()
        rule.onNodeWithText("Delete region?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("DOWNLOADED", gone = true)
        assertTrue(app.store.regions().isEmpty())

        // With the unreachable URL again, a fresh download shows an error.
        app.settings.update { it.copy(serverUrl = "http://127.0.0.1:1/v2") }
        rule.onAllNodesWithText("DOWNLOAD")[0].performClick()
        rule.waitForText("Error: ", substring = true)
    }
}
