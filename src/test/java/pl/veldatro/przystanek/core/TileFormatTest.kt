/*
 * Checks TileFormat.parse on tab-separated place rows under a #przystanek version header: which
 * columns each version reads, which rows are dropped and which header is refused.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertEquals
import org.junit.Test

class TileFormatTest {
    private val row = "n1\t50.5\t19.5\tcoffee\t70\t3\tKawa\t0800-1600||||||\tMo-Fr 8-16\tQ1\topis"

    @Test fun readsRowsInPoiOrder() {
        val v1 = Poi("n1", 50.5, 19.5, Category.COFFEE, 70, 3, "Kawa", "0800-1600||||||", "Mo-Fr 8-16", "Q1", "opis")
        // Under v1 the three trailing columns are ignored. Under v2 they fill wiki, img and
        // imgCredit.
        assertEquals(listOf(v1), TileFormat.parse("#przystanek v1\n$row\tpl=Kawa\timg.jpg\tCC\n"))
        assertEquals(listOf(v1.copy(wiki = "pl=Kawa", img = "img.jpg", imgCredit = "CC")),
            TileFormat.parse("#przystanek v2\n$row\tpl=Kawa\timg.jpg\tCC"))
    }

    @Test fun skipsBadRows() {
        // An unknown category, a non-numeric latitude and a four-column row are each dropped
        // without failing the parse, so only the row with id ok survives.
        val text = "#przystanek v2\n" + row.replace("coffee", "casino") + "\n" + row.replace("50.5", "x") +
            "\nn2\t1\t2\twater\n" + row.replace("n1", "ok")
        assertEquals(listOf("ok"), TileFormat.parse(text).map { it.id })
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesUnknownHeader() {
        TileFormat.parse("#przystanek v3\n$row")
    }
}
