/*
 * Tracks ride state for RideEngine. It mirrors Recording into engine.recording and keeps a local
 * paused flag. Idle after Recording or after Paused resets the policy and the tracker, while Idle
 * after Idle does not.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.RideState

import kotlinx.coroutines.flow.FlowCollector

internal class RideStateCollector(
    private val engine: RideEngine
) : FlowCollector<RideState> {
    private var paused = false

    override suspend fun emit(state: RideState) {
        // This is read before engine.recording is overwritten below, so it holds the previous
        // state; for example, Recording followed by Idle sees true here.
        val wasRecording = engine.recording
        val isRecording = state is RideState.Recording
        // Resets when Idle ends a ride, whether it was recording or paused.
        if (state is RideState.Idle && (wasRecording || paused)) {
            engine.policy.reset()
            engine.tracker.reset()
        }
        engine.recording = isRecording
        paused = state is RideState.Paused
    }
}
