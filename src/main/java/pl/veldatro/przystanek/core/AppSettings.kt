package pl.veldatro.przystanek.core

import kotlinx.serialization.Serializable

/** All user-editable settings. */
@Serializable
data class AppSettings(
    val profiles: List<Profile> = listOf(Profile("default", "")),
    /** Id of the active Karoo profile; null when none has been set. */
    val activeKarooProfileId: String? = null,
    /** Language code; empty by default. */
    val language: String = "",
    val serverUrl: String = DEFAULT_SERVER,
    val fieldTheme: FieldTheme = FieldTheme.AUTO,
    val autoDownloadRoute: Boolean = true,
    val launcherBackground: Boolean = true,
    /** Last background URL applied to the launcher. */
    val launcherBackgroundApplied: String? = null,
) {
    /** Launcher background image URL, placed one path level above the server URL. */
    val launcherBackgroundUrl: String
        get() = serverUrl.trimEnd('/').substringBeforeLast('/') + "/img/karoo-tlo-stelvio-2.jpg"

    /** The "default" profile, or a fresh one if it is missing. */
    val defaultProfile: Profile
        get() = profiles.firstOrNull { it.id == "default" } ?: Profile("default", "")

    /** Profile stored for the given Karoo profile id, else the default profile. */
    fun profileFor(karooProfileId: String?): Profile =
        karooProfileId?.let { id -> profiles.firstOrNull { it.id == id } } ?: defaultProfile

    /**
     * Upsert the profile for the given Karoo profile id (new ones start as a copy of the default
     * profile), update its name if it changed, and remember it as active.
     */
    fun withKarooProfile(id: String, name: String): AppSettings {
        val existing = profiles.firstOrNull { it.id == id }
        val updated = when {
            // New profiles are appended and start with the default profile's settings.
            existing == null -> profiles + defaultProfile.copy(id = id, name = name)
            existing.name != name -> profiles.map { if (it.id == id) it.copy(name = name) else it }
            else -> profiles
        }
        // The active id is set even when the list is unchanged.
        return copy(profiles = updated, activeKarooProfileId = id)
    }

    /** Idempotent migration: a ".../coffee-radar/v1" server URL becomes ".../v2"; without a
     *  "default" profile, "trip" (or the first profile) becomes "default", and the old
     *  "trip", "training" and "gravel" profiles are dropped. */
    fun migrated(): AppSettings {
        if (serverUrl.endsWith("/coffee-radar/v1")) {
            // Recurse so the profile step below still runs on the rewritten settings. The new URL
            // no longer ends in "v1", so this runs once: ".../coffee-radar/v1" becomes
            // ".../coffee-radar/v2".
            return copy(serverUrl = serverUrl.removeSuffix("v1") + "v2").migrated()
        }
        // A present "default" profile marks the profiles as migrated, which keeps repeated calls a
        // no-op.
        if (profiles.any { it.id == "default" }) return this
        // With no "trip", the first profile supplies the settings, even a "training" or "gravel"
        // one that is dropped below.
        val trip = profiles.firstOrNull { it.id == "trip" } ?: profiles.firstOrNull()
        val migrated = trip?.copy(id = "default", name = "")
            ?: Profile("default", "")
        val leftovers = profiles.filter { it.id !in setOf("trip", "training", "gravel") && it.id != "default" }
        return copy(profiles = listOf(migrated) + leftovers)
    }

    companion object {
        const val DEFAULT_SERVER = "https://server.example/coffee-radar/v2"
    }
}
