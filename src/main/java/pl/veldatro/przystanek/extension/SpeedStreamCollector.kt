/*
 * Re-emits each incoming speed state as a Streaming data point under this data type's id, copying
 * FIELD_SPEED_ID into FIELD_SINGLE_ID.
 */
package pl.veldatro.przystanek.extension

import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.flow.FlowCollector

internal class SpeedStreamCollector(
    private val emitter: Emitter<StreamState>,
    private val dataType: DashboardDataType,
) : FlowCollector<StreamState> {
    override suspend fun emit(value: StreamState) {
        // Non-streaming input or a missing speed sends 0.0, so the output state is always
        // Streaming.
        emitter.onNext(
            StreamState.Streaming(
                DataPoint(
                    dataType.dataTypeId,
                    mapOf("FIELD_SINGLE_ID" to ((value as? StreamState.Streaming)?.dataPoint?.values?.get("FIELD_SPEED_ID") ?: 0.0)),
                ),
            ),
        )
    }
}
