package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson bean of the customer search reply; null when "Clienti" is missing.
 */
class Rec_SendRicercaElencoClientiResponse {
    /**
     * Gson fills this from the reply's capitalised "Clienti" key, not from the property name.
     */
    @SerializedName("Clienti")
    @Expose
    var clienti: List<Clienti>? = null
}
