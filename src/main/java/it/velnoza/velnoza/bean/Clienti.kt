/*
 * Gson-mapped customer record holding description, phone and customer code, with lowercase-named
 * accessors, a readable string form and a field-by-field copy.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Clienti : Serializable {

    @Expose
    @SerializedName("Descrizione")
    var descrizione: String? = null

    @Expose
    @SerializedName("Telefono")
    var telefono: String? = null

    @Expose
    @SerializedName("CodCliente")
    var codCliente: String? = null

    /**
     * Names such as getdescrizione differ in case from the getDescrizione generated for the
     * property, so both exist on the JVM; each one just reads or writes the same backing field.
     */
    fun getdescrizione(): String? {
        return descrizione
    }

    fun setdescrizione(descrizione: String?) {
        this.descrizione = descrizione
    }

    fun gettelefono(): String? {
        return telefono
    }

    fun settelefono(telefono: String?) {
        this.telefono = telefono
    }

    fun getcodCliente(): String? {
        return codCliente
    }

    fun setcodCliente(codCliente: String?) {
        this.codCliente = codCliente
    }

    override fun toString(): String {
        return "Clienti{" +
                "descrizione='" + descrizione + '\'' +
                ", telefono='" + telefono + '\'' +
                ", codCliente='" + codCliente + '\'' +
                '}'
    }

    /**
     * Returns an independent instance; reassigning a field on the copy does not affect the
     * original.
     */
    public fun clone(): Clienti {
        val cloned = Clienti()
        cloned.descrizione = this.descrizione
        cloned.telefono = this.telefono
        cloned.codCliente = this.codCliente
        return cloned
    }
}
