/*
 * Packs articles and variation pairings into a Gson payload; ordinaBy is fixed to DESKART, so each
 * instance built in code serializes that value.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Rec_SendArticoliResponse {
    @Expose
    @SerializedName("Articoli")
    var articoli: List<Articoli>? = null
    @Expose
    @SerializedName("OrdinaBy")
    val ordinaBy: String = "DESKART"
    @Expose
    @SerializedName("AbbinamentoVariazioni")
    var abbinamentoVariazioni: List<AbbinamentoVariazioni>? = null
        private set
}
