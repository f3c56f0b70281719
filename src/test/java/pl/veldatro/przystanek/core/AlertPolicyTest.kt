/*
 * Exercises AlertPolicy as a stateful object. Each test reuses one policy across several decide
 * calls at increasing times in multiples of MIN, so the result of an earlier call shapes the later
 * ones.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class AlertPolicyTest {
    /**
     * Builds a candidate at distance d, with along left null unless a test needs it. The defaults
     * are a coffee place 200 m away with score 80.
     */
    private fun c(id: String, d: Double = 200.0, cat: Category = Category.COFFEE, score: Int = 80, along: Double? = null) =
        Candidate(poi(id, cat, score), d, along)

    @Test fun hourlyLimitAndSpacing() {
        val pol = AlertPolicy()
        val prof = Profile("p", "", maxAlertsPerHour = 2) // paced spacing 15 min
        assertNotNull(pol.decide(0, prof, listOf(c("a")), null, null, null))
        // Expected values: allowed at 0, refused at 10, allowed at 16. The policy records each
        // accepted alert, so this sequence depends on the call order.
        assertNull(pol.decide(10 * MIN, prof, listOf(c("b")), null, null, null))
        assertNotNull(pol.decide(16 * MIN, prof, listOf(c("b")), null, null, null))
        // At 40 the last hour already holds the alerts from 0 and 16, which reaches the limit of
        // 2. At 61 the one from 0 is more than an hour old.
        assertNull(pol.decide(40 * MIN, prof, listOf(c("c")), null, null, null))
        assertNotNull(pol.decide(61 * MIN, prof, listOf(c("c")), null, null, null))
    }

    @Test fun gapWarningBypassesLimit() {
        val pol = AlertPolicy()
        val prof = Profile("p", "", maxAlertsPerHour = 1, gapWarnKm = 25)
        pol.decide(0, prof, listOf(c("a")), null, null, null)
        val water = c("w", 300.0, Category.WATER, along = 5000.0)
        // The limit is already used by the alert at 0. A 10 000 m figure stays under gapWarnKm of
        // 25 km, so nothing fires. With 40 000 m the gap rule overrides the limit.
        assertNull(pol.decide(MIN, prof, listOf(water), null, doubleArrayOf(400.0, 10_000.0), null))
        val d = pol.decide(MIN, prof, listOf(water), null, doubleArrayOf(400.0, 40_000.0), null)!!
        assertEquals(AlertDecision.Reason.LAST_BEFORE_GAP, d.reason)
        // The expected 39 700 equals 40 000 minus the candidate's 300 m distance.
        assertEquals(39_700.0, d.gapAfterM!!, 0.1)
    }

    @Test fun nearPlacesGroupedAndHandled() {
        val pol = AlertPolicy()
        val prof = Profile("p", "")
        val a = c("a", 200.0, score = 60); val b = c("b", 450.0, score = 50); val far = c("far", 700.0, score = 40)
        // The pool is passed out of order, so the main pick must come from distance and score, not
        // from list position. far at 700 m is left out of the group.
        val d = pol.decide(0, prof, listOf(b, far, a), null, null, null)!!
        assertEquals("a", d.main.poi.id)
        assertEquals(listOf(b), d.others)
        // Two hours later the hourly limit no longer applies, so the null comes from b having
        // already been announced inside a's group.
        assertNull(pol.decide(2 * 60 * MIN, prof, listOf(b), null, null, null))
        assertEquals("far", pol.decide(2 * 60 * MIN, prof, listOf(far), null, null, null)!!.main.poi.id)
    }

    @Test fun muteSilencesThePoolForGood() {
        val pol = AlertPolicy()
        pol.mutedUntilMs = 60 * MIN
        val prof = Profile("p", "")
        assertNull(pol.decide(0, prof, listOf(c("a")), null, null, null))
        // a was seen while muted, so it stays silent after the mute ends, while the new place b is
        // still allowed.
        assertNull(pol.decide(61 * MIN, prof, listOf(c("a")), null, null, null))
        assertNotNull(pol.decide(61 * MIN, prof, listOf(c("b")), null, null, null))
    }

    @Test fun breakBoostPrefersBreakPlace() {
        val pool = listOf(c("shop", cat = Category.SHOP, score = 60), c("cafe", 250.0, score = 50))
        val boost: (Poi) -> Int = { if (it.category in Category.BREAK) 30 else 0 }
        val plain = AlertPolicy().decide(0, Profile("p", ""), pool, null, null, null)!!
        assertEquals("shop" to AlertDecision.Reason.NORMAL, plain.main.poi.id to plain.reason)
        // With the boost the cafe scores 50 plus 30, which beats the shop's 60 as long as the shop
        // gets no boost. The reason switches to BREAK.
        val d = AlertPolicy().decide(0, Profile("p", ""), pool, null, null, null, boost)!!
        assertEquals("cafe" to AlertDecision.Reason.BREAK, d.main.poi.id to d.reason)
    }
}
