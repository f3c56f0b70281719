package pl.veldatro.przystanek.core

/** Kandydat do alertu: [distance] przed jeźdźcem, [along] na trasie (null poza trasą). */
data class Candidate(val poi: Poi, val distance: Double, val along: Double?)
