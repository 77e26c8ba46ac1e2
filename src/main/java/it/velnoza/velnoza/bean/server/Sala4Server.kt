/*
 * Pairs one Sala with its Tavolo list for Gson, which uses the JSON keys Sala and ListaTavoli; the
 * table list starts empty, not null.
 */
package it.velnoza.velnoza.bean.server

import com.google.gson.annotations.SerializedName
import it.velnoza.velnoza.bean.Sala
import it.velnoza.velnoza.bean.Tavolo

/**
 * rappresenta una sala col suo elenco di tavoli
 */
class Sala4Server {
    @SerializedName("Sala")
    var sala: Sala? = null

    @SerializedName("ListaTavoli")
    var listaTavoli: MutableList<Tavolo>? = mutableListOf<Tavolo>()

    override fun toString(): String {
        return "Sala4Server(sala=$sala, listaTavoli=$listaTavoli)"
    }


}
