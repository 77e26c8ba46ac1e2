/*
 * Shows stored product categories as a RecyclerView list. A tap opens ManageProdottiActivity with
 * the row's category, and a long press opens a rename dialog. Confirming the dialog loads every
 * category through StorageUtil, renames the entries whose id matches, saves them and rebuilds the
 * rows. The displayed list is always re-sorted by name in updateList. removeCategoria works only
 * on storage and does not refresh modelList.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog

import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.server.CategoriaProdottiInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil

class CategoriaProdottiAdapter(private val mContext: Context,
                               private var modelList: MutableList<CatProdInfoItem>?) :
    RecyclerView.Adapter<CategoriaProdottiAdapter.ViewHolder>() {



    /**
     * Replaces the rows with a copy sorted by nomeCategoria, where rows with a null name sort
     * first. notifyDataSetChanged then redraws every row. A null argument leaves modelList null.
     */
    fun updateList(modelListParam: List<CatProdInfoItem>?) {
        modelList = modelListParam?.sortedBy { it.categoriaInfo?.nomeCategoria }?.toMutableList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.row_categoria_prodotto, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * The click and long-press listeners capture this bound item, so each acts on the category
     * shown when the row was bound.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = modelList?.get(position)
        viewHolder.nomeCategoria?.text = mContext.getString(R.string.label_categoria)  + " " + item?.categoriaInfo?.nomeCategoria
        Log.i(TAG, "onBindViewHolder: " + item?.categoriaInfo?.nomeCategoria)

        viewHolder.itemView.setOnClickListener {
            goToProdotti(item)
        }

        viewHolder.itemView.setOnLongClickListener {
            // Inflates a new dialog view on every long press, so the EditText read in onPositive
            // belongs to this dialog only.
            val view = LayoutInflater.from(mContext).inflate(R.layout.update_categoria, null)
            val text = view.findViewById<EditText>(R.id.nome_categoria)

            MaterialDialog.Builder(mContext)
                    .title(R.string.title_modifica_categoria)
                    .customView(view, false)
                    .positiveText("OK")
                    .negativeText(mContext.getString(R.string.btn_cancel))
                    .onPositive { dialog, which ->

                        val listaCategoriaProdotti = StorageUtil.loadAllCategorie(mContext)
                        // The id match ignores case, and every stored entry with that id is
                        // renamed, not only the first.
                        listaCategoriaProdotti.listaCategorie?.forEach { categoria ->
                            if (categoria.idCategoria.equals(item?.categoriaInfo?.idCategoria, ignoreCase = true)) {
                                categoria.nomeCategoria = text.text.toString()
                            }
                        }
                        // Saves before rebuilding, so the list shown afterwards matches what is
                        // stored.
                        StorageUtil.saveCategorie(listaCategoriaProdotti, mContext)
                        // buildItems sorts by id, but updateList sorts again by name, so the rows
                        // end up ordered by name.
                        updateList(buildItems(listaCategoriaProdotti.listaCategorie))
                    }.build().show()
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
    }

    /**
     * Orders by numeric id, so ids must parse as Int, or toInt throws NumberFormatException. Null
     * ids sort first. For example, "10" sorts after "2", where a text sort would put it before.
     */
    private fun buildItems(listaCategorie: List<CategoriaProdottiInfo>?): List<CatProdInfoItem> {
        val result = ArrayList<CatProdInfoItem>()
        listaCategorie?.sortedBy { it.idCategoria?.toInt() }?.forEach { categoria ->
            result.add(CatProdInfoItem(categoria))
        }
        return result
    }


    private fun removeCategoria(categoria: CatProdInfoItem?) {
        val listaCategorie = StorageUtil.loadAllCategorie(mContext)
        // Stays -1 when the category is no longer stored, and then nothing is removed.
        var index = -1
        var categoriaToDel: CategoriaProdottiInfo?

        listaCategorie.listaCategorie?.forEachIndexed { i, catTmp  ->
            if (catTmp.idCategoria == categoria?.categoriaInfo?.idCategoria) {
                // Keeps overwriting on each match, so the last match wins: for stored ids [1, 2,
                // 2], index ends at 2.
                index = i
            }
        }
        // getOrNull(-1) gives null, so a missing category returns here before anything is deleted
        // or saved.
        categoriaToDel = listaCategorie.listaCategorie?.getOrNull(index) ?: return
        listaCategorie.listaCategorie?.removeAt(index)
        // Removes the folder first and then saves the list without that entry.
        StorageUtil.deleteCategoriaFolder(categoriaToDel, mContext)

        StorageUtil.saveCategorie(listaCategorie, mContext)


    }

    private fun goToProdotti(catProd: CatProdInfoItem?) {
        val intent = Intent(mContext, ManageProdottiActivity::class.java)
        val b = Bundle()
        // A null item or category puts null under ARG_CAT_PROD_INFO.
        b.putSerializable(Constants.ARG_CAT_PROD_INFO, catProd?.categoriaInfo)
        intent.putExtras(b)
        mContext.startActivity(intent)
    }


    override fun getItemCount(): Int {
        // Throws if modelList is null, so the adapter needs a non-null list before RecyclerView
        // asks for a count.
        return modelList!!.size
    }

    private fun getItem(position: Int): CatProdInfoItem {
        return modelList!![position]
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable because findViewById returns null when the row layout lacks nome_categoria, and
         * binding then skips the text.
         */
        var nomeCategoria: TextView? = itemView.findViewById(R.id.nome_categoria)
    }

    companion object {
        const val TAG = "CategoriaProdottiAdapter"
    }
}
