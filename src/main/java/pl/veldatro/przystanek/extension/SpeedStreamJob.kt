package pl.veldatro.przystanek.extension

import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.models.StreamState
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.data.streamFlow

/** Przekazuje prędkość ze strumienia Karoo jako pojedyncze pole tego typu danych. */
internal class SpeedStreamJob(
    private val app: App,
    private val emitter: Emitter<StreamState>,
    private val dataType: DashboardDataType,
) {
    /**
     * Suspends while the speed stream is collected, until the flow completes or the coroutine is
     * cancelled.
     */
    suspend fun run() {
        app.karoo.streamFlow("TYPE_SPEED_ID")
            .collect(SpeedStreamCollector(emitter, dataType))
    }
}
