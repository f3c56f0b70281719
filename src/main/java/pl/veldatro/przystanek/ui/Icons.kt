/*
 * Maps each Category to a drawable resource id in two parallel sets: `of` returns the lc_
 * drawables and `alert` returns the lcw_ variants, which its doc comment names as the alert icons.
 * Both are `when` expressions with no else branch, so a new Category value will not compile until
 * each function gets an entry.
 */
package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Category

/** Mapowanie kategorii na ikonę. */
object Icons {
    /**
     * Each branch returns the plain lc_ drawable for the category; the result is an Int resource
     * id, not a loaded drawable.
     */
    fun of(c: Category): Int = when (c) {
        Category.COFFEE    -> R.drawable.lc_coffee
        Category.BAKERY    -> R.drawable.lc_croissant
        Category.FOOD      -> R.drawable.lc_utensils
        Category.FASTFOOD  -> R.drawable.lc_sandwich
        Category.ICECREAM  -> R.drawable.lc_ice_cream_cone
        Category.PUB       -> R.drawable.lc_beer
        Category.SHOP      -> R.drawable.lc_shopping_basket
        Category.FUEL      -> R.drawable.lc_fuel
        Category.WATER     -> R.drawable.lc_droplet
        Category.TOILETS   -> R.drawable.lc_toilet
        Category.BIKESHOP  -> R.drawable.lc_bike
        Category.REPAIR    -> R.drawable.lc_wrench
        Category.HISTORIC  -> R.drawable.lc_castle
        Category.MUSEUM    -> R.drawable.lc_landmark
        Category.VIEWPOINT -> R.drawable.lc_binoculars
        Category.NATURE    -> R.drawable.lc_trees
        Category.SHELTER   -> R.drawable.lc_tent
        Category.LODGING   -> R.drawable.lc_bed_double
    }

    /** Warianty ikon do alertów. */
    fun alert(c: Category): Int = when (c) {
        // Pairs every category with the same icon shape as `of` above, differing only in the lcw_
        // prefix, so changing an icon for one category means editing both functions to keep them
        // matching.
        Category.COFFEE    -> R.drawable.lcw_coffee
        Category.BAKERY    -> R.drawable.lcw_croissant
        Category.FOOD      -> R.drawable.lcw_utensils
        Category.FASTFOOD  -> R.drawable.lcw_sandwich
        Category.ICECREAM  -> R.drawable.lcw_ice_cream_cone
        Category.PUB       -> R.drawable.lcw_beer
        Category.SHOP      -> R.drawable.lcw_shopping_basket
        Category.FUEL      -> R.drawable.lcw_fuel
        Category.WATER     -> R.drawable.lcw_droplet
        Category.TOILETS   -> R.drawable.lcw_toilet
        Category.BIKESHOP  -> R.drawable.lcw_bike
        Category.REPAIR    -> R.drawable.lcw_wrench
        Category.HISTORIC  -> R.drawable.lcw_castle
        Category.MUSEUM    -> R.drawable.lcw_landmark
        Category.VIEWPOINT -> R.drawable.lcw_binoculars
        Category.NATURE    -> R.drawable.lcw_trees
        Category.SHELTER   -> R.drawable.lcw_tent
        Category.LODGING   -> R.drawable.lcw_bed_double
    }
}
