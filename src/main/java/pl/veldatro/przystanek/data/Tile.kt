/*
 * Grid tile whose key joins level, x and y, for example "3/5_7".
 */
package pl.veldatro.przystanek.data

/** Kafel siatki. */
data class Tile(
    val level: Int,
    val x: Long,
    val y: Long,
    val n: Int,
    val bytes: Int,
) {
    val key: String get() = "$level/${x}_$y"
}
