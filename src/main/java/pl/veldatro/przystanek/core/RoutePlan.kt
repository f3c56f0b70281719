package pl.veldatro.przystanek.core

import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Plan przerw na trasie. Czysty silnik — bez Androida/MapLibre/GPX w I/O,
 * więc da się go zasilić ręcznie spreparowanym korytarzem.
 *
 * Przerwa /co n km/ jest rezerwacją kilometra, a do tej rezerwacji wybieramy najlepszy
 * realnie osiągalny punkt z okna ±6 km.
 */
object RoutePlan {

    /** W każdym kubełku 2 km pokazujemy do PER_BUCKET zwykłych punktów; VeldaTro i kotwice przerw zawsze. */
    private const val BUCKET_M = 2000.0
    private const val PER_BUCKET = 3

    fun build(
        corridor: List<RoutePoi>,
        routeLength: Double,
        currentAlong: Double,
        direction: Int,
        nowMs: Long,
        speedMps: Double,
        profile: Profile,
        tz: TimeZone = TimeZone.getDefault(),
    ): List<PlanRow> {
        fun arrival(rp: RoutePoi, ahead: Double): Arrival =
            ArrivalCalc.status(rp.poi.week, ArrivalCalc.at(nowMs, ahead, speedMps, tz), tz)

        val enabled = profile.mapCats + profile.alertCats
        // With direction < 0 the rider heads toward along = 0, so what remains is currentAlong
        // itself.
        val remaining = if (direction > 0) routeLength - currentAlong else currentAlong
        fun ahead(rp: RoutePoi) = (rp.along - currentAlong) * direction

        val ahead = corridor.asSequence()
            .map { it to ahead(it) }
            .filter { it.second >= -50 && it.second <= remaining + 50 }
            .sortedBy { it.second }
            .toList()
        // Luki liczymy tylko między punktami zaopatrzenia, które da się realnie użyć.
        val usable = ahead.filter { (rp, d) -> rp.poi.category.supply && arrival(rp, d).usable }
        val usableAt = usable.map { it.second }

        val gapLimit = if (profile.gapWarnKm > 0) profile.gapWarnKm * 1000.0 else Double.MAX_VALUE
        val plan = mutableListOf<PlanRow>()
        fun gaps(points: List<Double>) {
            var prev = 0.0
            for (a in points) {
                // Gaps are measured from the rider (0). The flag marks the gap ending at the route
                // end. For example, with a 20 km limit, usable points at 20 and 45 km and 60 km
                // remaining, the gaps are 0→20 and 20→45.
                if (a - prev >= gapLimit) plan.add(PlanRow.Gap(prev, a - prev, a == remaining))
                // Here max stops prev moving back when remaining is smaller than a usable point up
                // to 50 m beyond it.
                prev = max(prev, a)
            }
        }
        gaps(usableAt + remaining)

        // Punkt /co n km/ jest rezerwacją kilometra. Bez osiągalnego przystanku w oknie
        // nie tworzymy kotwicy, tylko przesuwamy się o kolejny krok.
        val anchors = HashSet<String>()
        if (profile.breakEveryKm > 0) {
            val wantedStep = profile.breakEveryKm * 1000.0
            var wanted = wantedStep
            while (wanted < remaining) {
                val best = ahead
                    .filter { (rp, d) ->
                        rp.poi.category in Category.BREAK &&
                            // Only past the last anchor, so a step under the window still moves on.
                            d > wanted - wantedStep &&
                            abs(d - wanted) <= 6000.0 &&
                            arrival(rp, d).usable
                    }
                    .maxByOrNull { (rp, d) -> rp.poi.score + (if (rp.poi.isVeldaTro) 40 else 0) - abs(d - wanted) / 400.0 }
                if (best != null) {
                    anchors.add(key(best.first))
                    // Kolejna przerwa liczy się od wybranego punktu, a nie od zadanego kilometra.
                    wanted = best.second + wantedStep
                } else {
                    wanted += wantedStep
                }
            }
        }

        val shown = ahead
            .filter { it.first.poi.category in enabled }
            .groupBy { floor(it.second / BUCKET_M).toInt() }
            .flatMap { (_, items) ->
                val mustShow = items.filter { it.first.poi.isVeldaTro || key(it.first) in anchors }
                val extra = (items - mustShow.toSet())
                    .sortedByDescending { it.first.poi.score }
                    .take((PER_BUCKET - mustShow.size).coerceAtLeast(0))
                mustShow + extra
            }

        return (shown.map { (rp, d) ->
            PlanRow.Stop(rp, d, arrival(rp, d), key(rp) in anchors)
        } + plan).sortedBy { it.ahead }
    }

    /**
     * Rounded along is part of the key, so one POI passed twice gets a separate anchor for each
     * pass.
     */
    private fun key(rp: RoutePoi) = rp.poi.id + "@" + rp.along.roundToInt()
}
