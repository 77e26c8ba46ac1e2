/*
 * Draws the waiter's table grid from SessionManager and turns a table tap into a locked order
 * screen. The host activity feeds loaded data through the on…Loaded methods, which store rooms and
 * tables in the session singleton and call showTavoli, which builds a new TablesAdapter for the
 * current room. A tap goes openGuestPanel → confirmGuestPanel → openTable; the chosen table lives
 * in mSelectedTavolo between the first two. The server's lock answer then decides whether
 * startOrder launches the order screen. The companion's helpers keep no state of their own, and
 * HomeFragmentKDS reuses its room building, cell binding and table opening.
 */
package it.velnoza.velnoza.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.comanda.ComandaActivity
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.bean.Rec_SendArticoliResponse
import it.velnoza.velnoza.bean.Rec_SendConfigResponse
import it.velnoza.velnoza.bean.Rec_SendRepartiResponse
import it.velnoza.velnoza.bean.Rec_SendSegmentiResponse
import it.velnoza.velnoza.bean.Rec_SendTavoliResponse
import it.velnoza.velnoza.bean.Sala
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import it.velnoza.velnoza.util.VelnoZaUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The waiter's home screen: the tables of the current room, 3, 4 or 5 to a row as the settings
 * say, coloured by their state. A tap on a table opens the guest panel; its confirmation locks the
 * table on the server (ImpegnaBloccaTavolo) and opens the order screen.
 */
class HomeFragment : Fragment() {
    private val TAG = "HomeFragment"

