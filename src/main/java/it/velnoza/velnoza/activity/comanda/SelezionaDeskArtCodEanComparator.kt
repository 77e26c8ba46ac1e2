package it.velnoza.velnoza.activity.comanda

internal object SelezionaDeskArtCodEanComparator : (SelezionaArticoliFragment.ArticoliItem, SelezionaArticoliFragment.ArticoliItem) -> Int {
    // Compares the description of the first item with the EAN code of the second
    override fun invoke(articoliItem: SelezionaArticoliFragment.ArticoliItem, t1: SelezionaArticoliFragment.ArticoliItem): Int {
        // Skip: DeskArt vs EAN mismatch looks wrong.
        return articoliItem.articolo!!.deskArt!!.compareTo(t1.articolo!!.codEAN!!)
    }
}
