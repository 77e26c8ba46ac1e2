/*
 * Holds the fields of a message exchanged as JSON through Gson. Each property is bound to its wire
 * key by @SerializedName and marked with @Expose for a Gson that only handles annotated fields.
 * All fields are nullable and start null, so a key missing from the JSON stays null. The class and
 * dataComanda are open, so a subclass can extend the message and narrow that field's type.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class Rec_MessageBase {
    @Expose
    @SerializedName("Login")
    var login: String? = null
    @Expose
    @SerializedName("Password")
    var password: String? = null
    @Expose
    @SerializedName("Comando")
    var comando: String? = null
    @Expose
    @SerializedName("Sala")
    var sala: String? = null
    @Expose
    @SerializedName("Tavolo")
    var tavolo: String? = null
    /**
     * Counts and totals are kept as text; Gson's string reader also takes a JSON number here and
     * keeps its digits.
     */
    @Expose
    @SerializedName("Coperti")
    var coperti: String? = null
    @Expose
    @SerializedName("Baby")
    var baby: String? = null
    @Expose
    @SerializedName("Totale")
    var totale: String? = null
    @Expose
    @SerializedName("IdTable")
    var idTable: String? = null
    @Expose
    @SerializedName("Uscita")
    var uscita: String? = null
    @Expose
    @SerializedName("UID")
    var uID: String? = null
    /**
     * Typed Any, so Gson reads whatever JSON sits under this key into its generic form (maps,
     * lists, strings, doubles) rather than into a specific class.
     */
    @Expose
    @SerializedName("DataComandaObj")
    open var dataComanda: Any? = null
    @Expose
    @SerializedName("Language")
    var language: String? = null
    @Expose
    @SerializedName("TipoCoperto")
    var tipoCoperto: String? = null
    @Expose
    @SerializedName("DataOra")
    var dataOra: String? = null
    @Expose
    @SerializedName("CodCliente")
    var codCliente: String? = null
    @Expose
    @SerializedName("DeskCliente")
    var deskCliente: String? = null
    @Expose
    @SerializedName("Telefono")
    var telefono: String? = null
    @Expose
    @SerializedName("Note")
    var note: String? = null
    @Expose
    @SerializedName("Extra1")
    var extra1: String? = null
    @Expose
    @SerializedName("Extra2")
    var extra2: String? = null
    /**
     * The private setter stops code outside the class from assigning it, but Gson fills the
     * backing field reflectively, so a received value still lands here.
     */
    @Expose
    @SerializedName("Extra3")
    var extra3: String? = null
        private set

    /**
     * Prints every field in declaration order and quotes string values; a null shows as null.
     */
    override fun toString(): String {
        return "Rec_MessageBase{" +
                "login='" + login + '\'' +
                ", password='" + password + '\'' +
                ", comando='" + comando + '\'' +
                ", sala='" + sala + '\'' +
                ", tavolo='" + tavolo + '\'' +
                ", coperti='" + coperti + '\'' +
                ", baby='" + baby + '\'' +
                ", totale='" + totale + '\'' +
                ", idTable='" + idTable + '\'' +
                ", uscita='" + uscita + '\'' +
                ", uID='" + uID + '\'' +
                ", dataComanda=" + dataComanda +
                ", language='" + language + '\'' +
                ", tipoCoperto='" + tipoCoperto + '\'' +
                ", dataOra='" + dataOra + '\'' +
                ", codCliente='" + codCliente + '\'' +
                ", deskCliente='" + deskCliente + '\'' +
                ", telefono='" + telefono + '\'' +
                ", note='" + note + '\'' +
                ", extra1='" + extra1 + '\'' +
                ", extra2='" + extra2 + '\'' +
                ", extra3='" + extra3 + '\'' +
                '}'
    }
}
