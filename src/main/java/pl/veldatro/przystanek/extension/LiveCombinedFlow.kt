/*
 * Merges six Karoo data streams into one Live value. A new value is emitted whenever any stream
 * updates, once every stream has produced a state. The array order is fixed: speed, average speed,
 * distance, distance to destination, elapsed time, then the shifting stream. The shifting stream
 * supplies the gear, the gear maximum and the paired flag.
 */
package pl.veldatro.przystanek.extension

import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import pl.veldatro.przystanek.extension.DashboardDataType.Live

/**
 * Łączy strumienie Karoo (prędkość, średnia prędkość, dystans, dystans do celu,
 * czas jazdy, bieg) w jeden obiekt Live.
 */
internal class LiveCombinedFlow(
    private val flows: Array<Flow<StreamState>>,
) : Flow<Live> {
    override suspend fun collect(collector: FlowCollector<Live>) {
        combine(*flows) { values ->
            Live(
                speed = values[0].liveFlowValue("FIELD_SPEED_ID"),
                avg = values[1].liveFlowValue("FIELD_AVERAGE_SPEED_ID"),
                distance = values[2].liveFlowValue("FIELD_DISTANCE_ID"),
                toGo = values[3].liveFlowValue("FIELD_DISTANCE_TO_DESTINATION_ID"),
                rideMs = values[4].liveFlowValue("FIELD_ELAPSED_TIME_ID"),
                gear = values[5].liveFlowValue("FIELD_SHIFTING_REAR_GEAR_ID")?.toInt(),
                gearMax = values[5].liveFlowValue("FIELD_SHIFTING_REAR_GEAR_MAX_ID")?.toInt(),
                gearPaired = values[5] is StreamState.Streaming ||
                    values[5] is StreamState.Searching,
            )
        }.collect(collector)
    }
}
