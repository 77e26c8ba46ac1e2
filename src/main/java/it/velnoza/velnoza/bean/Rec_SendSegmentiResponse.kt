package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson bean of the SendSegmenti reply; null when "Segmenti" is missing.
 */
class Rec_SendSegmentiResponse {
    /**
     * The reply's key is "Segmenti"; renaming the property keeps this mapping.
     */
    @SerializedName("Segmenti")
    @Expose
    var segmenti: List<Segmenti>? = null
}
