/*
 * Creates the categories sent to the server: the constructor builds categories 1 to numCategorie,
 * and createCategoria gets each one's folder from StorageUtil and passes it an empty
 * ProdottiXCategoria through createProdottiFile. Afterwards addCategoria appends and
 * updateCategoria replaces by id, and Gson writes the list under listaCategorie. An exception
 * during creation leaves the constructor, so no object is returned.
 */
package it.velnoza.velnoza.bean.server

import android.content.Context
import com.google.gson.annotations.SerializedName
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import java.io.File

/**
 * rappresenta tutte le categorie in un array
 */
class Categorie4Server @Throws(Exception::class) constructor(numCategorie: Int, context: Context)  {
    companion object {
        const val TAG = "Categorie4Server"

        //crea la CATEGORIA e il relativo file dei prodotti
        @Throws(Exception::class)
        fun createCategoria(idCategoria: Int, context: Context): CategoriaProdottiInfo {
            val categoriaProdottiInfo = CategoriaProdottiInfo(idCategoria.toString(), idCategoria.toString())
            Log.i(Categorie4Server.TAG, "creating categoria: $categoriaProdottiInfo")
            val categoriaFolder = StorageUtil.categoriaFolder(context, idCategoria)
            val castProdottiCat = ProdottiXCategoria(idCategoria.toString())
            StorageUtil.createProdottiFile(categoriaProdottiInfo, categoriaFolder, castProdottiCat, context)
            return categoriaProdottiInfo
        }

        /**
         * Only builds and logs the product: idProdotto serves as both id and name, and the prices
         * stay null.
         */
        fun createProdotto(context: Context, idCategoria: Int, categoriaFolder: File, idProdotto: Int): ProdottoInfo {
            val prodottoInfo = ProdottoInfo(idCategoria.toString(), idProdotto.toString(), idProdotto.toString())
            Log.i(Categorie4Server.TAG, "creating prodotto: $prodottoInfo")
            return prodottoInfo
        }
    }

    @SerializedName("listaCategorie")
    var listaCategorie: MutableList<CategoriaProdottiInfo>? = null

    init {
        listaCategorie = mutableListOf<CategoriaProdottiInfo>()
        // A numCategorie of zero or less gives an empty range, leaving an empty list.
        for (i in 1..numCategorie) {
                val category = createCategoria(i, context)
                listaCategorie?.add(category)
            }
    }

    fun addCategoria(categoriaInfo: CategoriaProdottiInfo) {
        listaCategorie?.add(categoriaInfo)
    }

    fun updateCategoria(categoriaInfo: CategoriaProdottiInfo) {
        var pos = -1
        // When several entries share the id, pos ends at the last one, so only that duplicate is
        // replaced. Example: ids 1,2,3 updated with id 2 become 1,3,2, as the new entry goes to
        // the end.
        listaCategorie?.forEachIndexed { index, it ->
            if (it.idCategoria == categoriaInfo.idCategoria)
                pos = index
        }
        // With no match pos stays -1, nothing is removed and the entry is just appended.
        if (pos >= 0) listaCategorie?.removeAt(pos)
        listaCategorie?.add(categoriaInfo)
    }

    override fun toString(): String {
        return "Categorie4Server(listaCategoria=$listaCategorie)"
    }

}
