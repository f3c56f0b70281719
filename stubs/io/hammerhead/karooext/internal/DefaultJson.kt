// Stand-in replacement for the Karoo SDK, written from this project's own calls: the JSON
// format of the models exchanged with the Karoo system.
package io.hammerhead.karooext.internal

import io.hammerhead.karooext.models.ApplyLauncherBackground
import io.hammerhead.karooext.models.InRideAlert
import io.hammerhead.karooext.models.KarooEffect
import io.hammerhead.karooext.models.LaunchPinDrop
import io.hammerhead.karooext.models.PlayBeepPattern
import io.hammerhead.karooext.models.ZoomPage
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

val defaultJson = Json {
    ignoreUnknownKeys = true
    serializersModule = SerializersModule {
        polymorphic(KarooEffect::class) {
            subclass(InRideAlert::class)
            subclass(PlayBeepPattern::class)
            subclass(LaunchPinDrop::class)
            subclass(ApplyLauncherBackground::class)
            subclass(ZoomPage::class)
        }
    }
}
