package pl.veldatro.przystanek.core

/**
 * Zasób (POI).
 *
 * Pola niosą surowe dane, formatowanie zostaje po stronie UI; tu kodujemy to,
 * co deterministyczne i wspólne: flagi bitowe oraz wybór pary wiki wg języka.
 */
data class Poi(
    val id: String,
    val lat: Double,
    val lon: Double,
    val category: Category,
    val score: Int,
    val flags: Int,
    val name: String,
    val week: String,
    val hoursRaw: String,
    val wikidata: String,
    val desc: String,
    val wiki: String = "",         // pary lang=wartość, łącznik \u001F
    val img: String = "",
    val imgCredit: String = "",
) {
    // flagi bitowe, zob. PoiFlags
    val isVeldaTro: Boolean get() = flags and PoiFlags.DWA_ROWERY != 0
    val hasBikeParking: Boolean get() = flags and PoiFlags.BIKE_PARKING != 0

    /** Para wiki preferowana wg podanego języka interfejsu; null gdy brak wpisów. */
    fun wikiFor(lang: String): Pair<String, String>? {
        if (wiki.isBlank()) return null
        val pairs = wiki.split('\u001F').mapNotNull {
            val eq = it.indexOf('=')
            // Entries with no '=' or an empty language before it are dropped. Only the first '='
            // splits, so a value may contain '='.
            if (eq > 0) it.substring(0, eq) to it.substring(eq + 1) else null
        }.toMap()
        // Order is the requested language, then pl, then en, else the first surviving key. A
        // repeated language keeps its last value.
        val key = listOf(lang, "pl", "en").firstOrNull { it in pairs }
            ?: pairs.keys.firstOrNull() ?: return null
        return key to pairs.getValue(key)
    }

}
