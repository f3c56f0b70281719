/*
 * Bundles a chosen Poi with its distance and its Arrival.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.core.Arrival
import pl.veldatro.przystanek.core.Poi

data class Selected(val poi: Poi, val distance: Double, val arrival: Arrival)
