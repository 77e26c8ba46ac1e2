/*
 * Shows the tables of one room as a list of rows and lets a long press delete a table once the
 * user confirms. A deletion goes through removeTavolo, which reloads the rooms from storage,
 * removes the table from its room and deletes the table's folder. It then rebuilds this list from
 * that room's remaining tables and saves the rooms back. modelList is the shared state: updateList
 * swaps it and redraws, and the bind and count callbacks read it.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog

import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.server.TavoloInfo
import it.velnoza.velnoza.util.FileUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil

class TavoloInfoAdapter (private val mContext: Context, private var modelList: List<TavoloInfoItem>?)
    : RecyclerView.Adapter<TavoloInfoAdapter.ViewHolder>() {

    /**
     * Replaces the whole list and redraws every row; no single-item change is reported.
     */
    fun updateList(modelList: List<TavoloInfoItem>?) {
        this.modelList = modelList
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.row_sala, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item    = modelList?.get(position)
        val adapter = this

        // The row layout's nome_sala view is reused here to show the table label followed by the
        // table name.
        holder.nomeSala?.setText(mContext.getString(R.string.label_tavolo) + " " + item?.tavoloInfo?.nomeTavolo)

        Log.i(TAG, "onBindViewHolder: " + item?.tavoloInfo?.nomeTavolo)

        holder.itemView.setOnClickListener {
        }
        // The dialog's positive button hands this row's item to removeTavolo.
        holder.itemView.setOnLongClickListener {
            MaterialDialog.Builder(mContext!!)
                    .title(R.string.title_cancella_tavolo)
                    .content(mContext.getString(R.string.msg_vuoi_cancellare_tavolo) + " " + item?.tavoloInfo?.nomeTavolo)
                    .positiveText("OK")
                    .negativeText("NO")
                    .onPositive { materialDialog, dialogAction ->
                        adapter.removeTavolo(item)
                    }
                    .build()
                    .show()
            // Returning true marks the long press as handled, so a normal click is not fired as
            // well.
            true
        }
    }

    /**
     * Works on the rooms returned by StorageUtil.loadAllSale rather than on modelList. Example: a
     * room with tables 3, 5 and 7, removing 5, gives positions 0, 1 and 2 and a matchIndex of 1.
     * removeAt(1) then leaves tables 3 and 7, and the list is rebuilt with two rows.
     */
    private fun removeTavolo(tavolo: TavoloInfoItem?) {

        val sale = StorageUtil.loadAllSale(mContext)
        // position counts positions across the room's tables; matchIndex keeps the last position
        // whose id matches.
        var position = 0
        var matchIndex = -1
        sale.listaSale?.forEach { item ->
            if (item.idSala == tavolo?.tavoloInfo?.idSala) {
                item.listaTavoli.forEach { item2 ->
                    if (item2.idTavolo == tavolo?.tavoloInfo?.idTavolo)
                        matchIndex = position
                    position++
                }
                // If no table matches (already removed), matchIndex stays -1 and the room is left as it is.
                val tav = item.listaTavoli.getOrNull(matchIndex) ?: return@forEach
                Log.i(TAG, "removeTavolo: " + tav.idTavolo)
                // The removal runs after the inner loop ends, so the list is not changed while it
                // is being iterated.
                item.listaTavoli.removeAt(matchIndex)
                var pathSala = StorageUtil.salaFolder(mContext, tav.idSala!!.toInt())
                var pathTavolo = StorageUtil.tavoloFolder(mContext, tav.idSala!!.toInt(),
                        tav.idTavolo!!.toInt(), pathSala)
                // The table's folder lies under its room's folder, and both are found from the ids
                // converted with toInt.
                FileUtil.deleteFolderRecursive(pathTavolo)
                // After this call the adapter shows only the remaining tables of the table's room.
                this.updateList(buildItems(item.listaTavoli))
            }
        }

        // Saving comes after the loop, so the removal is persisted; when nothing matched, the
        // unchanged data is saved again.
        StorageUtil.saveSale(sale, mContext)
    }

    /**
     * Wraps each TavoloInfo in an item; a null list gives an empty result.
     */
    private fun buildItems(listaSale: MutableList<TavoloInfo>?) : MutableList<TavoloInfoItem> {
        val result = mutableListOf<TavoloInfoItem>()
        listaSale?.forEach { result.add(TavoloInfoItem(it)) }
        return result
    }

    /**
     * modelList must be non-null whenever the RecyclerView asks for the count, or !! throws.
     */
    override fun getItemCount(): Int {
        return modelList!!.size
    }

    private fun getItem(position: Int): TavoloInfoItem {
        return modelList!!.get(position)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nomeSala: TextView? = null

        init {
            nomeSala     = itemView.findViewById(R.id.nome_sala)
        }
    }

    companion object {
        const val TAG = "TavoloInfoAdapter"
    }
}
