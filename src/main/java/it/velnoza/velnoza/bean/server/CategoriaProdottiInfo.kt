/*
 * Serializable pair of a nullable category id and name, filled from the constructor arguments.
 */
package it.velnoza.velnoza.bean.server

import java.io.Serializable

class CategoriaProdottiInfo constructor(idCat: String?, nomeCat: String?) : Serializable {
    var idCategoria: String? = null
    var nomeCategoria: String? = null

    init {
        idCategoria = idCat
        nomeCategoria = nomeCat

    }

}
