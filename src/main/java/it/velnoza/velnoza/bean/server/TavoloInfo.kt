/*
 * Holds a serializable table record whose constructor keeps only idSala, idTavolo and nomeTavolo,
 * because the init block overwrites every other field with the companion's default values.
 */
package it.velnoza.velnoza.bean.server

import java.io.Serializable

data class TavoloInfo(
    var idSala: String? = null,
    var idTavolo: String? = null,
    var nomeTavolo: String? = null,
    var status: String? = null,
    var flag: String? = null,
    var alert: String? = null,
    var dataInizio: String? = null,
    var timeInizio: String? = null,
    var coperti: String? = null,
    var numBaby: Int? = null,
    var totale: Double? = null
) : Serializable {
    // Every new instance starts from the default table state, regardless of the passed values
    init {
        // Data class copy() also calls the primary constructor, so a copied instance loses status,
        // flag, alert, times, counts and totale unless they are reassigned afterwards.
        status = STATUS_DISPONIBILE
        flag = FLAG_NON_BLOCCATO
        alert = ALERT_NONE
        dataInizio = ""
        timeInizio = ""
        coperti = "0"
        numBaby = 0
        totale = 0.0
    }

    companion object {
        val STATUS_APERTO = "A"
        /**
         * STATUS_DISPONIBILE, FLAG_NON_BLOCCATO and ALERT_NONE are all the empty string, so a
         * newly built record matches each of these defaults.
         */
        val STATUS_DISPONIBILE = ""

        val FLAG_BLOCCATO = "B"
        val FLAG_NON_BLOCCATO = ""

        val ALERT_STAMPATO_PRECONTO = "Z"
        val ALERT_SALDATO = "S"
        val ALERT_CHIESTO_CONTO = "C"
        val ALERT_NONE = ""
    }
}
