/*
 * Serializable holder that pairs a reparto number and description with an index.
 */
package it.velnoza.velnoza.bean

import java.io.Serializable

class RepartiWrapper : Serializable {
    var numReparto: String? = null
    var descReparto: String? = null
    var repartoIdx: Int = 0

    constructor(numReparto: String?, descReparto: String?, idx: Int) {
        this.numReparto = numReparto
        this.descReparto = descReparto
        repartoIdx = idx
    }

    /**
     * Yields only descReparto and throws if it is null.
     */
    override fun toString(): String {
        return descReparto!!
    }
}
