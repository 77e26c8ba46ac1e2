/*
 * Models an order request read from JSON by Gson. It holds the header fields of the base message,
 * declared here instead of inherited, plus orders nested under DataComanda and a table-opening
 * time. Gson fills dataCmd through the nested DataComandaObj, whose list holds the Comanda
 * entries. Every field starts null, so an absent key stays null.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Rec_ReceiveComandaRequest {
    /**
     * Bound to the key DataComanda, which is distinct from DataComandaObj used by dataComanda
     * below; a payload may carry either key, and each fills only its own field.
     */
    @Expose
    @SerializedName("DataComanda")
    var dataCmd: DataComandaObj? = null


    /**
     * The no-arg constructor lets Gson create the object before setting listaComande from
     * ListComande.
     */
    class DataComandaObj() {
        @Expose
        @SerializedName("ListComande")
        var listaComande: List<Comanda>? = null

        override fun toString(): String {
            return "DataComandaObj{listaComande=" + this.listaComande + "}"
        }
    }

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
     * Typed Any, so Gson reads this key into generic maps and lists, not into DataComandaObj.
     */
    @Expose
    @SerializedName("DataComandaObj")
    var dataComanda: Any? = null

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
     * The private setter limits code outside the class, but Gson still sets the backing field
     * reflectively when the key is present.
     */
    @Expose
    @SerializedName("Extra3")
    var extra3: String? = null
        private set

    /**
     * Unlike the other keys, this one is camelCase, so the JSON must match that spelling exactly.
     */
    @Expose
    @SerializedName("dataAperturaTavolo")
    var dataAperturaTavolo: String? = null


    /**
     * Leaves out dataAperturaTavolo, so that value never appears in the printed form.
     */
    override fun toString(): String {
        return "Rec_ReceiveComandaRequest(dataCmd=" + this.dataCmd + ", login=" + this.login + ", password=" + this.password + ", comando=" + this.comando + ", sala=" + this.sala + ", tavolo=" + this.tavolo + ", coperti=" + this.coperti + ", baby=" + this.baby + ", totale=" + this.totale + ", idTable=" + this.idTable + ", uscita=" + this.uscita + ", uID=" + this.uID + ", dataComanda=" + this.dataComanda + ", language=" + this.language + ", tipoCoperto=" + this.tipoCoperto + ", dataOra=" + this.dataOra + ", codCliente=" + this.codCliente + ", deskCliente=" + this.deskCliente + ", telefono=" + this.telefono + ", note=" + this.note + ", extra1=" + this.extra1 + ", extra2=" + this.extra2 + ", extra3=" + this.extra3 + ")"
    }
}
