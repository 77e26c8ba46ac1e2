package it.velnoza.velnoza.activity.comanda

internal object SelezionaDeskArtCodEanComparator : (SelezionaArticoliFragment.ArticoliItem, SelezionaArticoliFragment.ArticoliItem) -> Int {
    // Orders by description, then by EAN code where the descriptions are equal
    override fun invoke(articoliItem: SelezionaArticoliFragment.ArticoliItem, t1: SelezionaArticoliFragment.ArticoliItem): Int {
        return compareValuesBy(articoliItem.articolo!!, t1.articolo!!, { it.deskArt!! }, { it.codEAN })
    }
}
