package pl.veldatro.przystanek.core

import kotlinx.serialization.Serializable

/** Motyw pól danych i aplikacji; AUTO idzie za systemem i zmierzchem. */
@Serializable
enum class FieldTheme { AUTO, LIGHT, DARK }
