package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

/**
 * @param zoomIn Whether to zoom in or out.
 */
@Serializable
data class ZoomPage(
    val zoomIn: Boolean = true,
) : KarooEffect()
