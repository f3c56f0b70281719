package pl.veldatro.przystanek.core

/** POI już rzutowany na konkretny kawałek GPX; jeden POI może być tu więcej niż raz. */
data class RoutePoi(val poi: Poi, val along: Double, val offset: Double)
