/*
 * Gson target for a response carrying a Tavolo list plus level, default category, default menu and
 * item count, all held as strings.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Rec_SendTavoliResponse {

    /**
     * These non-null defaults remain when a key is absent, because Gson builds the object through
     * the no-argument constructor.
     */
    @SerializedName("LivelloCam")
    @Expose
    var livelloCam: String = "10"

    @SerializedName("Tavoli")
    @Expose
    var tavoli: List<Tavolo>? = null

    @SerializedName("CatDefault")
    @Expose
    var catDefault: String = "0"

    @SerializedName("MenuDefault")
    @Expose
    var menuDefault: String = "0"

    @SerializedName("NumItems")
    @Expose
    var numItems: String = "0"

    /**
     * Fields are joined without separators, e.g. "livelloCam=10tavoli=null…", so the output suits
     * reading, not parsing.
     */
    override fun toString(): String {
        return "Rec_SendTavoliResponse{" +
                "livelloCam=" + livelloCam +
                "tavoli=" + tavoli +
                "catDefault=" + catDefault +
                "menuDefault=" + menuDefault +
                "numItems=" + numItems +
                "}"
    }
}
