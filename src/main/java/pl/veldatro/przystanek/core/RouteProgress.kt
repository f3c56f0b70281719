package pl.veldatro.przystanek.core

/**
 * Postęp wzdłuż gotowej trasy na podstawie projekcji kolejnych fixów GPS na geometrię.
 */
class RouteProgress(private val route: Polyline) {

    /** Aktualny postęp wzdłuż gotowej trasy. */
    var along: Double? = null
        private set

    /** Odległość ostatniego fixu od najbliższego kawałka (do wykrywania zjazdu). */
    var offset: Double = Double.MAX_VALUE
        private set

    /** Czy ostatni fix był nie dalej niż OFF_ROUTE_M od trasy. */
    val isOnRoute: Boolean get() = offset <= OFF_ROUTE_M

    fun update(lat: Double, lon: Double): Projection? {
        // Szukam najpierw w oknie ±3 km wokół ostatniej pozycji. Taniej, i nie przeskoczy
        // na inny przebieg tej samej trasy.
        val nearby = along?.let { prev ->
            route.project(lat, lon, route.segmentAt(prev - 3000), route.segmentAt(prev + 3000) + 1)
        }
        // 150 m is looser than OFF_ROUTE_M, so a fix slightly off the route keeps its windowed
        // match.
        val proj = if (nearby != null && nearby.offset <= 150) nearby
        else {
            // Całą trasę skanuję dopiero wtedy, gdy fix wyraźnie odjechał od okna.
            val all = route.project(lat, lon)
            // The full scan must be over 50 m closer to win, so GPS noise does not jump to a
            // parallel pass.
            if (all != null && (nearby == null || all.offset < nearby.offset - 50)) all else nearby
        }
        if (proj != null) {
            // Offset is updated even off the route so isOnRoute turns false. Along keeps the last
            // on-route value.
            offset = proj.offset
            // Poza korytarzem nie udajemy, że wiemy, gdzie dokładnie jesteśmy.
            if (proj.offset <= OFF_ROUTE_M) along = proj.along
        }
        return proj
    }

    companion object {
        const val OFF_ROUTE_M = 120.0
    }
}
