package pl.veldatro.przystanek.data

import kotlinx.serialization.Serializable

/**
 * Indeks kafelków mapy: wersja formatu, znacznik wygenerowania, rozmiar
 * kafelka bazowego w stopniach, atrybucja, opcjonalna nakładka i lista regionów.
 */
@Serializable
data class TileIndex(
    val format: Int,
    val generated: String,
    val baseTileDeg: Double,
    val attribution: String = "",
    val overlay: String? = null,
    val regions: List<Region> = emptyList(),
)
