/*
 * Comparator ordering Articoli by ordBottone ascending; a null ordBottone makes it throw.
 */
package it.velnoza.velnoza.activity.comanda

import it.velnoza.velnoza.bean.Articoli

import java.util.Comparator

internal class VariazioniOrdBottoneComparator : Comparator<Articoli> {
    override fun compare(o1: Articoli, o2: Articoli): Int {
        return o1.ordBottone!!.compareTo(o2.ordBottone!!)
    }
}
