/*
 * Checks three bean rules, each test on its own data: order lines sorted by their comparator,
 * article items sorted by description then barcode, and per-room flags read by room number from a
 * config parsed out of JSON.
 */
package it.velnoza.velnoza.bean

import it.velnoza.velnoza.activity.comanda.SelezionaArticoliFragment
import it.velnoza.velnoza.activity.comanda.SelezionaDeskArtCodEanComparator
import it.velnoza.velnoza.util.BeanSerialiazer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that order order lines and articles, and read the config's per-room flags. */
@RunWith(RobolectricTestRunner::class)
class BeanRulesTest {
    @Test
    fun orderLinesSortByCourseThenCodeAlsoWithAOneCharacterCodeOrNoCourse() {
        fun line(cod: String, uscita: Int?) = Comanda().also { it.codArticolo = cod; it.uscita = uscita }
        // The expected order is 01001 (no course), then 5 (course 1), then 02001 (course 2). A
        // null course sorts first, and the one-character code takes its place by course, not by
        // text.
        val lines = listOf(line("02001", 2), line("5", 1), line("01001", null)).sortedWith(Comanda.ComandaComparator())
        assertEquals(listOf("01001", "5", "02001"), lines.map { it.codArticolo })
    }

    @Test
    fun articlesSortByDescriptionThenBarcode() {
        fun item(desk: String, ean: String) = SelezionaArticoliFragment.ArticoliItem(1, Articoli().also { it.deskArt = desk; it.codEAN = ean })
        // The two Acqua items tie on description, so barcode 2 comes before 9. Birra follows them
        // even though its barcode, 1, is lower.
        val sorted = listOf(item("Birra", "1"), item("Acqua", "9"), item("Acqua", "2")).sortedWith(Comparator(SelezionaDeskArtCodEanComparator))
        assertEquals(listOf("Acqua 2", "Acqua 9", "Birra 1"), sorted.map { "${it.articolo!!.deskArt} ${it.articolo!!.codEAN}" })
    }

    @Test
    fun roomsPastAShortFlagStringInTheConfigReadAsNotSet() {
        val config = BeanSerialiazer.json2Bean(BeanSerialiazer.JSONTYPE, """{"TipoSala":"S","SalaConCoperto":"NS"}""", Rec_SendConfigResponse::class.java)!!
        // Room n reads character n of the flag string. TipoSala "S" gives true for room 1, and
        // room 2 lies past the end of the string, so it reads false.
        assertEquals(listOf(true, false), listOf(config.getTipoSala(1), config.getTipoSala(2)))
        // "NS" gives false for room 1 and true for room 2, and room 3, past the end, reads false.
        assertEquals(listOf(false, true, false), (1..3).map { config.getSalaConCoperto(it) })
    }
}
