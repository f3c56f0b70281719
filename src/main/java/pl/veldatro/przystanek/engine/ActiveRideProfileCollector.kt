/*
 * Collects active ride profile events, setting the engine's Karoo profile id and then storing that
 * profile's id and name in the app settings.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.ActiveRideProfile
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveRideProfileCollector(private val engine: RideEngine) : FlowCollector<ActiveRideProfile> {
    override suspend fun emit(value: ActiveRideProfile) {
        engine.karooProfileId = value.profile.id
        engine.app.settings.update {
            it.withKarooProfile(value.profile.id, value.profile.name)
        }
    }
}
