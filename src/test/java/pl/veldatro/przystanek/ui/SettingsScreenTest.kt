/*
 * Drives the settings tab of MainActivity and checks that each row writes into app.settings. This
 * covers the edited profile's values, Karoo ride profiles, the theme, switches, the server URL,
 * the submissions list and the language. Rows are found by their visible text and scrolled to.
 * Steppers and toggles are found through inRow, which matches nodes by vertical overlap with the
 * row's label. The device points at an address where no server answers, so the added submission
 * stays pending.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import io.hammerhead.karooext.models.ActiveRideProfile
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.core.FieldTheme
import pl.veldatro.przystanek.core.Profile
import stubs.karoo.KarooStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    companion object {
        lateinit var device: KarooStandIn

        // No data server answers here, so submissions stay pending.
        @BeforeClass @JvmStatic fun start() {
            device = KarooStandIn.install().apply { hostBase = "http://127.0.0.1:1" }
        }

        @AfterClass @JvmStatic fun stop() = KarooStandIn.uninstall()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = App.instance
    /**
     * first throws if the profile with id default is missing.
     */
    private fun profile() = app.settings.value.profiles.first { it.id == "default" }

    private fun click(text: String) {
        // Scrolls first, since the row may be off screen; onNodeWithText then needs exactly one
        // match.
        rule.scrollTo(text)
        rule.onNodeWithText(text).performClick()
    }

    /** The nodes matching [m] in the row of [label] (lazy items share one semantics parent). */
    private fun inRow(label: String, m: SemanticsMatcher): List<SemanticsNodeInteraction> {
        // A node's vertical extent in root pixels, from its top to its top plus its height.
        fun span(n: SemanticsNode) = n.positionInRoot.y.let { it..it + n.size.height }
        val row = span(rule.onNodeWithText(label).fetchSemanticsNode())
        val nodes = rule.onAllNodes(m)
        // A node counts when its span overlaps the label's, with 8 px of slack below the label.
        // For a label at 100..140 and a node at 130..170: 130 < 148 and 170 > 100, so the node is
        // kept.
        return nodes.fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> span(n).let { it.start < row.endInclusive + 8 && it.endInclusive > row.start } }
            .map { nodes[it.index] }
    }

    /** Presses [sign] of the stepper [label] [times] times, then finds [shown] beside it. */
    private fun step(label: String, sign: String, shown: String, times: Int = 1) {
        rule.scrollTo(label)
        // single() fails when the row has no sign node or more than one; the click is sent as the
        // OnClick semantics action.
        repeat(times) { inRow(label, hasText(sign)).single().performSemanticsAction(SemanticsActions.OnClick) }
        assertEquals(1, inRow(label, hasText(shown)).size)
    }

    @Test
    fun rowsChangeTheEditedProfileAndTheApp() {
        // Added before the screen opens, so the list must show it on first composition.
        app.store.addSubmission(50.06, 19.94, "coffee", "Kawa u Ani")
        rule.openTab(2)
        rule.waitForText("DEFAULT · ACTIVE")

        click("TRAINING")
        rule.onNodeWithText("Applied: Training").assertExists()
        // The TRAINING preset must equal a default Profile with that preset applied.
        assertEquals(Profile("default", "").withPreset(Profile.Preset.TRAINING), profile())

        step("Alert distance", "+", "600 m")
        step("Route corridor", "−", "400 m")
        step("Alerts per hour", "+", "3")
        step("Minimum score", "+", "50")
        step("Break every (km)", "+", "10 km")
        step("Break every (min)", "+", "15 min")
        // Six presses of minus bring the gap warning down to off, which is stored as gapWarnKm 0.
        step("Warn of gaps from", "−", "off", times = 6)
        listOf("Skip closed places", "Beep", "Alerts when not recording").forEach(::click)
        rule.scrollTo("Pub")
        // Every toggle in the Pub row is pressed, enabling it for both map and alert categories.
        inRow("Pub", isToggleable()).forEach { it.performSemanticsAction(SemanticsActions.OnClick) }
        with(profile()) {
            assertEquals(listOf(600, 400, 3, 50, 10, 15, 0), listOf(alertDistanceM, corridorM, maxAlertsPerHour, minScore, breakEveryKm, breakEveryMin, gapWarnKm))
            assertEquals(listOf(false, false, true), listOf(skipClosed, beep, alertsWhenNotRecording))
            assertTrue("pub" in mapCategories && "pub" in alertCategories)
        }

        // Two ride profiles are fed in turn; the last one fed becomes the active profile.
        device.feed(ActiveRideProfile(ActiveRideProfile.Profile("k1", "Szosa")))
        device.feed(ActiveRideProfile(ActiveRideProfile.Profile("k2", "Gravel")))
        rule.waitUntil(10_000) { app.settings.value.activeKarooProfileId == "k2" }
        rule.scrollTo("GRAVEL · ACTIVE")
        // scrollTo throws when no node matches, so assertThrows checks that the active profile
        // offers no delete.
        assertThrows(AssertionError::class.java) { rule.scrollTo("DELETE PROFILE") }
        click("SZOSA")
        // Deleting Szosa (k1) leaves default and k2, in that order.
        click("DELETE PROFILE")
        assertEquals(listOf("default", "k2"), app.settings.value.profiles.map { it.id })
        click("GRAVEL · ACTIVE")
        assertThrows(AssertionError::class.java) { rule.scrollTo("DELETE PROFILE") }

        click("Dark")
        rule.onNodeWithText("Dark").assertIsSelected()
        assertEquals(FieldTheme.DARK, app.settings.value.fieldTheme)
        listOf("Launcher background", "Download maps along route").forEach(::click)
        assertFalse(app.settings.value.launcherBackground || app.settings.value.autoDownloadRoute)
        rule.scrollTo("Server URL")
        // Spaces around the typed URL are trimmed before it is stored.
        rule.onNode(hasSetTextAction()).performTextReplacement("  https://data.test/v2 ")
        assertEquals("https://data.test/v2", app.settings.value.serverUrl)
        rule.scrollTo("Kawa u Ani")
        assertEquals(1, inRow("Kawa u Ani", hasText("pending")).size)
        // Passes only if the field preview row exists.
        rule.scrollTo("PODGLĄD PÓL (TEST)")

        // Picking Deutsch switches the screen to German; picking System afterwards clears the
        // stored language and the English title returns.
        click("Deutsch")
        rule.waitForText("Einstellungen")
        rule.openTab(2)
        click("System")
        rule.waitForText("Settings")
        assertEquals("", app.settings.value.language)
    }
}
