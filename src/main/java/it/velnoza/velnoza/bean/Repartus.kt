/*
 * Gson target for one entry of the Reparti array. Every value is a nullable string except the
 * mezza porzione quantity.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Repartus {
    @SerializedName("Desk")
    @Expose
    var desk: String? = null

    @SerializedName("SalaConCoperti")
    @Expose
    var salaConCoperti: String? = null

    @SerializedName("Numero")
    @Expose
    var numero: String? = null

    @SerializedName("ListaNomiUnita")
    @Expose
    var listaNomiUnita: String? = null

    @SerializedName("NumInizio")
    @Expose
    var numInizio: String? = null

    /**
     * As a non-null Double, it stays 0.0 when the key is missing instead of becoming null.
     */
    @SerializedName("QtyMezzaPorzione")
    @Expose
    var qtyMezzaPorzione: Double = 0.0

    @SerializedName("MenuDesk")
    @Expose
    var menuDesk: String? = null

    @SerializedName("DeskUnita")
    @Expose
    var deskUnita: String? = null
}
