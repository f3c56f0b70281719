/*
 * Holds a private function that ignores its argument and always returns null.
 */
package pl.veldatro.przystanek.ui

private val SettingsItemsDefaultKey: (Any?) -> Nothing? = { null }
