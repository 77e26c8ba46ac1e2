/*
 * Gson target whose Reparti array becomes a list of Repartus, or stays null when the key is
 * absent.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Rec_SendRepartiResponse {
    @SerializedName("Reparti")
    @Expose
    var reparti: List<Repartus>? = null
}
