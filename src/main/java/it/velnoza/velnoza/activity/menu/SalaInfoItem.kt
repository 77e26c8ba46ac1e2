/*
 * Holds one SalaInfo for a room row of SalaInfoAdapter.
 */
package it.velnoza.velnoza.activity.menu

import it.velnoza.velnoza.bean.server.SalaInfo

class SalaInfoItem {
    var salaInfo: SalaInfo? = null

    constructor(salaInfo: SalaInfo) {
        this.salaInfo = salaInfo
    }

    constructor()
}
