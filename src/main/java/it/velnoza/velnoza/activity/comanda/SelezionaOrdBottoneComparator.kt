/*
 * Orders article list items by ordBottone, ascending.
 */
package it.velnoza.velnoza.activity.comanda

internal object SelezionaOrdBottoneComparator : (SelezionaArticoliFragment.ArticoliItem, SelezionaArticoliFragment.ArticoliItem) -> Int {
    override fun invoke(articoliItem: SelezionaArticoliFragment.ArticoliItem, t1: SelezionaArticoliFragment.ArticoliItem): Int {
        // Uses natural compareTo; a null articolo or ordBottone throws a NullPointerException.
        return articoliItem.articolo!!.ordBottone!!.compareTo(t1.articolo!!.ordBottone!!)
    }
}
