/*
 * Serializable wrapper for one ProdottoInfo, so a product row can travel as an Intent extra.
 */
package it.velnoza.velnoza.activity.menu

import it.velnoza.velnoza.bean.server.ProdottoInfo
import java.io.Serializable

class ProdottoItem : Serializable {
    var prodottoInfo: ProdottoInfo? = null

    constructor(prodottoInfo: ProdottoInfo) {
        this.prodottoInfo = prodottoInfo
    }

    constructor()
}
