/*
 * Orders article list items alphabetically by description, ignoring case.
 */
package it.velnoza.velnoza.activity.comanda

import java.util.Locale

internal object SelezionaDeskArtComparator : (SelezionaArticoliFragment.ArticoliItem, SelezionaArticoliFragment.ArticoliItem) -> Int {
    // Case-insensitive ordering by description, using the default locale
    override fun invoke(articoliItem: SelezionaArticoliFragment.ArticoliItem, t1: SelezionaArticoliFragment.ArticoliItem): Int {
        // Lowercasing both sides changes the order, e.g. "Banana" and "apple": plain compareTo
        // puts "Banana" first ('B' < 'a'), lowercased puts "apple" first. Null articolo or deskArt
        // throws.
        return articoliItem.articolo!!.deskArt!!.toLowerCase(Locale.getDefault()).compareTo(t1.articolo!!.deskArt!!.toLowerCase(Locale.getDefault()))
    }
}
