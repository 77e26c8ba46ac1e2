/*
 * Serializable product record: category and product ids, name and three prices, all nullable
 * strings defaulting to null.
 */
package it.velnoza.velnoza.bean.server

import java.io.Serializable

data class ProdottoInfo constructor(
        var idCategoria: String? = null,
        var idProdotto: String? = null,
        var nomeProdotto : String? = null,
        var prezzo1 : String? = null,
        var prezzo2 : String? = null,
        var prezzo3 : String? = null
) : Serializable
