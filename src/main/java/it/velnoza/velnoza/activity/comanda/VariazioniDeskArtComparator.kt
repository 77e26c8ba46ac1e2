/*
 * Comparator ordering Articoli by deskArt with plain compareTo, no lowercasing; a null deskArt
 * throws.
 */
package it.velnoza.velnoza.activity.comanda

import it.velnoza.velnoza.bean.Articoli

import java.util.Comparator

internal class VariazioniDeskArtComparator : Comparator<Articoli> {
    override fun compare(o1: Articoli, o2: Articoli): Int {
        return o1.deskArt!!.compareTo(o2.deskArt!!)
    }
}
