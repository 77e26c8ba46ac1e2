/*
 * Serializable room record with an id, a name and a non-null list of TavoloInfo; the constructor
 * sets id and name, and addTavolo appends tables in call order.
 */
package it.velnoza.velnoza.bean.server

import java.io.Serializable

class SalaInfo constructor(idSala: String?, nomeSala: String?) : Serializable {
    var idSala: String? = null
    var nomeSala: String? = null
    var listaTavoli: MutableList<TavoloInfo> = mutableListOf<TavoloInfo>()

    init {
        this.idSala = idSala
        this.nomeSala = nomeSala

    }

    fun addTavolo(tavolo: TavoloInfo) {
         listaTavoli.add(tavolo)
    }

    override fun toString(): String {
        return "SalaInfo(idSala=$idSala, nomeSala=$nomeSala, listaTavoli=$listaTavoli)"
    }

}
