/*
 * Serializable point record; when decoded, missing name and desc become empty and match null.
 */
package pl.veldatro.przystanek.data

import kotlinx.serialization.Serializable

@Serializable
data class OverlayEntry(
    val id: String,
    val lat: Double,
    val lon: Double,
    val cat: String,
    val name: String = "",
    val desc: String = "",
    val match: String? = null,
)
