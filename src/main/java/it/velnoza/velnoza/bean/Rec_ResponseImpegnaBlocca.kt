/*
 * Holds the reply to a command, read by Gson: the command and reply text, an optional order list,
 * a single table, and customer fields. It is java.io.Serializable, so an instance can go through
 * Java serialization. That process also walks listComande and oneTavolo and succeeds only if those
 * objects are serializable too.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Rec_ResponseImpegnaBlocca : Serializable {
    @Expose
    @SerializedName("Comando")
    var comando: String? = null
    @Expose
    @SerializedName("Risposta")
    var risposta: String? = null
    @Expose
    @SerializedName("ListComande")
    var listComande: ListComande? = null
    @Expose
    @SerializedName("oneTavolo")
    var oneTavolo: OneTavolo? = null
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
     * Unlike in the request classes, this setter is public, so callers may assign it.
     */
    @Expose
    @SerializedName("Extra3")
    var extra3: String? = null

    /**
     * Prints fields in declaration order and hands nested objects to their own toString.
     */
    override fun toString(): String {
        return "Rec_ResponseImpegnaBlocca{" +
                "comando='" + comando + '\'' +
                ", risposta='" + risposta + '\'' +
                ", listComande=" + listComande +
                ", oneTavolo=" + oneTavolo +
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
