/*
 * Lists the states a region row can take; the maps list passes NONE.
 */
package pl.veldatro.przystanek.ui

internal enum class RegionState { NONE, CURRENT, UPDATE }
