/*
 * Carries a server reply: the command it answers and the reply text, both read by Gson and null
 * when their keys are absent.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Rec_Response {
    @Expose
    @SerializedName("Risposta")
    var risposta: String? = null

    @Expose
    @SerializedName("Comando")
    var comando: String? = null

    override fun toString(): String {
        return "Rec_Response(comando=" + this.comando + ", risposta=" + this.risposta + ")"
    }
}
