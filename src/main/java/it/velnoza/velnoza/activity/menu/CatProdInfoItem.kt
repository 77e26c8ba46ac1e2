/*
 * Wraps one CategoriaProdottiInfo as a list row model; the no-argument constructor leaves it null.
 */
package it.velnoza.velnoza.activity.menu

import it.velnoza.velnoza.bean.server.CategoriaProdottiInfo

class CatProdInfoItem {

    var categoriaInfo: CategoriaProdottiInfo? = null
    constructor(catInfo: CategoriaProdottiInfo) {
        this.categoriaInfo = catInfo
    }

    constructor() {

    }

}
