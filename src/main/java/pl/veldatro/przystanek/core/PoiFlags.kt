/*
 * Distinct single-bit masks for Poi.flags, each tested by a bitwise and.
 */
package pl.veldatro.przystanek.core

object PoiFlags {
    const val DWA_ROWERY = 0x01
    const val BIKE_PARKING = 0x02
    const val OUTDOOR_SEATING = 0x04
    const val HERITAGE = 0x08
    const val WIKI = 0x10
    const val CHAIN = 0x20
}
