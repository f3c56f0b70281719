// Stand-in replacement for the Karoo SDK, written from this project's own calls: data type
// streams (ride values such as speed) and the fields and views of a data type.
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

@Serializable
data class OnStreamState(val state: StreamState) : KarooEvent() {
    @Serializable
    data class StartStreaming(val dataTypeId: String) : KarooEventParams()
}

@Serializable
sealed class StreamState {
    @Serializable data class Streaming(val dataPoint: DataPoint) : StreamState()

    @Serializable data object Searching : StreamState()

    @Serializable data object Idle : StreamState()
}

@Serializable
data class DataPoint(val dataTypeId: String, val values: Map<String, Double> = emptyMap())

object DataType {
    /** Keys of [DataPoint.values]. */
    object Field {
        const val SINGLE = "FIELD_SINGLE_ID"
        const val SPEED = "FIELD_SPEED_ID"
        const val AVERAGE_SPEED = "FIELD_AVERAGE_SPEED_ID"
        const val DISTANCE = "FIELD_DISTANCE_ID"
        const val DISTANCE_TO_DESTINATION = "FIELD_DISTANCE_TO_DESTINATION_ID"
        const val ELAPSED_TIME = "FIELD_ELAPSED_TIME_ID"
        const val SHIFTING_REAR_GEAR = "FIELD_SHIFTING_REAR_GEAR_ID"
        const val SHIFTING_REAR_GEAR_MAX = "FIELD_SHIFTING_REAR_GEAR_MAX_ID"
    }
}

/** The grid cells and pixel size of a data field's view. */
@Serializable
data class ViewConfig(
    val gridSize: Pair<Int, Int>,
    val viewSize: Pair<Int, Int>,
    val textSize: Int,
    val preview: Boolean = false,
)

@Serializable
data class UpdateGraphicConfig(val showHeader: Boolean)
