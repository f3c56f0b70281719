/*
 * Lists the place categories with their default map and alert flags and the Karoo symbol each one
 * uses. fromId looks a category up by its string id in a map built once from the entries. BREAK
 * names the categories that count as break stops.
 */
package pl.veldatro.przystanek.core

/**
 * Kategorie miejsc. [id] to identyfikator z kafelków, profili i zasobów "cat_<id>";
 * [supply] — można uzupełnić jedzenie, picie lub paliwo; [karooType] to typ symbolu POI na mapie Karoo.
 */
enum class Category(
    val id: String,
    val supply: Boolean,
    val defaultOnMap: Boolean,
    val defaultAlert: Boolean,
    val karooType: String,
) {
    /**
     * Arguments in order: id, supply, shown on map by default, alert by default, Karoo symbol
     * type.
     */
    COFFEE("coffee", true, true, true, "coffee"),
    BAKERY("bakery", true, true, true, "food"),
    FOOD("food", true, true, true, "food"),
    FASTFOOD("fastfood", true, true, false, "food"),
    ICECREAM("icecream", true, true, false, "food"),
    /**
     * PUB is the only supply category that is off by default on both the map and alerts.
     */
    PUB("pub", true, false, false, "food"),
    SHOP("shop", true, true, true, "shopping"),
    FUEL("fuel", true, true, false, "gas_station"),
    WATER("water", true, true, true, "water"),
    TOILETS("toilets", false, false, false, "restroom"),
    BIKESHOP("bikeshop", false, true, true, "bike_shop"),
    REPAIR("repair", false, true, true, "bike_shop"),
    HISTORIC("historic", false, true, false, "generic"),
    MUSEUM("museum", false, true, false, "generic"),
    VIEWPOINT("viewpoint", false, true, false, "generic"),
    NATURE("nature", false, true, false, "generic"),
    SHELTER("shelter", false, true, false, "camping"),
    LODGING("lodging", false, true, false, "lodging"),
    /**
     * The semicolon ends the entry list and is required before the companion body.
     */
    ;

    companion object {
        /**
         * All ids here are distinct, so each id maps to exactly one entry.
         */
        private val byId = entries.associateBy { it.id }

        /** null dla nieznanego id. */
        fun fromId(id: String): Category? = byId[id]

        /** Kategorie, w których można zrobić przerwę (usiąść i zjeść). */
        val BREAK: Set<Category> = setOf(COFFEE, BAKERY, FOOD, FASTFOOD, ICECREAM, PUB)
    }
}
