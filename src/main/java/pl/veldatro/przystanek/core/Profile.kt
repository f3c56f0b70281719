/*
 * Holds a serializable route profile: category IDs shown on the map and used for alerts, plus
 * alert limits and safety-margin settings. Both category sets default to the Category entries
 * flagged defaultOnMap or defaultAlert. The typed views resolve those IDs on each access, and
 * withPreset applies a preset to a fresh default profile, keeping only the id and name.
 */
package pl.veldatro.przystanek.core

import kotlinx.serialization.Serializable

/** Profil trasy: wybór kategorii pod daną jazdę + margines bezpieczeństwa. */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    /** Kategorie widoczne na mapie. */
    val mapCategories: Set<String> = Category.entries.filter { it.defaultOnMap }.map { it.id }.toSet(),
    /** Kategorie powiadamiające. */
    val alertCategories: Set<String> = Category.entries.filter { it.defaultAlert }.map { it.id }.toSet(),
    val alertDistanceM: Int = 500,
    val corridorM: Int = 500,
    val maxAlertsPerHour: Int = 5,
    val minScore: Int = 0,
    // Margines bezpieczeństwa
    val breakEveryKm: Int = 0,
    val breakEveryMin: Int = 0,
    val gapWarnKm: Int = 25,
    val skipClosed: Boolean = true,
    val beep: Boolean = true,
    val alertsWhenNotRecording: Boolean = false,
) {
    // An ID for which fromId returns null is silently dropped, so the resulting set can be smaller
    // than mapCategories.
    val mapCats: Set<Category> get() = mapCategories.mapNotNull(Category.Companion::fromId).toSet()
    // The same resolution as mapCats, applied to alertCategories.
    val alertCats: Set<Category> get() = alertCategories.mapNotNull(Category.Companion::fromId).toSet()

    // Preset nakładany na domyślne ustawienia, z zachowaniem id i nazwy.
    fun withPreset(preset: Preset): Profile = preset.apply(Profile(id, name)).copy(id = id, name = name)

    /** Startowe presety. */
    enum class Preset(val apply: (Profile) -> Profile) {
        // Returns its input unchanged, so withPreset(TRIP) resets every setting to the defaults
        // while keeping id and name.
        TRIP({ it }),
        TRAINING({
            // Fields not listed keep the defaults from Profile(id, name), for example
            // alertDistanceM 500 and breakEveryKm 0.
            it.copy(
                mapCategories = setOf("coffee", "water", "shop", "bikeshop", "repair", "fuel"),
                alertCategories = setOf("water", "repair"),
                maxAlertsPerHour = 2,
                minScore = 40,
                gapWarnKm = 30,
            )
        }),
        GRAVEL({
            // breakEveryMin and minScore are not set here, so they stay at 0 after
            // withPreset(GRAVEL).
            it.copy(
                mapCategories = setOf("coffee", "bakery", "food", "shop", "fuel", "water",
                    "bikeshop", "repair", "shelter", "lodging", "viewpoint"),
                alertCategories = setOf("coffee", "bakery", "food", "shop", "water", "repair", "bikeshop"),
                maxAlertsPerHour = 5,
                breakEveryKm = 50,
                gapWarnKm = 20,
            )
        }),
    }

    companion object {
        const val DEFAULT_ID = "default"
    }
}
