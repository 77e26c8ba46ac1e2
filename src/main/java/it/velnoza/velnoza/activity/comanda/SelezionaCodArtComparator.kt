/*
 * Orders article list items by codArt in ascending natural order, for use as a sort comparator.
 */
package it.velnoza.velnoza.activity.comanda

internal object SelezionaCodArtComparator : (SelezionaArticoliFragment.ArticoliItem, SelezionaArticoliFragment.ArticoliItem) -> Int {
    override fun invoke(articoliItem: SelezionaArticoliFragment.ArticoliItem, t1: SelezionaArticoliFragment.ArticoliItem): Int {
        // Throws if either item's articolo or codArt is null.
        return articoliItem.articolo!!.codArt!!.compareTo(t1.articolo!!.codArt!!)
    }
}
