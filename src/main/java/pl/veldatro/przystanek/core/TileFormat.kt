package pl.veldatro.przystanek.core

/**
 * Parser formatu kafelków POI.
 *
 *   linia 0:   "#przystanek v1" albo "#przystanek v2"
 *   dalej:     pola rozdzielone TAB-em, co najmniej 11
 * v2 może nieść 3 dodatkowe pola (11–13); brakujące są puste.
 * Wiersze z nieznaną kategorią lub błędnymi współrzędnymi są pomijane.
 */
object TileFormat {

    fun parse(text: String): List<Poi> {
        val result = ArrayList<Poi>()
        var isFirstLine = true
        var hasV2Fields = false
        for (raw in text.lineSequence()) {
            if (isFirstLine) {
                isFirstLine = false
                // Only the first line sets the version, so a v1 file never reads fields 11–13.
                // Empty text yields one empty first line and throws.
                hasV2Fields = raw.startsWith("#przystanek v2")
                if (!hasV2Fields && !raw.startsWith("#przystanek v1")) {
                    throw IllegalArgumentException("Nieznany format kafelka")
                }
                continue
            }
            if (raw.isEmpty()) continue
            val f = raw.split('\t')
            // Rows with fewer than 11 fields are dropped without error.
            if (f.size < 11) continue
            val category = Category.fromId(f[3]) ?: continue
            // A non-numeric lat or lon reaches the continue inside the argument list, so the row
            // is skipped before anything is added.
            result += Poi(
                id = f[0],
                lat = f[1].toDoubleOrNull() ?: continue,
                lon = f[2].toDoubleOrNull() ?: continue,
                category = category,
                score = f[4].toIntOrNull() ?: 0,
                flags = f[5].toIntOrNull() ?: 0,
                name = f[6],
                week = f[7],
                hoursRaw = f[8],
                wikidata = f[9],
                desc = f[10],
                wiki = if (hasV2Fields && f.size > 11) f[11] else "",
                img = if (hasV2Fields && f.size > 12) f[12] else "",
                imgCredit = if (hasV2Fields && f.size > 13) f[13] else "",
            )
        }
        return result
    }
}
