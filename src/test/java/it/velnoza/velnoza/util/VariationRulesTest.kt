/*
 * Checks the rules the variations panel uses, on the stub server's articles. It tests whether an
 * article's button string marks it as a variation for a menu, and whether it counts for a
 * department with or without a number. It also tests whether a variation is paired with a main
 * article code, and how a long note is split into pieces of a given width.
 */
package it.velnoza.velnoza.util

import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the variations panel builds its buttons with, on the stub server's articles. */
@RunWith(RobolectricTestRunner::class)
class VariationRulesTest {
    /**
     * load() reads stubs/restaurant.json relative to the working directory, so the test must run
     * from the project root.
     */
    private val data = RestaurantServer.load()
    /**
     * The map is keyed by article code; if a code repeated in the data, only its last article
     * would be kept.
     */
    private val art = data.articoli.associateBy { it.codArt }

    @Test
    fun aVariationMustBeFlaggedForTheMenuBelongToTheArticlesDepartmentAndBePairedWhenPairsExist() {
        val lunch = MenuWrapper("1", "Pranzo", 1)
        val dinner = MenuWrapper("2", "Cena", 2)
        // Article 02902 is a variation for both lunch and dinner, 02001 is not, and an all-blank
        // button string never is.
        assertEquals(listOf(true, true, false, false), listOf(
            VelnoZaUtil.checkIfArticoloIsVariazione(art["02902"]!!.bottoni, lunch),
            VelnoZaUtil.checkIfArticoloIsVariazione(art["02902"]!!.bottoni, dinner),
            VelnoZaUtil.checkIfArticoloIsVariazione(art["02001"]!!.bottoni, lunch),
            VelnoZaUtil.checkIfArticoloIsVariazione("        ", lunch)))
        val primi = RepartiWrapper("2", "Primi", 2)
        // With null, 02902 counts for Primi; with 3 it no longer does, while 03901 does.
        assertEquals(listOf(true, false, true), listOf(
            VelnoZaUtil.isArticolo4Category(art["02902"]!!, primi, null),
            VelnoZaUtil.isArticolo4Category(art["02902"]!!, primi, 3),
            VelnoZaUtil.isArticolo4Category(art["03901"]!!, primi, 3)))
        // 03901 is paired with 03001 but not with 03002, and 02902 is not paired with 03001.
        assertEquals(listOf(true, false, true), listOf(
            VelnoZaUtil.isArticoloAbbinato("03001", art["03901"]!!, data.abbinamenti),
            VelnoZaUtil.isArticoloAbbinato("03001", art["02902"]!!, data.abbinamenti),
            VelnoZaUtil.isArticoloAbbinato("03002", art["03901"]!!, data.abbinamenti)))
    }

    @Test
    fun aLongNoteIsSplitAtSpacesAndItsLastPieceStaysWholeWhenItFits() {
        // At width 10 the first piece is "abcdefgh " with its trailing space. The rest, "ij kl",
        // is 5 characters and fits, so it is not cut again at its space.
        assertEquals(listOf("abcdefgh ", "ij kl"), VelnoZaUtil.splitEqually("abcdefgh ij kl", 10))
    }
}
