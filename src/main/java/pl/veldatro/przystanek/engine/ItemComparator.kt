package pl.veldatro.przystanek.engine

/**
 * Sorts candidate free points by score descending, with a 50-point bonus for DR stations.
 */
internal fun itemComparator(): Comparator<RideEngine.Item> =
    compareByDescending<RideEngine.Item> {
        // A score of 40 with isVeldaTro ranks as 90, ahead of a plain 80.
        it.poi.score + if (it.poi.isVeldaTro) 50 else 0
    }
