/*
 * Wraps one table's TavoloInfo for an adapter row; the no-argument constructor leaves it null.
 */
package it.velnoza.velnoza.activity.menu

import it.velnoza.velnoza.bean.server.TavoloInfo

class TavoloInfoItem() {
    var tavoloInfo : TavoloInfo? = null

    constructor(tavoloInfo : TavoloInfo) : this() {
        this.tavoloInfo = tavoloInfo
    }
}
