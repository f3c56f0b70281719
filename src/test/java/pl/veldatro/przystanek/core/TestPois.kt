/*
 * Fixtures shared by the core tests: a fixed Monday start, one minute in milliseconds, the UTC
 * zone, and poi, which puts every place at 50°N 19°E as coffee with score 50 unless told
 * otherwise.
 */
package pl.veldatro.przystanek.core

import java.util.TimeZone

/** Monday 2024-01-01 00:00 UTC. */
const val MONDAY = 1_704_067_200_000L
const val MIN = 60_000L
val UTC: TimeZone = TimeZone.getTimeZone("UTC")

fun poi(id: String, cat: Category = Category.COFFEE, score: Int = 50, flags: Int = 0, week: String = "") =
    Poi(id, 50.0, 19.0, cat, score, flags, id, week, "", "", "")
