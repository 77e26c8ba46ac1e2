/*
 * Carries one command text, which Gson reads from and writes to the JSON key Comando.
 */
package it.velnoza.velnoza.bean.server

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Command {
    companion object

     @SerializedName("Comando")
     @Expose
     var comando: String? = null
    override fun toString(): String {
        return "Command(comando=$comando)"
    }


}
