/*
 * Lists the products of one category and lets the user open or delete each one. A tap sends the
 * category and the tapped item to CreateProdottiActivity. A confirmed long press makes
 * removeProdotto edit the category stored through StorageUtil. The list is then rebuilt from
 * storage by buildItems and passed to updateList, so storage, not modelList, is the source after a
 * deletion.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.server.CategoriaProdottiInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil

class ProdottiListAdapter(private val mContext: Context,
                          private val categoriaInfo: CategoriaProdottiInfo?,
                          private var modelList: MutableList<ProdottoItem>?) : RecyclerView.Adapter<ProdottiListAdapter.ViewHolder>() {

    /**
     * Shows a copy sorted by product name, ascending, with null names first; for example Pizza,
     * Acqua becomes Acqua, Pizza. The constructor's list is shown unsorted, and a null argument
     * leaves modelList null.
     */
    fun updateList(modelList: MutableList<ProdottoItem>?) {
        this.modelList = modelList?.sortedBy {
            it.prodottoInfo?.nomeProdotto
        }?.toMutableList()
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_prodotto, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = this.modelList?.get(position)

        // The row reads label, then the id in brackets, then the name; a null item or field prints
        // as null.
        holder.nomeProdotto?.text = "${mContext.getString(R.string.label_prodotto)} (${item?.prodottoInfo?.idProdotto}) ${item?.prodottoInfo?.nomeProdotto}"
        Log.i(TAG, "onBindViewHolder: " + item?.prodottoInfo?.nomeProdotto)

        holder.itemView.setOnClickListener {
            val intent = Intent(mContext, CreateProdottiActivity::class.java)
            intent.putExtra(Constants.ARG_CAT_PROD_INFO, categoriaInfo)
            intent.putExtra(Constants.ARG_PROD_INFO, item)
            mContext.startActivity(intent)
        }
        // Returning true consumes the long press, so the click listener does not also fire.
        holder.itemView.setOnLongClickListener {
            MaterialDialog.Builder(mContext)
                    .title(R.string.title_cancella_prodotto)
                    .content(mContext.getString(R.string.msg_vuoi_cancellare_tavolo) + " " + item?.prodottoInfo?.nomeProdotto)
                    .positiveText("OK")
                    .negativeText("NO")
                    .onPositive { dialog, which ->
                        removeProdotto(item)
                    }
                    .build().show()
            true
        }
    }

    /**
     * Ids are compared ignoring case, and each match overwrites index, so the last matching
     * product is removed. With no match index stays -1 and nothing is removed, but the category is
     * still saved and the list rebuilt.
     */
    private fun removeProdotto(prodotto: ProdottoItem?) {
        val categoria = StorageUtil.loadProdottiXCategoria(categoriaInfo?.idCategoria, mContext)
        var index = -1
        categoria.listaProdotti?.forEachIndexed { i, prodottoInfo -> if (prodottoInfo.idProdotto.equals(prodotto?.prodottoInfo?.idProdotto, true)) index = i }

        if (index != -1)
            categoria.listaProdotti?.removeAt(index)

        StorageUtil.saveProdottiXCategoria(categoria, mContext)

        updateList(buildItems(categoriaInfo))
    }

    /**
     * An empty or null stored list yields an empty item list.
     */
    private fun buildItems(categoriaProdottiInfo: CategoriaProdottiInfo?): MutableList<ProdottoItem> {
        val list: MutableList<ProdottoItem> = mutableListOf()
        val listaProdotti = StorageUtil.loadProdottiXCategoria(categoriaProdottiInfo?.idCategoria, mContext)
        listaProdotti.listaProdotti?.forEach {
            list.add(ProdottoItem(it))
        }

        return list
    }

    /**
     * modelList must be set before the RecyclerView asks for the count, since the !! throws on
     * null.
     */
    override fun getItemCount(): Int {
        return modelList!!.size
    }

    private fun getItem(position: Int): ProdottoItem {
        return modelList!![position]
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nomeProdotto: TextView? = null

        init {
            nomeProdotto = itemView.findViewById(R.id.nome_prodotto)
        }
    }

    companion object {
        const val TAG = "ProdottiListAdapter"
    }
}
