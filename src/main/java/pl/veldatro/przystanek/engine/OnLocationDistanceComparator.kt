/*
 * Uses the same distance ordering as FreeItemsDistanceComparator: compareValues on each item's
 * distance, with a null distance first where the type allows one.
 */
package pl.veldatro.przystanek.engine

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders items by ascending distance.
 */
class OnLocationDistanceComparator : Comparator<RideEngine.Item> {
    override fun compare(o1: RideEngine.Item, o2: RideEngine.Item): Int =
        compareValues(o1.distance, o2.distance)
}
