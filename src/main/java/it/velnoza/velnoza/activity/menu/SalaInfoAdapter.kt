/*
 * Lists the rooms; a tap opens ManageTavoliActivity for that room and a confirmed long press
 * deletes it. removeSala drops the room from the stored list, deletes its folder and saves. The
 * dialog handler then reloads every room from storage, sorts them with buildItems and passes them
 * to updateList.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.server.SalaInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil

class SalaInfoAdapter(private val mContext: Context,
                      private var modelList: MutableList<SalaInfoItem>?) : RecyclerView.Adapter<SalaInfoAdapter.ViewHolder>() {

    /**
     * Shows the list as given, without sorting; ordering comes from buildItems.
     */
    fun updateList(modelList: MutableList<SalaInfoItem>?) {
        this.modelList = modelList
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_sala, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = this.modelList?.get(position)

        holder.nomeSala?.text = mContext.getString(R.string.label_sala) + " " + item?.salaInfo?.nomeSala
        Log.i(TAG, "onBindViewHolder: " + item?.salaInfo?.nomeSala)

        holder.itemView.setOnClickListener {
            goToTavoli(item)
        }
        holder.itemView.setOnLongClickListener {
            MaterialDialog.Builder(mContext)
                    .title(R.string.title_cancella_sala)
                    .content(mContext.getString(R.string.msg_vuoi_cancellare_sala) + " " + item?.salaInfo?.nomeSala)
                    .positiveText("OK")
                    .negativeText("NO")
                    .onPositive { dialog, which ->
                        removeSala(item)
                        // Runs after removeSala, so the reload reads the list it has just saved.
                        updateList(buildItems(StorageUtil.loadAllSale(mContext).listaSale))
                    }
                    .build().show()
            true
        }
    }

    /**
     * Sorts by idSala converted to an integer, ascending, so ids order by number, e.g. 2 before
     * 10; null ids sort first.
     */
    private fun buildItems(listaSale: MutableList<SalaInfo>?): MutableList<SalaInfoItem> {
        val list: MutableList<SalaInfoItem> = mutableListOf()
        listaSale?.sortedBy {
            it.idSala?.toInt()
        }?.forEach {
            list.add(SalaInfoItem(it))
        }

        return list
    }

    private fun removeSala(sala: SalaInfoItem?) {
        val tutteLeSale = StorageUtil.loadAllSale(mContext)
        // Starts at -1, so when no room matches (already removed), nothing is removed.
        var index = -1
        // Each match overwrites index, so the last room with that id is the one removed.
        tutteLeSale.listaSale?.forEachIndexed { i, salaInfo -> if (salaInfo.idSala == sala?.salaInfo?.idSala) index = i }

        // With no match, getOrNull(-1) is null, and the method returns before removing, deleting a
        // folder or saving.
        val salaDaCancellare = tutteLeSale.listaSale?.getOrNull(index) ?: return

        tutteLeSale.listaSale?.removeAt(index)

        // The room is kept after it leaves the list so that its folder can still be deleted; the
        // list is saved last.
        StorageUtil.deleteSalaFolder(salaDaCancellare, mContext)

        StorageUtil.saveSale(tutteLeSale, mContext)
    }

    private fun goToTavoli(sala: SalaInfoItem?) {
        val intent = Intent(mContext, ManageTavoliActivity::class.java)
        val bundle = Bundle()
        // Only the SalaInfo goes into the bundle, not the SalaInfoItem wrapper, which is not
        // Serializable.
        bundle.putSerializable(Constants.ARG_SALA_INFO, sala?.salaInfo)
        intent.putExtras(bundle)
        mContext.startActivity(intent)
    }

    override fun getItemCount(): Int {
        return modelList!!.size
    }

    private fun getItem(position: Int): SalaInfoItem {
        return modelList!![position]
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nomeSala: TextView? = null

        init {
            nomeSala = itemView.findViewById(R.id.nome_sala)
        }
    }

    companion object {
        const val TAG = "SalaInfoAdapter"
    }
}