    /**
     * Anchor view for the error snackbars; it is null until onCreateView runs.
     */
    var mRootView: View? = null
    private var mTableList: RecyclerView? = null
    private var mSalaName: TextView? = null
    private var mGuestPanel: View? = null
    private var mNumCoperti: TextView? = null
    private var mDeliveryTime: TextView? = null
    private var mNote: EditText? = null
    /**
     * Set by openGuestPanel; on confirm the panel's fields are copied into this same object, which
     * is then sent with the lock.
     */
    private var mSelectedTavolo: Tavolo? = null
    private var mTavoli: List<Tavolo> = emptyList()
    /**
     * Bound to the main looper, so mRefresh runs on the UI thread.
     */
    private val mRefreshHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Makes the same call as the reload button (not reload-all), then re-posts itself, so it
     * repeats every REFRESH_MILLIS until onPause removes it.
     */
    private val mRefresh = object : Runnable {
        override fun run() {
            (activity as? ReloadDataManager)?.reloadData(false, "")
            mRefreshHandler.postDelayed(this, REFRESH_MILLIS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        mRootView = root
        mTableList = root.findViewById(R.id.frag_home_table_list)
        // mTableList must have its layout manager before showTavoli below assigns the adapter.
        mTableList!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mSalaName = root.findViewById(R.id.frag_home_sala)
        root.findViewById<TextView>(R.id.frag_home_title1).setText(R.string.msg_home_title1)
        // The login stored in shared preferences is appended; with none stored, the title ends in
        // a space.
        root.findViewById<TextView>(R.id.frag_home_title2).text =
            getString(R.string.msg_home_title2) + " " + (Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity) ?: "")
        root.findViewById<View>(R.id.frag_home_sala_btn).setOnClickListener { chooseSala() }
        root.findViewById<View>(R.id.frag_home_reload_btn).setOnClickListener {
            (activity as? ReloadDataManager)?.reloadData(false, "")
        }
        root.findViewById<View>(R.id.frag_home_reloadAll_btn).setOnClickListener {
            (activity as? ReloadDataManager)?.reloadData(true, "")
        }
        root.findViewById<View>(R.id.frag_home_burger_menu_btn).setOnClickListener {
            (activity as? BaseActivity)?.openMenu()
        }
        initGuestPanel(root)
        // Draws whatever tables the session already holds, so the grid is filled before the host's
        // next reload answers.
        showTavoli()
        return root
    }

    override fun onResume() {
        super.onResume()
        // Auto-refresh runs only when the setting is exactly "Y"; the first reload comes
        // REFRESH_MILLIS after resuming, not at once.
        if (Util.getStringFromSharedPref(Constants.SHARED_TABLESREFRESH, activity) == "Y") {
            mRefreshHandler.postDelayed(mRefresh, REFRESH_MILLIS)
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops the pending refresh, so no reload fires while paused; the next onResume posts a
        // fresh chain.
        mRefreshHandler.removeCallbacks(mRefresh)
    }

    /** The config's rooms become the session's rooms. */
    fun onConfigLoaded(config: Rec_SendConfigResponse?) {
        // A null config keeps the rooms already in the session, yet the room name is still
        // refreshed from currentSala.
        if (config != null) SessionManager.instance(activity).listSale = buildSale(config)
        mSalaName?.text = SessionManager.instance(activity).currentSala?.nomeSala ?: ""
    }

    fun onRepartiLoaded(reparti: Rec_SendRepartiResponse?) {}

    fun onSegmentiLoaded(segmenti: Rec_SendSegmentiResponse?) {}

    fun onArticoliLoaded(articoli: Rec_SendArticoliResponse?) {}

    /** The tables from the server, or, with null (demo mode), the current room's free tables. */
    fun onTavoliLoaded(tavoli: Rec_SendTavoliResponse?) {
        // Only a non-null response replaces the session's tables and sets livelloCam from it; with
        // null, the cached tables are drawn again.
        val session = SessionManager.instance(activity)
        if (tavoli != null) {
            session.tavoli = tavoli
            session.setLivelloCam(tavoli.livelloCam)
        }
        showTavoli()
    }

    /** True when the back press was used here (closing the guest panel). */
    fun onBack(): Boolean {
        // While the panel is visible, back hides it and is consumed; otherwise the host handles
        // the press.
        if (mGuestPanel?.visibility == View.VISIBLE) {
            mGuestPanel?.visibility = View.GONE
            return true
        }
        return false
    }

    /**
     * Server tables are used only outside test mode and once a table list has been loaded. They
     * are filtered by idSala compared as strings, and a null room keeps them all.
     */
    private fun tavoliOfSala(sala: Sala?): List<Tavolo> {
        val session = SessionManager.instance(activity)
        val fromServer = session.tavoli?.tavoli
        if (!session.isTest && fromServer != null) {
            return fromServer.filter { sala == null || it.idSala == sala.idSala.toString() }
        }
        // Placeholder count: the room's numTavoli, else the session's numTavoliCurrentSala, else
        // 0. For example, 3 gives tables whose idTable and numTable are "1", "2" and "3", with 0
        // covers and empty status, alert and flag. A count of 0 gives an empty grid.
        val num = sala?.numTavoli ?: session.numTavoliCurrentSala ?: 0
        return (1..num).map { n ->
            Tavolo().apply {
                idSala = sala?.idSala?.toString()
                idTable = n.toString()
                numTable = n.toString()
                coperti = "0"
                setStatus("")
                setAlert("")
                flag = ""
            }
        }
    }

    private fun showTavoli() {
        val sala = SessionManager.instance(activity).currentSala
        mSalaName?.text = sala?.nomeSala ?: ""
        mTavoli = tavoliOfSala(sala)
        // Any stored value other than "4" or "5", including none, gives 3 per row; TablesAdapter
        // picks the row layout and cell ids from this same number.
        val perRow = when (Util.getStringFromSharedPref(Constants.SHARED_TABLESIZE, activity)) {
            "4" -> 4
            "5" -> 5
            else -> 3
        }
        // A new adapter is built on every call, holding this call's list; its tap callback opens
        // the guest panel for the tapped table.
        mTableList?.adapter = TablesAdapter(mTavoli, perRow, sala) { openGuestPanel(it) }
    }

    private fun chooseSala() {
        val session = SessionManager.instance(activity)
        // No dialog opens while no rooms are loaded.
        val sale = session.listSale ?: return
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.label_sala)
            .setItems(sale.map { it.nomeSala ?: "" }.toTypedArray()) { _, which ->
                session.currentSala = sale[which]
                // tavoliOfSala uses numTavoliCurrentSala as a fallback count when it builds
                // placeholder tables.
                session.numTavoliCurrentSala = sale[which].numTavoli
                // Redraws at once from cached data, then asks the host for fresh tables for the
                // new room.
                showTavoli()
                (activity as? ReloadDataManager)?.reloadData(false, "")
            }
            .show()
    }

    private fun initGuestPanel(root: View) {
        mGuestPanel = root.findViewById(R.id.frag_home_guest_panel)
        mNumCoperti = root.findViewById(R.id.frag_home_guest_panel_num_coperti)
        mDeliveryTime = root.findViewById(R.id.frag_home_guest_panel_delivery_time)
        mNote = root.findViewById(R.id.frag_home_guest_panel_note)
        // Ten buttons: the button at 0-based index i sets the covers to i + 1, so the panel offers
        // 1 to 10.
        val selIds = intArrayOf(
            R.id.frag_home_guest_panel_sel_1, R.id.frag_home_guest_panel_sel_2, R.id.frag_home_guest_panel_sel_3,
            R.id.frag_home_guest_panel_sel_4, R.id.frag_home_guest_panel_sel_5, R.id.frag_home_guest_panel_sel_6,
            R.id.frag_home_guest_panel_sel_7, R.id.frag_home_guest_panel_sel_8, R.id.frag_home_guest_panel_sel_9,
            R.id.frag_home_guest_panel_sel_10,
        )
        selIds.forEachIndexed { i, id ->
            root.findViewById<View>(id).setOnClickListener { mNumCoperti?.text = (i + 1).toString() }
        }
        // The picker opens at the current time in 24-hour form; the chosen time is written
        // zero-padded, so 9:05 becomes "09:05".
        mDeliveryTime?.setOnClickListener {
            val now = java.util.Calendar.getInstance()
            RangeTimePickerDialog(requireActivity(), 0, { _, h, m ->
                mDeliveryTime?.text = String.format("%02d:%02d", h, m)
            }, now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE), true).show()
        }
        root.findViewById<View>(R.id.frag_home_guest_panel_btn_confirm).setOnClickListener { confirmGuestPanel() }
    }

