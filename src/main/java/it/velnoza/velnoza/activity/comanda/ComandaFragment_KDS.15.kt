package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.ListComande
import it.velnoza.velnoza.bean.ListComande_
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.LabelUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StringUtil
import it.velnoza.velnoza.util.Util

class ComandaFragment_KDS : Fragment() {
    private var mComande: List<Comanda>? = null

    private var mListener: OnCompleteFragmentInteractionListener? = null
    private lateinit var mAdapter: ComandaListAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    private lateinit var mOverlayView: View

    private var mGetAllItems: Boolean = false
    private var mPrinter: String? = null
    private var mPosto: String? = null
    private var mConto: String? = null
    private var mListaConti: List<String>? = null

    private var nCompleteInteraction: Int = Constants.COMANDA_START_UPDATE_PAGE

    private lateinit var listComande: ListComande

    private var mtableName: String? = null

    private lateinit var mRootView: View

    val TAG = ""

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    inner class ComandaListAdapter : RecyclerView.Adapter<ViewHolder> {
        private val itemList: List<ComandaItem>?

        internal constructor(selectedItems: List<ComandaItem>) {
            this.itemList = selectedItems
        }

        override fun onBindViewHolder(customViewHolder: ViewHolder, position: Int) {
            val item = itemList!![position]

            // Runs on every bind with the item's own state, so binding one row overwrites the
            // prepared flag of every other row in the same exit with this item's value.
            setTuttiItemUscitaPronti(item.comanda!!.posidOrdine!!, item.comanda!!.uscita!!, item!!.comanda!!.preparato)

            // A row whose code starts with "===" and has a variant id other than 0 is drawn as an
            // exit header. Its label is built from its position in the list, not from its exit
            // number.
            if (item.comanda!!.codArticolo!!.startsWith("===") && item.comanda!!.idVariante != 0) {
                customViewHolder.rowPanel.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
                customViewHolder.qtaPanel.setBackgroundResource(R.drawable.button_compact_green)
                customViewHolder.qta.text = "USCITA "+(position+1).toString()
                customViewHolder.qta.setTextColor(ContextCompat.getColor(context!!, R.color.md_white_1000))
                customViewHolder.descPanel.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))

            } else {
                customViewHolder.rowPanel.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
                customViewHolder.qtaPanel.setBackgroundResource(R.drawable.button_compact_blue)
                customViewHolder.qta.setTextColor(ContextCompat.getColor(context!!, R.color.input_hint_text_color))
                customViewHolder.qta.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
                customViewHolder.descPanel.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))

                customViewHolder.qta.text = item.comanda!!.qta.toString()
            }

            if (item.comanda!!.listino?.isNotEmpty()!!)
                customViewHolder.desc.text = StringUtil.capitalize(item.comanda!!.deskArticolo) + " " + item.comanda!!.listino!!
            else customViewHolder.desc.text = StringUtil.capitalize(item.comanda!!.deskArticolo)

            if (item.differences?.isNotEmpty()!!) {
                customViewHolder.variazioni.visibility = View.VISIBLE
                customViewHolder.variazioni.text = item.differences
            } else customViewHolder.variazioni.visibility = View.GONE


            // Notes are added below the variations with a blank line between them. If there are no
            // variations, the notes alone are shown.
            if(item.comanda!!.note?.isNotEmpty()!!) {
                customViewHolder.variazioni.visibility = View.VISIBLE

                if (customViewHolder.variazioni.text.isNotEmpty())
                    customViewHolder.variazioni.text = customViewHolder.variazioni.text.toString() + "\n\n" + item.comanda!!.note
                else customViewHolder.variazioni.text = item.comanda!!.note
            }

            // A price that is zero, negative or missing is shown as nothing, and a non-positive
            // price is stored back as 0.0.
            if (item.comanda!!.prezzoTotale!! > 0.0)
                customViewHolder.prezzo.text = Util.formatMoneyForDisplay(item.comanda!!.prezzoTotale!!)
            else item.comanda!!.prezzoTotale = 0.0

            // Seat label: an empty value is shown as seat 1 and 0 or less gives no label. A value
            // that is not a number throws from toInt.
            if (!item.comanda!!.livelliPrezzo!!.isEmpty())
                if (item.comanda!!.livelliPrezzo!!.toInt() > 0)
                    customViewHolder.numposto.text = LabelUtil.getLabelNumPosto(item.comanda!!.livelliPrezzo!!.toInt())
                else
                    customViewHolder.numposto.text = ""
            else
                customViewHolder.numposto.text = LabelUtil.getLabelNumPosto(1)

            // Click on item
            customViewHolder.itemView.setOnClickListener{
                if (mListener != null)
                    mListener!!.onCompleteFragmentInteraction(Constants.COMANDA_ON_ITEM_CLICK_FROM_BCK)
            }

            // LongClick on item
            setUscitaLongClick(customViewHolder, item)

            // The checkbox is cleared before its listener is replaced, because a recycled holder
            // would otherwise fire the previous row's listener. Items already prepared earlier
            // show as checked and cannot be changed.
            customViewHolder.chkPreparato?.isChecked = false
            if (!item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA)) {
                if (!item.comanda!!.isOldPreparazione!!) {
                    customViewHolder.chkPreparato?.isChecked = item.comanda!!.preparato
                    // Ticking an item marks the whole exit with the same state, so one checkbox
                    // drives every item in that exit.
                    customViewHolder.chkPreparato?.setOnCheckedChangeListener { _, isChecked ->
                        item.comanda!!.preparato = isChecked

                        setTuttiItemUscitaPronti(item.comanda!!.posidOrdine!!, item.comanda!!.uscita!!, isChecked)
                    }
                } else customViewHolder.chkPreparato?.isChecked = true
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.itemview_comanda_row_kds, viewGroup, false)

            return ViewHolder(view)
        }

        /**
         * Copies a prepared state to every item in the given exit whose preparation is not already
         * stored. Both branches do the same thing, so header rows and article rows are treated
         * alike. The position argument is not used.
         */
        private fun setTuttiItemUscitaPronti(iPosID: Int, iUscita: Int, isChecked: Boolean) {
            if (itemList != null && itemList.size > 0) {
                for (item in itemList) {
                    if (item!!.comanda!!.uscita != null) {
                        if (iUscita == item!!.comanda!!.uscita!!) {
                            if (item!!.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA.trim())) {
                                if (item.comanda?.isOldPreparazione == false)
                                    item.comanda?.preparato = isChecked
                            } else {
                                if (item.comanda?.isOldPreparazione == false)
                                    item.comanda?.preparato = isChecked
                            }
                        }
                    }
                }
            }
        }

        // Returns true once the list holds 8 exits
        private fun checkMaxNumberUscite() : Boolean {
            var bopk = false

            if (itemList != null && itemList.size > 0) {
                var iuscita= 0
                var niUsciteCount = 0
                for (item in itemList) {
                    // When iuscita is 0 the first item always starts a new exit. An item whose
                    // exit number is 0 would also be counted again every time.
                    if (iuscita==0 || item!!.comanda!!.uscita != iuscita) {
                        iuscita = item!!.comanda!!.uscita!!

                        niUsciteCount++
                        Log.i(TAG, "-- <ComandaFragment_KDS> checkMaxNumberUscite uscita: "+niUsciteCount)

                        if (niUsciteCount >= 8) {
                            bopk = true // Non si aggiunge oltre 8
                            break
                        }
                    }
                    else continue
                }
            }

            return bopk
        }
        private fun setUscitaLongClick(customViewHolder: ViewHolder, item: ComandaItem) {
            customViewHolder.itemView.setOnLongClickListener {
                // The long press only offers to add an exit while fewer than 8 are present;
                // otherwise an error snackbar is shown. The listener returns true so the press is
                // not also handled as a click.
                if (!checkMaxNumberUscite()) {
                    MaterialDialog.Builder(context!!)
                            .title(R.string.title_aggiungi_uscita)
                            .content(R.string.msg_vuoi_aggiungere)
                            .positiveText("OK")
                            .negativeText("NO")
                            .onPositive { dialog: MaterialDialog, which: DialogAction ->
                                showOverlay()
                                // The long-pressed item's exit and every later exit move up by
                                // one, making room for a new empty exit at the long-pressed
                                // position. The adapter's own list is read-only, so a cloned,
                                // renumbered list is built and handed to a new adapter instead of
                                // being edited in place.
                                val newItemList = reorderComanda(itemList, item) // Clona lista la sostituisce
                                lastItemsAdded = reorderComanda(lastItemsAdded, item)
                                // The new adapter is built after a 300 ms delay, while the overlay
                                // is showing.
                                mHandler.postDelayed({
                                    rebuildAdapter(newItemList)
                                    hideOverlay()
                                }, 300)
                            }
                            .build()
                            .show()
                }
                else {
                    val message = getString(R.string.err_max_num_uscite)
                    AnimationUtil.showErrorSnackBar(mRootView, message)
                }

                true
            }
        }

        private fun printAllItems(itemList: MutableList<ComandaItem>) {
            for (recunt in itemList.iterator()) {
                Log.i(TAG, "-- <ComandaFragment_KDS> item in list: " +
                        recunt.comanda!!.codArticolo+" "+recunt.comanda!!.deskArticolo+" "+recunt.comanda!!.uscita)
            }
        }

        /**
         * Builds a ListComande from the items by cloning each Comanda twice, first into a Comanda
         * and then into a ListComande_, and copying reparto across. A null list throws.
         */
        private fun creaItemComanda(itemList: List<ComandaItem>?) : ListComande {

            val itemComanda = ListComande()
            val listComande = ArrayList<ListComande_>()

            for (i in itemList!!) {
                val ic = Comanda()
                i.comanda!!.cloneComanda(ic)

                val id1 = ListComande_()
                ic.cloneComanda(id1)
                id1.reparto = i.reparto

                listComande.add(id1)
            }

            itemComanda.listComande = listComande

            return itemComanda
        }
        /**
         * Returns a new list of cloned items. Items in exits before the long-pressed one keep
         * their number; items in that exit or a later one get exit + 1. Example: long press on an
         * item in exit 2 of items in exits 1, 2, 3 gives 1, 3, 4, leaving exit 2 empty.
         */
        private fun reorderComanda(itemList: List<ComandaItem>?, curitem: ComandaItem) : List<ComandaItem> {
            val newitemList = mutableListOf<ComandaItem>()
            val cuscita = curitem.comanda!!.uscita!!

            for (item in itemList!!) { // Clone perche' itemList e' read-only vera la shadow copy
                val comanda = Comanda().also {
                    item.comanda!!.cloneComanda(it)
                }

                val item = ComandaItem().also {
                    it.comanda = comanda
                    it.reparto = item.reparto
                }

                // An item with a null exit throws here, before the null check in the next branch
                // is reached.
                if (item.comanda!!.uscita!! < cuscita) {
                    Log.i(TAG, "-- <ComandaFragment_KDS> uscita precedente: " +
                            item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita
                    )

                    newitemList.add(item)
                } else if (item.comanda!!.uscita != null && cuscita == item.comanda!!.uscita &&
                        item.comanda!!.codArticolo!!.startsWith("===")) {
                    // This branch and the next one do the same thing. Exit header rows get their
                    // code reset and their description rebuilt, so the label shows the new number,
                    // for example the header of exit 3 becomes exit 4.
                    item.comanda!!.uscita = (item.comanda!!.uscita)!!.plus(1)
                    if (item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA)) {
                        val nomeUscita = getString(R.string.label_uscita)
                        item.comanda!!.codArticolo = Constants.XXX_CODICE_USCITA
                        item.comanda!!.deskArticolo = Constants.XXX_USCITA + nomeUscita + " " + item.comanda!!.uscita
                    }
                    Log.i(TAG, "-- <ComandaFragment_KDS> uscita corrente: " +
                            item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita
                    )

                    newitemList.add(item)
                } else if (item.comanda!!.uscita!! >= cuscita) {
                    item.comanda!!.uscita = (item.comanda!!.uscita)!!.plus(1)
                    if (item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA)) {
                        val nomeUscita = getString(R.string.label_uscita)
                        item.comanda!!.codArticolo = Constants.XXX_CODICE_USCITA
                        item.comanda!!.deskArticolo = Constants.XXX_USCITA + nomeUscita + " " + item.comanda!!.uscita
                    }
                    Log.i(TAG, "-- <ComandaFragment_KDS> uscita successiva: " +
                            item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita
                    )

                    newitemList.add(item)
                }
            }
            printAllItems(newitemList)

            return newitemList
        }

        override fun getItemCount(): Int {
            return itemList!!.size
        }
    }
    inner class ViewHolder : RecyclerView.ViewHolder {
        lateinit var rowPanel: LinearLayout
        lateinit var qtaPanel: RelativeLayout
        lateinit var qta: TextView
        lateinit var descPanel: LinearLayout
        lateinit var desc: TextView
        lateinit var variazioni: TextView
        lateinit var prezzoPanel: RelativeLayout
        lateinit var numpostoPanel: RelativeLayout
        lateinit var prezzo: TextView
        lateinit var numposto: TextView
        /**
         * Stays null when the row layout has no checkbox or when the lookup fails, so every use
         * goes through a safe call.
         */
        var chkPreparato: CheckBox? = null

        constructor(view: View) : super(view) {
            rowPanel = view.findViewById(R.id.row_comanda_panel)
            qtaPanel = view.findViewById(R.id.row_comanda_qta_panel)
            qta = view.findViewById(R.id.row_comanda_qta)
            descPanel = view.findViewById(R.id.row_comanda_desc_panel)
            desc = view.findViewById(R.id.row_comanda_desc)
            variazioni = view.findViewById(R.id.row_comanda_variazioni)
            prezzoPanel = view.findViewById(R.id.row_comanda_prezzo_panel)
            numpostoPanel = view.findViewById(R.id.row_comanda_numposto_panel)
            prezzo = view.findViewById(R.id.row_comanda_prezzo)
            numposto = view.findViewById(R.id.row_comanda_numposto)

            try {
                Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)

                chkPreparato = view.findViewById<CheckBox>(R.id.row_comanda_chkdone)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment_KDS {
            val fragment = ComandaFragment_KDS()

            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)

            fragment.setArguments(args)

            return fragment
        }
    }
}
