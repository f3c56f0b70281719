package pl.veldatro.przystanek.data

import kotlinx.serialization.Serializable

/** Obszar mapy z pudełkiem ograniczającym i liczbą kafli. */
@Serializable
data class Region(
    val id: String,
    val iso: String = "",
    val name: String,
    val bbox: List<Double>,
    val n: Int = 0,
    val tiles: Int = 0,
    val bytes: Long = 0,
)
