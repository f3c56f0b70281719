/*
 * Checks RoutePlan.build over hand-made corridors on a 100 km route, planned from Monday noon UTC.
 * The tests cover gap rows counted from the rider between usable supplies, suggested break stops,
 * the cap on places lying close together, and planning while riding toward the route start.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RoutePlanTest {
    private fun rp(p: Poi, alongKm: Double) = RoutePoi(p, alongKm * 1000, 50.0)
    private fun plan(corridor: List<RoutePoi>, atKm: Double, dir: Int, profile: Profile) =
        RoutePlan.build(corridor, 100_000.0, atKm * 1000, dir, MONDAY + 12 * 60 * MIN, 5.0, profile, UTC)

    @Test fun gapsMeasuredFromRiderOverUsableSupply() {
        val corridor = listOf(
            rp(poi("w1", Category.WATER), 35.0),
            rp(poi("closed", Category.WATER, week = "||||||"), 50.0),
            rp(poi("w2", Category.WATER), 70.0),
        )
        // From the rider at 10 km, w1 is 25 km ahead. The closed place at 50 km is passed over, so
        // the next gap runs 35 km to w2. Only the last gap, 30 km from w2 to the route end at 100
        // km, is marked true.
        val gaps = plan(corridor, 10.0, 1, Profile("p", "", gapWarnKm = 20)).filterIsInstance<PlanRow.Gap>()
        assertEquals(listOf(PlanRow.Gap(0.0, 25_000.0, false), PlanRow.Gap(25_000.0, 35_000.0, false),
            PlanRow.Gap(60_000.0, 30_000.0, true)), gaps)
    }

    @Test fun breakAnchorsPickBestBreakPlaceNearEachStep() {
        // shop30 has the highest score but is not picked, and c33 outranks c28 near the 30 km
        // step.
        val corridor = listOf(
            rp(poi("c28", score = 40), 28.0), rp(poi("shop30", Category.SHOP, score = 100), 30.0),
            rp(poi("c33", score = 60), 33.0), rp(poi("c70"), 70.0), rp(poi("c95"), 95.0),
        )
        val rows = plan(corridor, 0.0, 1, Profile("p", "", breakEveryKm = 30))
        // 33 km is chosen, so the next step is 63 km, where nothing lies within 6 km; then 93 km.
        assertEquals(listOf("c33", "c95"),
            rows.filterIsInstance<PlanRow.Stop>().filter { it.suggestedBreak }.map { it.rp.poi.id })
    }

    /**
     * Anchors lie at 3 and 9 km with a 5 km step. The timeout fails the run if the next step never
     * moves past the last anchor.
     */
    @Test(timeout = 5_000) fun shortBreakStepMovesPastEachAnchor() {
        val corridor = listOf(rp(poi("c3"), 3.0), rp(poi("c9"), 9.0))
        val rows = plan(corridor, 0.0, 1, Profile("p", "", breakEveryKm = 5))
        assertEquals(listOf("c3", "c9"),
            rows.filterIsInstance<PlanRow.Stop>().filter { it.suggestedBreak }.map { it.rp.poi.id })
    }

    @Test fun bucketCapKeepsPartnerPlaces() {
        // All four scored places share 1 km and only s40 and s30 remain. The partner place at 1.5
        // km is kept despite a score of 0.
        val corridor = listOf(10, 20, 30, 40).map { rp(poi("s$it", score = it), 1.0) } +
            rp(poi("partner", score = 0, flags = PoiFlags.DWA_ROWERY), 1.5)
        val stops = plan(corridor, 0.0, 1, Profile("p", "")).filterIsInstance<PlanRow.Stop>()
        assertEquals(setOf("partner", "s40", "s30"), stops.map { it.rp.poi.id }.toSet())
    }

    @Test fun ridingBackwardsCountsTowardRouteStart() {
        val corridor = listOf(rp(poi("behind", Category.WATER), 55.0), rp(poi("ahead", Category.WATER), 45.0))
        val rows = plan(corridor, 50.0, -1, Profile("p", "", gapWarnKm = 20))
        // The rider is at 50 km heading toward 0, so behind at 55 km is dropped. ahead is 5 km
        // away and is reached 1,000,000 ms after noon, since 5,000 m / 5.0 gives 1,000 s. The 45
        // km left to the route start form the gap marked true.
        assertEquals(listOf<PlanRow>(
            PlanRow.Stop(corridor[1], 5_000.0, Arrival(Arrival.Status.UNKNOWN, MONDAY + 12 * 60 * MIN + 1_000_000)),
            PlanRow.Gap(5_000.0, 45_000.0, true),
        ), rows)
    }
}
