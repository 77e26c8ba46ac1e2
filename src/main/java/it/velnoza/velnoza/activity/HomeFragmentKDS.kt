/*
 * Lists the kitchen's tables from the table list cached in SessionManager, in rows of 3 or 4,
 * followed by one totals row. The host activity calls onConfigLoaded and onTavoliLoaded; the
 * latter stores the tables and calls showTavoli, which runs tableItems and builds a new adapter.
 * Cells are bound with HomeFragment's cellIds and bindTable. A tap goes through
 * HomeFragment.openTable, which locks the table on the server and opens ComandaActivity_KDS.
 */
package it.velnoza.velnoza.activity

import java.util.Locale
import it.velnoza.velnoza.bean.Sala
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.comanda.ComandaActivity_KDS
import it.velnoza.velnoza.bean.Rec_SendArticoliResponse
import it.velnoza.velnoza.bean.Rec_SendConfigResponse
import it.velnoza.velnoza.bean.Rec_SendRepartiResponse
import it.velnoza.velnoza.bean.Rec_SendSegmentiResponse
import it.velnoza.velnoza.bean.Rec_SendTavoliResponse
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Util

/**
 * The kitchen display's home screen: the tables with orders (all of them with "show all"),
 * ordered by their first course not ready, with a totals row; a tap opens the table's order.
 */
class HomeFragmentKDS : Fragment() {
    private val TAG = "HomeFragmentKDS"

    var mRootView: View? = null
    private var mTableList: RecyclerView? = null
    /**
     * "S" shows every table and any other value only open ones; it is read only in onCreateView,
     * from the fragment's arguments.
     */
    private var mShowAll = "N"

    /** A table of the kitchen list and the first of its courses that is not ready yet. */
    class TableItem(val tavolo: Tavolo) {
        /**
         * The courses field, trimmed and parsed; null when it is missing or not a number.
         */
        val iPrimaUscitaNonPronta: Int?
            get() = tavolo.uscita?.trim()?.toIntOrNull()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The filter is fixed for this view's life, and a missing argument means "N".
        mShowAll = arguments?.getString(ARG_KDS_UTENTE) ?: "N"
        val root = inflater.inflate(R.layout.fragment_home_kds, container, false)
        mRootView = root
        root.findViewById<TextView>(R.id.frag_home_title1).setText(R.string.msg_home_title1)
        root.findViewById<TextView>(R.id.frag_home_title2).setText(R.string.msg_home_title2_KDS)
        mTableList = root.findViewById(R.id.frag_home_table_list)
        mTableList!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val showAll = root.findViewById<CheckBox>(R.id.frag_home_ShowAll_chk)
        showAll.isChecked = mShowAll == "S"
        // The checkbox does not change mShowAll here. It sends "S" or "N" under
        // "myRequestKey"/"response_key" to the parent fragment manager, and whatever listens for
        // that key decides what follows.
        showAll.setOnCheckedChangeListener { _, checked ->
            parentFragmentManager.setFragmentResult("myRequestKey", bundleOf("response_key" to if (checked) "S" else "N"))
        }
        root.findViewById<View>(R.id.frag_home_reload_btn).setOnClickListener {
            (activity as? ReloadDataManager)?.reloadData(false, "")
        }
        root.findViewById<View>(R.id.frag_home_burger_menu_btn).setOnClickListener {
            (activity as? BaseActivity)?.openMenu()
        }
        showTavoli()
        return root
    }

    /** The kitchen works on every room: its rooms start with an "all rooms" entry, id 0, that MainActivity selects. */
    fun onConfigLoaded(config: Rec_SendConfigResponse?) {
        // The "all rooms" entry has id 0, no tables and first number 1; its label is uppercased in
        // the default locale. A null config leaves the session's rooms unchanged.
        val all = Sala(0, getString(R.string.selezionaTutto).uppercase(Locale.getDefault()), 0, 1, false, true)
        if (config != null) SessionManager.instance(activity).listSale = listOf(all) + HomeFragment.buildSale(config)
    }

    fun onRepartiLoaded(reparti: Rec_SendRepartiResponse?) {}

    fun onSegmentiLoaded(segmenti: Rec_SendSegmentiResponse?) {}

    fun onArticoliLoaded(articoli: Rec_SendArticoliResponse?) {}

    fun onTavoliLoaded(tavoli: Rec_SendTavoliResponse?) {
        if (tavoli != null) SessionManager.instance(activity).tavoli = tavoli
        showTavoli()
    }

    /**
     * The back press is never consumed here.
     */
    fun onBack(): Boolean = false

    /** The tables shown: with orders unless "show all", first course not ready first. */
    fun tableItems(): List<TableItem> {
        val tavoli = SessionManager.instance(activity).tavoli?.tavoli.orEmpty()
        // Without "show all", only tables whose status equals STATUS_TAVOLO_APERTO are kept; the
        // order comes from TableItemComparator.
        return tavoli
            .filter { mShowAll == "S" || it.getStatus() == Constants.STATUS_TAVOLO_APERTO }
            .map { TableItem(it) }
            .sortedWith(TableItemComparator())
    }

    private fun showTavoli() {
        val items = tableItems()
        val sala = SessionManager.instance(activity).currentSala
        // Only "4" gives 4 per row; "5" or anything else gives 3, matching the two cell layouts
        // this adapter inflates.
        val perRow = when (Util.getStringFromSharedPref(Constants.SHARED_TABLESIZE, activity)) {
            "4" -> 4
            else -> 3
        }
        mTableList?.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Table rows, by ceiling division. For example, 5 tables at 3 per row give 2 rows and
            // 3 items in all, position 2 being the totals row; with no tables, only the totals row
            // is shown.
            val rows = (items.size + perRow - 1) / perRow

            override fun getItemCount(): Int = rows + 1

            override fun getItemViewType(position: Int): Int = if (position == rows) 1 else 0

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val layout = when {
                    viewType == 1 -> R.layout.row_tables_kds_totali
                    perRow == 4 -> R.layout.row_tables_kds4
                    else -> R.layout.row_tables_kds3
                }
                return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                if (position == rows) {
                    // Counts the tables shown and sums their covers, counting an unparsable value
                    // as 0.
                    val coperti = items.sumOf { it.tavolo.coperti?.toIntOrNull() ?: 0 }
                    holder.itemView.findViewById<TextView>(R.id.frag_home_totalilista).text =
                        getString(R.string.label_totale) + ": " + items.size + " " + getString(R.string.label_table) +
                            ", " + coperti + " " + getString(R.string.label_numero_coperti)
                    return
                }
                // row_tables_kds3 and row_tables_kds4 must carry the ids that cellIds returns,
                // because bindTable looks each one up with no null check.
                HomeFragment.cellIds(perRow).forEachIndexed { i, ids ->
                    val item = items.getOrNull(position * perRow + i)
                    HomeFragment.bindTable(holder.itemView, ids, item?.tavolo, sala) { openComanda(it) }
                }
            }
        }
    }

    /**
     * The same lock request as the waiter's screen, but a different order screen opens.
     */
    private fun openComanda(tavolo: Tavolo) = HomeFragment.openTable(this, tavolo, ComandaActivity_KDS::class.java)

    companion object {
        const val ARG_KDS_UTENTE = "kds_utente"

        @JvmStatic
        fun newInstance(param1: String?, param2: String?, kdsUtente: String): HomeFragmentKDS {
            val fragment = HomeFragmentKDS()
            // kdsUtente becomes the show-all flag that onCreateView reads.
            fragment.arguments = bundleOf(ARG_KDS_UTENTE to kdsUtente)
            return fragment
        }
    }
}
