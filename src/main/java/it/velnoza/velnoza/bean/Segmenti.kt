/*
 * Gson-mapped record binding the JSON keys Enable, Id, IdSegmento and TargetDesk; enable stays
 * false when its key is absent.
 */
package it.velnoza.velnoza.bean

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Segmenti {

    @SerializedName("Enable")
    @Expose
    var enable: Boolean = false

    @SerializedName("Id")
    @Expose
    var id: String? = null

    @SerializedName("IdSegmento")
    @Expose
    var idSegmeto: String? = null

    @SerializedName("TargetDesk")
    @Expose
    var targetDesk: String? = null
}
