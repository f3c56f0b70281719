package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.RideState

import kotlinx.coroutines.flow.FlowCollector

internal class RideStateCollector(
    private val engine: RideEngine
) : FlowCollector<RideState> {
    override suspend fun emit(state: RideState) {
        val wasRecording = engine.recording
        val isRecording = state is RideState.Recording
        // Resets only when Idle arrives straight after Recording; any state in between clears
        // recording first.
        if (state is RideState.Idle && wasRecording) {
            engine.policy.reset()
            engine.tracker.reset()
        }
        engine.recording = isRecording
    }
}
