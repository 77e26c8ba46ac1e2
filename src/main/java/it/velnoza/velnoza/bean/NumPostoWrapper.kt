/*
 * Pairs a seat number with its description; toString returns the description alone and throws if
 * it is null, while toString2 prints both.
 */
package it.velnoza.velnoza.bean

import java.io.Serializable

class NumPostoWrapper(var numPosto: Int?, var descPosto: String?) : Serializable {

    override fun toString(): String {
        return descPosto!!
    }

    fun toString2(): String {
        return "MenuWrapper{" +
                "numMenu=" + numPosto +
                ", descPosto='" + descPosto + '\'' +
                '}'
    }
}
