package it.velnoza.velnoza.activity

/**
 * Questa classe è finalizzata ad ordinare le TableItem in base al valore di 'iPrimaUscitaNonPronta' in ordine crescente
 */
class TableItemComparator : Comparator<HomeFragmentKDS.TableItem> {
    /**
     * Sorts ascending by iPrimaUscitaNonPronta; compareValues treats a null value as smaller than
     * any non-null one, so such items come first.
     */
    override fun compare(o1: HomeFragmentKDS.TableItem, o2: HomeFragmentKDS.TableItem): Int {
        return compareValues(o1.iPrimaUscitaNonPronta, o2.iPrimaUscitaNonPronta)
    }
}