    private fun openGuestPanel(tavolo: Tavolo) {
        // A locked table never opens the panel; only the error is shown.
        if (tavolo.flag == Constants.FLAG_BLOCCATO) {
            AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_tavolo_in_gestione))
            return
        }
        mSelectedTavolo = tavolo
        // Covers of 0, or a value that does not parse, are shown as empty; confirmGuestPanel
        // treats empty as not chosen, which forces a pick.
        val coperti = tavolo.coperti?.toIntOrNull() ?: 0
        mNumCoperti?.text = if (coperti > 0) coperti.toString() else ""
        // Every field is overwritten from the tapped table, so nothing from a previously opened
        // table carries over.
        mDeliveryTime?.text = tavolo.getTimeDelivery()
        mNote?.setText(tavolo.getNote())
        mRootView?.findViewById<TextView>(R.id.frag_home_guest_panel_title)?.text =
            getString(R.string.label_tavolo) + " " + tableLabel(SessionManager.instance(activity).currentSala, tavolo)
        mGuestPanel?.visibility = View.VISIBLE
    }

    private fun confirmGuestPanel() {
        val tavolo = mSelectedTavolo ?: return
        // The covers come from the text view, which only the ten buttons or openGuestPanel fill.
        val coperti = mNumCoperti?.text?.toString()?.trim().orEmpty()
        if (coperti.isEmpty()) {
            AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_select_guest_number))
            return
        }
        tavolo.coperti = coperti
        // A blank delivery time leaves the table's existing time; the note is always written, and
        // may be empty.
        mDeliveryTime?.text?.toString()?.let { if (it.isNotEmpty()) tavolo.setTimeDelivery(it) }
        tavolo.setNote(mNote?.text?.toString() ?: "")
        // The edits live only in this Tavolo object; openTable sends its covers and note with the
        // lock request.
        mGuestPanel?.visibility = View.GONE
        openTable(this, tavolo, ComandaActivity::class.java)
    }

    /** Rows of tables, perRow to a row, each bound by [bindTable]. */
    class TablesAdapter(
        private val tavoli: List<Tavolo>,
        private val perRow: Int,
        private val sala: Sala?,
        private val onTap: (Tavolo) -> Unit,
    ) : RecyclerView.Adapter<TablesAdapter.Holder>() {

        /**
         * A plain holder: bindTable looks up each cell's views by id on every bind.
         */
        class Holder(view: View) : RecyclerView.ViewHolder(view)

        /**
         * Ceiling division: 7 tables at 3 per row give (7 + 2) / 3 = 3 rows, and 0 tables give 0
         * rows.
         */
        override fun getItemCount(): Int = (tavoli.size + perRow - 1) / perRow

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Each layout must contain the ids that cellIds returns for the same perRow.
            val layout = when (perRow) {
                4 -> R.layout.row_tables4
                5 -> R.layout.row_tables5
                else -> R.layout.row_tables
            }
            return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }

        /**
         * Cell i of a row shows tavoli[position * perRow + i]; past the end, getOrNull gives null
         * and bindTable hides the cell. With 7 tables at 3 per row, row 2 shows index 6 and hides
         * two cells.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val cells = cellIds(perRow)
            cells.forEachIndexed { i, ids ->
                val tavolo = tavoli.getOrNull(position * perRow + i)
                bindTable(holder.itemView, ids, tavolo, sala, onTap)
            }
        }
    }

    companion object {
        /**
         * 30 seconds between automatic table reloads.
         */
        const val REFRESH_MILLIS = 30_000L

        @JvmStatic
        fun newInstance(param1: String?, param2: String?): HomeFragment = HomeFragment()

        /** The ids of one table cell: box, number, covers, time, total, courses, list. */
        fun cellIds(perRow: Int): List<IntArray> = when (perRow) {
            // Seven ids per cell, in the order bindTable reads them: box, number, covers, time,
            // total, courses, list.
            4 -> listOf(
                intArrayOf(R.id.row_table_table41, R.id.row_table_num_table41, R.id.row_table_coperti_table41, R.id.row_table_time_table41, R.id.row_table_totale_table41, R.id.row_table_uscite_table41, R.id.row_table_lista41),
                intArrayOf(R.id.row_table_table42, R.id.row_table_num_table42, R.id.row_table_coperti_table42, R.id.row_table_time_table42, R.id.row_table_totale_table42, R.id.row_table_uscite_table42, R.id.row_table_lista42),
                intArrayOf(R.id.row_table_table43, R.id.row_table_num_table43, R.id.row_table_coperti_table43, R.id.row_table_time_table43, R.id.row_table_totale_table43, R.id.row_table_uscite_table43, R.id.row_table_lista43),
                intArrayOf(R.id.row_table_table44, R.id.row_table_num_table44, R.id.row_table_coperti_table44, R.id.row_table_time_table44, R.id.row_table_totale_table44, R.id.row_table_uscite_table44, R.id.row_table_lista44),
            )
            // The five-per-row cells have no list text; 0 in the last slot tells bindTable to skip
            // it.
            5 -> listOf(
                intArrayOf(R.id.row_table_table51, R.id.row_table_num_table51, R.id.row_table_coperti_table51, R.id.row_table_time_table51, R.id.row_table_totale_table51, R.id.row_table_uscite_table51, 0),
                intArrayOf(R.id.row_table_table52, R.id.row_table_num_table52, R.id.row_table_coperti_table52, R.id.row_table_time_table52, R.id.row_table_totale_table52, R.id.row_table_uscite_table52, 0),
                intArrayOf(R.id.row_table_table53, R.id.row_table_num_table53, R.id.row_table_coperti_table53, R.id.row_table_time_table53, R.id.row_table_totale_table53, R.id.row_table_uscite_table53, 0),
                intArrayOf(R.id.row_table_table54, R.id.row_table_num_table54, R.id.row_table_coperti_table54, R.id.row_table_time_table54, R.id.row_table_totale_table54, R.id.row_table_uscite_table54, 0),
                intArrayOf(R.id.row_table_table55, R.id.row_table_num_table55, R.id.row_table_coperti_table55, R.id.row_table_time_table55, R.id.row_table_totale_table55, R.id.row_table_uscite_table55, 0),
            )
            else -> listOf(
                intArrayOf(R.id.row_table_table1, R.id.row_table_num_table1, R.id.row_table_coperti_table1, R.id.row_table_time_table1, R.id.row_table_totale_table1, R.id.row_table_uscite_table1, R.id.row_table_lista1),
                intArrayOf(R.id.row_table_table2, R.id.row_table_num_table2, R.id.row_table_coperti_table2, R.id.row_table_time_table2, R.id.row_table_totale_table2, R.id.row_table_uscite_table2, R.id.row_table_lista2),
                intArrayOf(R.id.row_table_table3, R.id.row_table_num_table3, R.id.row_table_coperti_table3, R.id.row_table_time_table3, R.id.row_table_totale_table3, R.id.row_table_uscite_table3, R.id.row_table_lista3),
            )
        }

        /** The rooms of the config: names, table counts and first numbers 01..10, up to TotaleSale. */
        fun buildSale(c: Rec_SendConfigResponse): List<Sala> {
            // Ten parallel lists; room i reads index i - 1 of each.
            val nomi = listOf(c.nomeSala01, c.nomeSala02, c.nomeSala03, c.nomeSala04, c.nomeSala05, c.nomeSala06, c.nomeSala07, c.nomeSala08, c.nomeSala09, c.nomeSala10)
            val tavoli = listOf(c.totaleTavoli01, c.totaleTavoli02, c.totaleTavoli03, c.totaleTavoli04, c.totaleTavoli05, c.totaleTavoli06, c.totaleTavoli07, c.totaleTavoli08, c.totaleTavoli09, c.totaleTavoli10)
            val inizio = listOf(c.numInizio01, c.numInizio02, c.numInizio03, c.numInizio04, c.numInizio05, c.numInizio06, c.numInizio07, c.numInizio08, c.numInizio09, c.numInizio10)
            // TotaleSale is trimmed and parsed; if it is missing or not a number, the count of
            // non-blank names is used instead. For example, " 3 " gives rooms 1 to 3, while null
            // with only names 01 and 04 set gives 2 rooms, 01 and 02.
            val count = c.totaleSale?.trim()?.toIntOrNull() ?: nomi.count { !it.isNullOrBlank() }
            // The count is clamped to 0..10 so the indexes stay in range. Room ids are 1-based
            // positions; missing table counts become 0 and first numbers become 1. A throwing
            // getTipoSala gives false, and a throwing getSalaConCoperto gives true.
            return (1..count.coerceIn(0, 10)).map { i ->
                Sala(i, nomi[i - 1], tavoli[i - 1]?.trim()?.toIntOrNull() ?: 0, inizio[i - 1]?.trim()?.toIntOrNull() ?: 1,
                    runCatching { c.getTipoSala(i) }.getOrDefault(false), runCatching { c.getSalaConCoperto(i) }.getOrDefault(true))
            }
        }

        /**
         * Locks the table on the server (ImpegnaBloccaTavolo) and opens the order screen with the
         * extras it reads; in demo mode the table opens with no server. A refusal shows its error.
         */
        fun openTable(fragment: Fragment, tavolo: Tavolo, screen: Class<*>) {
            // With no host activity, nothing is sent and no screen opens.
            val act = fragment.activity ?: return
            val session = SessionManager.instance(act)
            // In test mode the server is skipped and the order screen receives no lock response.
            if (session.isTest) {
                startOrder(fragment, tavolo, null, screen)
                return
            }
            // If no service can be created, it returns before showing the overlay, so the tap has
            // no visible effect.
            val service = ServerApi.Factory.create(act) ?: return
            // The credentials and uID come from shared preferences; room, table, covers and note
            // come from the Tavolo edited in the panel.
            val request = Rec_MessageBase()
            request.comando = Constants.CMD_IMPEGNA_BLOCCA_TAVOLO
            request.login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, act)
            request.password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, act)
            request.language = session.getCurLang()
            request.uID = Util.getStringFromSharedPref(Constants.SHARED_UUID, act)
            request.sala = tavolo.idSala
            request.tavolo = tavolo.numTable
            request.idTable = tavolo.idTable
            request.coperti = tavolo.coperti
            request.note = tavolo.getNote()
            (act as? BaseActivity)?.showOverlay()
            service.impegnaBloccaTavolo(request).enqueue(object : Callback<Rec_ResponseImpegnaBlocca> {
                override fun onResponse(call: Call<Rec_ResponseImpegnaBlocca>, response: Response<Rec_ResponseImpegnaBlocca>) {
                    (fragment.activity as? BaseActivity)?.hideOverlay()
                    // The answer can arrive after the fragment has left its activity; getString
                    // and the snackbar need it attached.
                    if (!fragment.isAdded) return
                    val body = response.body()
                    // A null err means the lock was accepted. A missing body counts as refused,
                    // with empty error text; otherwise Util.checkResponse's message is appended to
                    // the error.
                    val err = if (body == null) "" else Util.checkResponse(body.risposta)
                    if (err != null) {
                        AnimationUtil.showErrorSnackBar(fragment.view, fragment.getString(R.string.err_impegna_tavolo) + " " + err)
                        return
                    }
                    // The whole lock response goes to the order screen, including its list of
                    // orders.
                    startOrder(fragment, tavolo, body, screen)
                }

                override fun onFailure(call: Call<Rec_ResponseImpegnaBlocca>, t: Throwable) {
                    (fragment.activity as? BaseActivity)?.hideOverlay()
                    // A network failure only shows a connection error; the table is not opened.
                    if (fragment.isAdded) AnimationUtil.showErrorSnackBar(fragment.view, fragment.getString(R.string.err_connection_error))
                }
            })
        }

        private fun startOrder(fragment: Fragment, tavolo: Tavolo, msgBase: Rec_ResponseImpegnaBlocca?, screen: Class<*>) {
            // The intent extras are the keys that the order screen reads.
            val intent = Intent(fragment.activity, screen)
            intent.putExtra(ComandaActivity.ARG_TAVOLO, tavolo)
            // livelloCam defaults to 10 when the session holds none.
            intent.putExtra(ComandaActivity.ARG_LIVELLO, SessionManager.instance(fragment.activity).livelloCam ?: 10)
            // The order list is null in test mode, while ARG_MSG_BASE is never null: an empty
            // response object stands in there.
            intent.putExtra(ComandaActivity.ARG_LIST_COMANDE, msgBase?.listComande)
            intent.putExtra(ComandaActivity.ARG_MSG_BASE, msgBase ?: Rec_ResponseImpegnaBlocca())
            fragment.startActivity(intent)
        }

        /**
         * Rooms with numInizioSala go through VelnoZaUtil.getNumTable; otherwise the raw numTable
         * is shown, or "" when it is null.
         */
        fun tableLabel(sala: Sala?, tavolo: Tavolo): String =
            if (sala?.numInizioSala != null) VelnoZaUtil.getNumTable(sala, tavolo) else tavolo.numTable ?: ""

        /** The background of a table in its state: locked, disabled, reserved, bill asked, paying, pre-bill, busy or free. */
        fun tableBackground(tavolo: Tavolo): Int = when {
            // The first matching rule wins: the lock comes before status, disabled or reserved
            // before alerts, and alerts before open. An open table whose alert is
            // ALERT_CHIESTO_CONTO gets bg_table_askedbill, not bg_table_busy.
            tavolo.flag == Constants.FLAG_BLOCCATO -> R.drawable.bg_table_locked
            tavolo.getStatus() == Constants.STATUS_TAVOLO_DISABILITATO -> R.drawable.bg_table_disabled
            tavolo.getStatus() == Constants.STATUS_TAVOLO_RISERVATO -> R.drawable.bg_table_reserved
            tavolo.getAlert() == Constants.ALERT_CHIESTO_CONTO -> R.drawable.bg_table_askedbill
            tavolo.getAlert() == Constants.ALERT_IN_PAGAMENTO -> R.drawable.bg_table_in_pagamento
            tavolo.getAlert() == Constants.ALERT_PRECONTO -> R.drawable.bg_table_preconto
            tavolo.getStatus() == Constants.STATUS_TAVOLO_APERTO -> R.drawable.bg_table_busy
            else -> R.drawable.bg_table_free
        }

        fun bindTable(row: View, ids: IntArray, tavolo: Tavolo?, sala: Sala?, onTap: (Tavolo) -> Unit) {
            val box = row.findViewById<View>(ids[0])
            // Empty cells become INVISIBLE rather than GONE, so they keep their space and the
            // row's other cells stay in their columns.
            if (tavolo == null) {
                box.visibility = View.INVISIBLE
                return
            }
            // Every field is rewritten on each bind, because holders are reused across rows.
            box.visibility = View.VISIBLE
            box.setBackgroundResource(tableBackground(tavolo))
            row.findViewById<TextView>(ids[1]).text = tableLabel(sala, tavolo)
            val coperti = tavolo.coperti?.toIntOrNull() ?: 0
            // Zero or unparsable covers are shown as empty.
            row.findViewById<TextView>(ids[2]).text = if (coperti > 0) coperti.toString() else ""
            row.findViewById<TextView>(ids[3]).text = tavolo.getTimeInizio()
            val totale = tavolo.getTotale() ?: 0.0
            // A positive total gets two decimals in the default locale, so 12.5 shows as "12.50 €"
            // or "12,50 €"; a total of 0 or null shows nothing.
            row.findViewById<TextView>(ids[4]).text = if (totale > 0) String.format("%.2f €", totale) else ""
            row.findViewById<TextView>(ids[5]).text = tavolo.uscita ?: ""
            // The list text is set only when the layout has that view, that is, when the slot is
            // not 0.
            if (ids[6] != 0) row.findViewById<TextView>(ids[6]).text = tavolo.exitAlert ?: ""
            // The listener captures this Tavolo; rebinding the holder replaces it.
            box.setOnClickListener { onTap(tavolo) }
        }
    }
}
