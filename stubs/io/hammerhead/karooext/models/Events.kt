// Stand-in replacement for the Karoo SDK, written from this project's own calls: the events a
// consumer can observe and the params (sent as JSON) that pick each of them.
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

abstract class KarooEvent

@Serializable
sealed class KarooEventParams

@Serializable
sealed class RideState : KarooEvent() {
    @Serializable data object Idle : RideState()

    @Serializable data object Recording : RideState()

    @Serializable data object Paused : RideState()

    @Serializable data object Params : KarooEventParams()
}

@Serializable
data class OnLocationChanged(val lat: Double, val lng: Double) : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
data class OnNavigationState(val state: NavigationState) : KarooEvent() {
    @Serializable
    sealed class NavigationState {
        @Serializable
        data class NavigatingRoute(
            val routePolyline: String,
            val name: String,
            val reversed: Boolean,
        ) : NavigationState()

        @Serializable
        data class NavigatingToDestination(
            val polyline: String,
            val destination: Symbol.POI,
        ) : NavigationState()

        @Serializable data object Idle : NavigationState()
    }

    @Serializable data object Params : KarooEventParams()
}

/**
 * This stub's UserProfile carries only the distance unit, while the Karoo SDK's profile also holds
 * values such as weight and the elevation, temperature and weight units.
 */
@Serializable
data class UserProfile(val preferredUnit: PreferredUnit) : KarooEvent() {
    @Serializable
    data class PreferredUnit(val distance: UnitType) {
        enum class UnitType { METRIC, IMPERIAL }
    }

    @Serializable data object Params : KarooEventParams()
}

@Serializable
data class ActiveRideProfile(val profile: Profile) : KarooEvent() {
    @Serializable
    data class Profile(val id: String, val name: String)

    @Serializable data object Params : KarooEventParams()
}

// Events the code can name but does not read.

@Serializable
class Lap : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

/**
 * OnGlobalPOIs carries no data in this stub, unlike the Karoo SDK, where it delivers the list of
 * global POIs.
 */
@Serializable
class OnGlobalPOIs : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class OnMapZoomLevel : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class SavedDevices : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class Bikes : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}

@Serializable
class ActiveRidePage : KarooEvent() {
    @Serializable data object Params : KarooEventParams()
}
