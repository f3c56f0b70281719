package pl.veldatro.przystanek.core

import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Ogranicza alerty o usługach: limit na okno z [Profile], minimalny odstęp między alertami
 * i grupowanie kandydatów leżących blisko siebie w jeden alert.
 */
class AlertPolicy(
    private val windowMs: Long = 60 * 60_000L,
    private val minSpacingMs: Long = 45_000L,
    private val lookaheadM: Double = 25_000.0,
    private val groupM: Double = 300.0,
    private val pacing: Boolean = true,
) {
    private val sent = ArrayDeque<Long>()
    private val handled = HashSet<String>() // id + km trasy (unikanie wielokrotnego strzału tej samej usługi)
    var mutedUntilMs: Long = 0

    fun reset() { sent.clear(); handled.clear() }
    fun isHandled(key: String) = handled.contains(key)

    /**
     * Buckets by whole km of along (null counts as 0), so the same POI at a different route km
     * gets a new key.
     */
    private fun key(c: Candidate) = "${c.poi.id}@${((c.along ?: 0.0) / 1000).toInt()}"

    /** Ile usług jeszcze "wolno wysłać" w tym oknie profilu. */
    fun remaining(now: Long, maxPerHour: Int): Int {
        // This can go negative, because gap alerts are recorded without checking it.
        while (sent.isNotEmpty() && now - sent.first() > windowMs) sent.removeFirst()
        return maxPerHour - sent.size
    }

    /**
     * @param due      kandydaci do rozważenia teraz
     * @param upcoming kandydaci dalej na trasie; gdy null — próg zależy od pozostałych slotów
     * @param boost    premia do punktacji per poi; dodatnia oznacza przerwę (BREAK)
     */
    fun decide(
        now: Long,
        profile: Profile,
        due: List<Candidate>,
        upcoming: List<Candidate>?,
        supplyAhead: DoubleArray?,
        routeEnd: Double?,
        boost: (Poi) -> Int = { 0 },
    ): AlertDecision? {
        // The pool is sorted nearest first, so the gap search picks the closest qualifying supply
        // candidate.
        val pool = due.filter { key(it) !in handled }.sortedBy { it.distance }
        if (pool.isEmpty()) return null

        // While muted, the whole pool is marked handled, so these candidates stay silent after the
        // mute ends.
        if (now < mutedUntilMs) { pool.forEach { handled.add(key(it)) }; return null }

        val spacing = if (pacing)
            // For example, a 60-minute window with 4 alerts/h gives 3,600,000 / 4 / 2 = 450,000
            // ms. maxOf(1, …) keeps a zero limit from dividing by zero.
            maxOf(minSpacingMs, windowMs / maxOf(1, profile.maxAlertsPerHour) / 2)
            else minSpacingMs
        val tooSoon = sent.isNotEmpty() && now - sent.last() < spacing
        val remaining = remaining(now, profile.maxAlertsPerHour)

        // Pierwszy kandydat zaopatrzeniowy, po którym do następnego zaopatrzenia jest luka ≥ progu profilu.
        val gap = pool.firstNotNullOfOrNull { c ->
            gapAfterM(supplyAhead, profile, routeEnd, c)?.let { c to it }
        }
        val main = when {
            // A gap warning bypasses the hourly limit and the paced spacing; only minSpacingMs
            // still applies.
            gap != null && (sent.isEmpty() || now - sent.last() >= minSpacingMs) -> gap.first
            remaining <= 0 || tooSoon -> null
            upcoming != null -> {
                // Kandydat odpada, gdy dalej na trasie, w pasie band od niego, jest inny z wyższą punktacją.
                val band = lookaheadM / maxOf(1, profile.maxAlertsPerHour) / 2
                val upc = upcoming.filter { key(it) !in handled && it.distance >= 0 }
                pool.filter { c ->
                    val score = effectiveScore(boost, c.poi)
                    score >= profile.minScore &&
                        upc.none { u -> u.poi.id != c.poi.id &&
                            abs(u.distance - c.distance) <= band &&
                            effectiveScore(boost, u.poi) > score }
                }.maxByOrNull { effectiveScore(boost, it.poi) }
            }
            else -> {
                // ostatnie sloty w godzinie — wyższy próg punktacji
                val need = when (remaining) {
                    1 -> maxOf(profile.minScore, 70); 2 -> maxOf(profile.minScore, 55); else -> profile.minScore
                }
                pool.filter { effectiveScore(boost, it.poi) >= need }.maxByOrNull { effectiveScore(boost, it.poi) }
            }
        }

        if (main == null) {
            // to co najbliżej uciszamy — żeby nie dzwoniło za plecami po wyjściu z promienia
            pool.filter { it.distance < 150 }.forEach { handled.add(key(it)) }
            return null
        }

        // razem z usługami w tej samej ramce — po punktacji
        val group = pool.filter { it !== main && abs(it.distance - main.distance) <= groupM }
        (listOf(main) + group).forEach { handled.add(key(it)) }
        sent.addLast(now)

        // luka zgłaszana tylko, gdy wybrano właśnie kandydata przed nią
        val lukaMain = gap?.takeIf { it.first === main }?.second

        val reason = when {
            lukaMain != null -> AlertDecision.Reason.LAST_BEFORE_GAP
            boost(main.poi) > 0 -> AlertDecision.Reason.BREAK
            else -> AlertDecision.Reason.NORMAL
        }
        return AlertDecision(main, group.sortedByDescending { effectiveScore(boost, it.poi) },
            lukaMain, reason)
    }

    private fun gapAfterM(supplyAhead: DoubleArray?, profile: Profile, routeEnd: Double?, c: Candidate): Double? {
        if (!c.poi.category.supply || c.along == null || supplyAhead == null || profile.gapWarnKm <= 0) return null
        // supplyAhead must be ascending for this to be the next supply stop. Supply within groupM
        // past the candidate counts as the same stop. For example, with the candidate at 2,000 m
        // and supply at 2,200 and 40,000, the gap is 38,000 m, which is reported if gapWarnKm is
        // 38 or less.
        val nextSupply = supplyAhead.firstOrNull { it > c.distance + groupM } ?: routeEnd ?: return null
        val gap = nextSupply - c.distance
        return if (gap >= profile.gapWarnKm * 1000) gap else null
    }

    /** Punktacja z premią [boost] i dodatkiem dla POI VeldaTro. */
    private fun effectiveScore(boost: (Poi) -> Int, poi: Poi) = poi.score + boost(poi) + if (poi.isVeldaTro) 10 else 0
}
