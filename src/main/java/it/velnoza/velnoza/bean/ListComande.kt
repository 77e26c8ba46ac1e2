/*
 * Holds the order rows read from or written to the JSON key "ListComande"; toString prints the
 * whole list for logging.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ListComande : Serializable {

    @SerializedName("ListComande")
    @Expose
    var listComande: List<ListComande_>? = null

    override fun toString(): String {
        return "ListComande{" +
                "listComande=" + listComande +
                '}'
    }
}
