/*
 * Gson-mapped article record: the @Expose fields follow the server's JSON keys, while position and
 * internalCode exist only locally. available derives stock from the two quantity fields. clone
 * duplicates every field, local ones included. buildInternalCode makes a key from the article code
 * plus a random suffix.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import it.velnoza.velnoza.util.Util

import java.io.Serializable

class Articoli : Serializable {

    @Expose
    @SerializedName("CodArt")
    var codArt: String? = null

    @Expose
    @SerializedName("DeskArt")
    var deskArt: String? = null

    @Expose
    @SerializedName("Bottoni")
    var bottoni: String? = null

    @Expose
    @SerializedName("Disable")
    var disable: String? = null

    @Expose
    @SerializedName("IsNota")
    var isNota: String? = null

    @Expose
    @SerializedName("Prezzo")
    var prezzo: Double? = null

    @Expose
    @SerializedName("Reparto")
    var reparto: Int? = null

    @Expose
    @SerializedName("QtyIN")
    var qtyIN: Double? = null

    @Expose
    @SerializedName("QtyOut")
    var qtyOut: Double? = null

    @Expose
    @SerializedName("CodEAN")
    var codEAN: String? = null

    @Expose
    @SerializedName("OrdBottone")
    @JvmField
    var ordBottone: String? = null

    @Transient
    var position: Int? = 0

    @Transient
    var internalCode: String? = null

    /**
     * Computed on each read as qtyIN minus qtyOut, for example 10.0 and 3.5 give 6.5; if either
     * quantity is null the !! throws NullPointerException.
     */
    val available: Double
        get() = qtyIN!! - qtyOut!!

    override fun toString(): String {
        return "Articoli{" +
                "internalCode='" + internalCode + '\'' +
                ", position=" + position +
                ", codArt='" + codArt + '\'' +
                ", deskArt='" + deskArt + '\'' +
                ", bottoni='" + bottoni + '\'' +
                ", disable='" + disable + '\'' +
                ", isNota='" + isNota + '\'' +
                ", prezzo='" + prezzo + '\'' +
                ", reparto='" + reparto + '\'' +
                ", qtyIN='" + qtyIN + '\'' +
                ", qtyOut='" + qtyOut + '\'' +
                ", codEAN='" + codEAN + '\'' +
                ", ordBottone='" + ordBottone + '\'' +
                '}'
    }

    /**
     * Copies the transient position and internalCode as well, so a clone keeps its local identity.
     */
    public fun clone(): Articoli {
        val cloned = Articoli()
        cloned.internalCode = this.internalCode
        cloned.position = this.position
        cloned.codArt = this.codArt
        cloned.deskArt = this.deskArt
        cloned.bottoni = this.bottoni
        cloned.disable = this.disable
        cloned.isNota = this.isNota
        cloned.prezzo = this.prezzo
        cloned.reparto = this.reparto
        cloned.qtyIN = this.qtyIN
        cloned.qtyOut = this.qtyOut
        cloned.codEAN = this.codEAN
        cloned.ordBottone = this.ordBottone
        return cloned
    }

    /**
     * For example, codArt "A12" gives "A12@" followed by seven characters from
     * Util.generateRandomString; a null codArt yields "null@" and the suffix.
     */
    fun buildInternalCode(): String = "$codArt@${ Util.generateRandomString(true, 7) }"
}
