/*
 * Checks that migrated() changes the server path from v1 to v2 and folds the three built-in
 * profile ids into one "default" profile that keeps the trip profile's limit of 2. It leaves the
 * custom k1 profile as it is, and running it a second time changes nothing.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertEquals
import org.junit.Test

class AppSettingsTest {
    @Test fun migratedRewritesServerAndOldProfilesOnce() {
        val old = AppSettings(
            profiles = listOf(Profile("training", "T"), Profile("trip", "Trip", maxAlertsPerHour = 2),
                Profile("gravel", "G"), Profile("k1", "Road")),
            serverUrl = "https://host/coffee-radar/v1",
        )
        val m = old.migrated()
        assertEquals("https://host/coffee-radar/v2", m.serverUrl)
        assertEquals(listOf(Profile("default", "", maxAlertsPerHour = 2), Profile("k1", "Road")), m.profiles)
        assertEquals(m, m.migrated())
    }
}
