package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import pl.veldatro.przystanek.data.consumerFlow

// Each consumer flow never completes on its own, so every one gets its own coroutine.
internal suspend fun collectKarooEvents(service: KarooSystemService, engine: RideEngine) {
    // Returns only on cancellation, since neither flow ends; an exception in either collector
    // cancels the other and propagates to the caller.
    coroutineScope {
        launch {
            service.consumerFlow<UserProfile>().collect { e ->
                engine.onUserProfile(e)
            }
        }
        launch {
            collectNavigationStates(service, engine)
        }
    }
}
