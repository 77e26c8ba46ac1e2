/*
 * Holds idSegmento, id, deskTarget and an enable flag, all set by the constructor, and implements
 * Serializable for Java serialization; the lowercase accessor methods read and write those same
 * properties.
 */
package it.velnoza.velnoza.bean

import java.io.Serializable

class SegmentiWrapper(id_segmento: String?, id: String?, desk_target: String?, enabled: Boolean) : Serializable {
    var idSegmento: String? = null
    var id: String? = null
    var enable: Boolean = false
    var deskTarget: String? = null

    init {
        this.idSegmento = id_segmento
        this.id = id
        this.deskTarget = desk_target
        this.enable = enabled
    }

    fun setid(id: String) {
        this.id = id
    }

    fun getdeskTarget(): String? {
        return this.deskTarget
    }

    fun setdeskTarget(deskTarget: String) {
        this.deskTarget = deskTarget
    }
}
