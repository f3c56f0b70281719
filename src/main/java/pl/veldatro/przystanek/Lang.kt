package pl.veldatro.przystanek

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Obsługiwane języki interfejsu. */
object Lang {
    val supported = listOf("pl", "en", "de", "fr", "es")

    /** Wybrany język, jeśli obsługiwany; inaczej język systemu, a w ostateczności PL. */
    fun resolve(setting: String): String {
        // An empty or unsupported setting falls through to the system language.
        if (setting in supported) return setting
        val sys = Locale.getDefault().language
        return if (sys in supported) sys else "pl"
    }

    /** Kontekst z konfiguracją w wybranym języku. */
    fun wrap(base: Context, setting: String): Context {
        // Copies the configuration so the base context's resources stay unchanged.
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale(resolve(setting)))
        return base.createConfigurationContext(config)
    }
}
