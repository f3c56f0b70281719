// Stand-in replacement for the Karoo SDK, written from this project's own calls: effects an app
// dispatches to the Karoo system, and the map symbols an extension shows.
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

/** Open for effects declared elsewhere (ZoomPage); each is listed in defaultJson. */
@Serializable
abstract class KarooEffect

@Serializable
data class InRideAlert(
    val id: String,
    val icon: Int,
    val title: String,
    val detail: String?,
    val autoDismissMs: Long?,
    val backgroundColor: Int,
    val textColor: Int,
) : KarooEffect()

@Serializable
data class PlayBeepPattern(val tones: List<Tone>) : KarooEffect() {
    /** A null frequency is a pause. */
    @Serializable
    data class Tone(val frequency: Int?, val durationMs: Int)
}

@Serializable
data class LaunchPinDrop(val destination: Symbol.POI) : KarooEffect()

/** A null url restores the default background. */
@Serializable
data class ApplyLauncherBackground(val url: String?) : KarooEffect()

sealed class Symbol {
    /** [along]: the distances along the route (m) at which the place lies. */
    @Serializable
    data class POI(
        val id: String,
        val lat: Double,
        val lng: Double,
        val type: String? = null,
        val name: String? = null,
        val along: List<Double> = emptyList(),
    ) : Symbol()
}

sealed class MapEffect

@Serializable
data class ShowSymbols(val symbols: List<Symbol.POI>) : MapEffect()

@Serializable
data class HideSymbols(val symbolIds: List<String>) : MapEffect()
