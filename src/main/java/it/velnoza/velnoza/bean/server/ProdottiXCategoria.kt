/*
 * Category id plus its product list; addProdotto appends, and is skipped if the list is null.
 */
package it.velnoza.velnoza.bean.server

import java.io.Serializable

data class ProdottiXCategoria constructor(
        var idCategoria: String?,
        var listaProdotti : MutableList<ProdottoInfo>? = mutableListOf<ProdottoInfo>()
) : Serializable {

        fun addProdotto(prodotto: ProdottoInfo) {
                listaProdotti?.add(prodotto)
        }
}
