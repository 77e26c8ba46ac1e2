/*
 * Pairs a menu number and description with an index. toString returns only the description,
 * throwing if it is null, while toString2 prints all three fields.
 */
package it.velnoza.velnoza.bean

import java.io.Serializable

class MenuWrapper(_numMenu: String?, _descMenu: String?, _idx: Int) : Serializable {

    var numMenu: String? = _numMenu
    var descMenu: String? = _descMenu
    var menuIdx: Int = _idx


    override fun toString(): String {
        return descMenu!!
    }

    fun toString2(): String {
        return "MenuWrapper{" +
                "numMenu='" + numMenu + '\'' +
                ", descMenu='" + descMenu + '\'' +
                ", menuIdx=" + menuIdx +
                '}'
    }
}
