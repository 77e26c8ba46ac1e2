/*
 * Gson-mapped pair linking an article code to a variation code, with a readable string form and a
 * field-by-field copy.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AbbinamentoVariazioni : Serializable {

    @Expose
    @SerializedName("CodArt")
    var codArt: String? = null

    @Expose
    @SerializedName("CodVariazione")
    var codVariazione: String? = null

    override fun toString(): String {
        return "AbbinamentoVariazioni{, codArt='" + codArt + '\'' +
                ", codVariazione='" + codVariazione + '\'' +
                '}'
    }

    /**
     * Returns a new instance holding the same two strings; strings are immutable, so editing the
     * copy's fields leaves this one unchanged.
     */
    public fun clone(): AbbinamentoVariazioni {
        val cloned = AbbinamentoVariazioni()
        cloned.codArt = this.codArt
        cloned.codVariazione = this.codVariazione
        return cloned
    }
}
