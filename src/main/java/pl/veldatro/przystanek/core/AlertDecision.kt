/*
 * Result of AlertPolicy.decide: the main candidate plus nearby grouped ones.
 */
package pl.veldatro.przystanek.core

data class AlertDecision(
    val main: Candidate,
    val others: List<Candidate>,
    val gapAfterM: Double?,
    val reason: Reason,
) {
    /**
     * LAST_BEFORE_GAP exactly when gapAfterM is non-null.
     */
    enum class Reason { NORMAL, BREAK, LAST_BEFORE_GAP }
}
