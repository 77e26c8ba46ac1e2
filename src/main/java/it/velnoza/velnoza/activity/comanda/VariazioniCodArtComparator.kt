/*
 * Comparator ordering Articoli by codArt ascending; a null codArt throws.
 */
package it.velnoza.velnoza.activity.comanda

import it.velnoza.velnoza.bean.Articoli

import java.util.Comparator

internal class VariazioniCodArtComparator : Comparator<Articoli> {
    override fun compare(o1: Articoli, o2: Articoli): Int {
        return o1.codArt!!.compareTo(o2.codArt!!)
    }

}
