/*
 * Compares RideEngine items by distance through compareValues, which puts a null distance, where
 * the type allows one, before any value.
 */
package pl.veldatro.przystanek.engine

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders items by ascending distance.
 */
class FreeItemsDistanceComparator : Comparator<RideEngine.Item> {
    override fun compare(o1: RideEngine.Item, o2: RideEngine.Item): Int =
        compareValues(o1.distance, o2.distance)
}
