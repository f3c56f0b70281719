package pl.veldatro.przystanek.core

/** Rzut punktu GPS na polilinię (segment/along/offset). */
data class Projection(val along: Double, val offset: Double, val segment: Int)
