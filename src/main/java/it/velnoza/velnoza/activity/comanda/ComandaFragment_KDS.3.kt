package it.velnoza.velnoza.activity.comanda

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.MainActivity
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.RepArt
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log
import java.util.Collections
import java.util.Comparator

class ComandaFragment_KDS : Fragment() {

    private var mParam1: String? = null
    private var mParam2: String? = null

    val TAG: String = javaClass.simpleName

    private var mIdComanda: String? = null

    private var mAdapter: ComandaListAdapter? = null

    private var mTotale: TextView? = null
    private var lastItemsAdded: MutableList<ComandaItem> = ArrayList()

    fun doAddArticlesToComanda(articoliList: List<SelezionaArticoliFragment.ArticoliItem>?) {
        if (articoliList != null && articoliList.size > 0) {
            val items = mAdapter!!.itemList
            // The list is sorted by internal key so its last element holds the highest uscita seen
            // so far, which seeds currentUscita below.
            Collections.sort(items,
                ComandaItemComparator() as Comparator<in ComandaItem>?
            )

            // -1 means the list is empty, so the first article with an uscita always gets a
            // header.
            var currentUscita = -1
            if (items.size > 0) {
                currentUscita = items[items.size - 1]!!.comanda!!.uscita!!
            }

            for (item in articoliList) {
                val comanda = buildComandaFromArticle(mIdComanda, item)
                Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda Comanda: " + comanda.getDeskArticolo() + ">" + comanda.getUscita() + "<")
                // A header row is needed only when the uscita changes from one article to the
                // next. Articles with a null uscita never start a new group.
                if (comanda.getUscita() != null && comanda.getUscita()!! != currentUscita) {
                    currentUscita = comanda.getUscita()!!
                    val comandaUscita = buildUscita(comanda.getUscita(),
                        comanda.getInviato()!!,
                        comanda.isPrinted,
                        comanda.isOldPreparazione)
                    val comandaItem = ComandaItem()
                    comandaItem.comanda = comandaUscita
                    // The header is queued in lastItemsAdded, not in items, so it is added
                    // together with its articles in the loop further down.
                    if (!items.contains(comandaItem)) {
                        val sm = SessionManager.instance(activity as Context?)!!
                        sm.setCurrentUscita(currentUscita)
                        lastItemsAdded.add(comandaItem)
                        Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda Comanda: Uscita" + comandaUscita.deskArticolo + " {" + comandaUscita.uscita + "}")
                    }
                }
                comanda.addVariazioni(item.getVariazioni())
                val comandaItem = ComandaItem()
                comandaItem.reparto = item.articolo?.reparto
                comandaItem.comanda = comanda
                comandaItem.comanda!!.setNumPosto(String.format("%02d", item.numposto))

                // check per nuovo articolo MA i nuovi articoli possono a loro volta essere
                // articoli che erano già stati ordinati i precedenza e che rappresentano
                // una versione uguale all'artigolo che il cameriere sta ordinando ORA;
                val existentItem = checkIfNewItem2(this.lastItemsAdded, comandaItem)
                if (existentItem == null) {
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda Comanda new: " + comandaItem.toString() + " variazioni: " + item.getVariazioni().toString() + " {" + comandaItem.comanda!!.uscita + "}")
                    this.lastItemsAdded.add(comandaItem)
                } else {
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda Comanda exist: " + comandaItem.toString() + " variazioni: " + item.getVariazioni().toString() + " {" + comandaItem.comanda!!.uscita + "}")
                    // A null quantity counts as 0. For example, an existing row with 2.0 plus a
                    // new one with 1.0 gives 3.0, and the new row is dropped.
                    existentItem.comanda!!.qta = (if (existentItem.comanda!!.qta != null) existentItem.comanda!!.qta else 0.0)!! + (if (comandaItem.comanda!!.qta != null) comandaItem.comanda!!.qta else 0.0)!!
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda existentItem: " + existentItem.comanda!!.deskArticolo + " Uscita: " + existentItem.comanda!!.getUscita())
                }
            }

            // elenco delle comande appena preinserite;
            for (aLastItemsAdded in lastItemsAdded) {
                val newItem = aLastItemsAdded
                // An item that equals a printed row must still be added as its own row. Printed
                // rows are never merged into.
                val addItem = checkIfItemToAdd(items, newItem)
                // An item is added when no equal row exists, or when the only equal rows are
                // printed ones.
                if (!items.contains(newItem) || addItem) {
                    items.add(newItem)
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda ComandaItem aggiunto: " + newItem.comanda!!.deskArticolo + " Uscita: " + newItem.comanda!!.getUscita())
                } else {
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda ComandaItem non aggiunto: " + newItem.comanda!!.deskArticolo + " Uscita: " + newItem.comanda!!.getUscita())
                }
            }
            // Sorting again places the new rows and headers under their uscita before the adapter
            // redraws.
            Collections.sort(items,
                ComandaItemComparator() as Comparator<in ComandaItem>?
            )
            updateViewComanda(items)
        }
    }

    fun doAddComandeToComanda(lastItems: List<ComandaItem>?) {
        Log.v(TAG, "-- doAddArticlesToComanda: $lastItems")
        if (lastItems != null && lastItems.size > 0) {
            val items = mAdapter!!.itemList
            Collections.sort(items,
                ComandaItemComparator() as Comparator<in ComandaItem>?
            )

            var currentUscita = -1
            if (items.size > 0) {
                currentUscita = items[items.size - 1]!!.comanda!!.uscita!!
            }

            // Unlike doAddArticlesToComanda, headers and rows go straight into items, and merging
            // is checked against the whole adapter list.
            for (i in lastItems.indices) {
                val comandaItem = lastItems[i]
                // Items flagged isToRemove are skipped entirely, so they never add a header or
                // quantity.
                if (comandaItem.isToRemove) {
                    continue
                }
                val comanda = comandaItem.comanda
                Log.v(TAG, "-- Comanda: " + comanda!!.deskArticolo + ">" + comanda.uscita + "<")
                if (comanda.uscita != null && comanda.uscita != currentUscita) {
                    currentUscita = comanda.uscita!!
                    val comandaUscita = buildUscita(comanda.uscita,
                        comanda.inviato!!,
                        comanda.isPrinted,
                        comanda.isOldPreparazione)
                    val uscitaItem = ComandaItem()
                    uscitaItem.comanda = comandaUscita
                    if (!items.contains(uscitaItem)) {
                        val sm = SessionManager.instance(activity as Context?)!!
                        sm.setCurrentUscita(currentUscita)
                        items.add(uscitaItem)
                        Log.v(TAG, "-- Comanda: Uscita" + comandaUscita.deskArticolo + " {" + comandaUscita.uscita + "}")
                    }
                }

                // check per nuovo articolo: i nuovi articoli possono a loro volta essere
                // articoli che erano già stati ordinati i precedenza e che rappresentano
                // una versione uguale all'artigolo che il cameriere sta ordinando ORA;
                val existentItem = checkIfNewItem2(items, comandaItem)
                if (existentItem == null) {
                    items.add(comandaItem)
                } else {
                    // A null quantity counts as 0 on either side, so the sum never fails on a
                    // missing qta.
                    existentItem.comanda!!.qta =
                        (if (existentItem.comanda!!.qta != null) existentItem.comanda!!.qta else 0.0)!! + (if (comandaItem.comanda!!.qta != null) comandaItem.comanda!!.qta else 0.0)!!
                    Log.v(TAG, "-- existentItem: $existentItem")
                }
            }
            Collections.sort(items,
                ComandaItemComparator() as Comparator<in ComandaItem>?
            )
            updateViewComanda(items)
        }
    }

    private fun checkIfNewItem(items: List<ComandaItem>, comandaItem: ComandaItem): ComandaItem? {
        Log.v(TAG, "-- checkIfNewItem: $comandaItem")
        // Items carrying variations are always treated as new here and never merged.
        if (comandaItem.comanda!!.variazioni != null && comandaItem.comanda!!.variazioni!!.size > 0) {
            return null
        }
        return if (items.contains(comandaItem)) {

            // check on variations;
            for (item in items) {
                val comandaItemVariazioni = item.comanda!!.variazioniNorm
                val existsEquals = item == comandaItem
                // A match needs both uscita values to be non-null and equal.
                val uscitaComandaEquals = if (comandaItem.comanda!!.uscita != null && item.comanda!!.uscita != null
                    && comandaItem.comanda!!.uscita == item.comanda!!.uscita) true else false
                if (!existsEquals || !uscitaComandaEquals) {
                    continue
                }
                // A null or true isPrinted excludes the row. Only rows known to be unprinted can
                // absorb the quantity.
                if (item.comanda!!.isPrinted == null || item.comanda!!.isPrinted!!) {
                    continue
                }
                Log.v(TAG, "-- checkIfNewItem item: $item")
                if (item.comanda!!.variazioni == null || item.comanda!!.variazioni!!.size == 0) {
                    // found same object without variations;
                    return item
                }
                val itemVariazioni = comandaItem.comanda!!.variazioniNorm
                Log.v(TAG, "-- variazioniNormInput: $itemVariazioni variazioniNorm: $comandaItemVariazioni")
                // Variations match after trimming whitespace and ignoring case.
                if (comandaItemVariazioni != null && itemVariazioni != null) {
                    if (comandaItemVariazioni.trim { it <= ' ' }
                            .equals(itemVariazioni.trim { it <= ' ' }, ignoreCase = true)) {
                        // found same object same variations;
                        return item
                    }
                }
            }
            null
        } else {
            null
        }
    }

    // check per nuovo articolo: i nuovi articoli possono a loro volta essere
    // articoli che erano già stati ordinati i precedenza e che rappresentano
    // una versione uguale all'artigolo che il cameriere sta ordinando ORA;
    private fun checkIfNewItem2(items: List<ComandaItem>, comandaItem: ComandaItem): ComandaItem? {
        for (item in items) {
            // Equality comes from ComandaItem.equals, which compares the Comanda objects. A null
            // isPrinted never matches. The first equal unprinted row wins.
            if (item == comandaItem && item.comanda?.isPrinted != null && item.comanda?.isPrinted == false) {
                // found same object not printed;
                Log.v(TAG, "-- checkIfNewItem item: $item")
                Log.v(TAG, "-- <checkIfNewItem2> Old item found")
                return item
            }
        }
        return null
    }

    /**
     * Returns true only if an equal printed row exists and no equal unprinted row is found. An
     * unprinted match stops the scan and forces false, whatever came before.
     */
    private fun checkIfItemToAdd(items: List<ComandaItem>, comandaItem: ComandaItem): Boolean {
        var addItem = false
        for (item in items) {
            // This reset also overrides a true set by an earlier printed match.
            if (item == comandaItem && item.comanda?.isPrinted != null && item.comanda?.isPrinted == false) {
                // found same object not printed;
                addItem = false
                break
            }
            if (item == comandaItem && item.comanda?.isPrinted != null && item.comanda?.isPrinted == true) {
                // found same object printed;
                addItem = true
            }
        }
        return addItem
    }

    /**
     * The total is recomputed before the notify, so the total label and the rows are redrawn
     * together.
     */
    fun updateViewComanda(items: List<ComandaItem>) {
        updatePrice(items)
        mAdapter!!.notifyDataSetChanged()
    }

    private fun updatePrice(items: List<ComandaItem>) {
        var tot = 0.0
        for (item in items) {
            // qta times prezzo is added only when both are set. Variation prices are added once
            // per row and are not multiplied by qta. For example, qta 2 at 3.50 with one 0.50
            // variation gives 7.50.
            tot = tot + (if (item.comanda!!.qta != null && item.comanda!!.prezzo != null
            ) item.comanda!!.qta!! * item.comanda!!.prezzo!! else 0.0) + getPrezziVariazioni(
                item
            )
        }
        // The total is shown with two decimals, in the default locale's format.
        mTotale!!.text = "" + String.format("%.2f", tot)
    }

    private fun getPrezziVariazioni(comandaItem: ComandaItem): Double {
        val varItems = comandaItem.comanda!!.variazioni
        var prezzo = 0.0
        // variazioni must be non-null for every item passed to updatePrice, or this line throws.
        for (varItem in varItems!!) {
            if (varItem!!.prezzo != null) {
                prezzo = prezzo + varItem.prezzo!!
            }
        }
        return prezzo
    }

    inner class ComandaListAdapter(val itemList:MutableList<ComandaItem>):RecyclerView.Adapter<ComandaListAdapter.ViewHolder>() {

        inner class ViewHolder(view:View) : RecyclerView.ViewHolder(view) {
            val llVariazione: LinearLayout
            val bPiuQta: Button
            val bMenoQta: Button
            val editQta: EditText
            val textDeskArticolo: TextView
            val textPrezzo: TextView
            val textNumPosto: TextView

            init {
                bPiuQta = itemView.findViewById<Button>(R.id.buttonUpPiu)
                bMenoQta = itemView.findViewById<Button>(R.id.buttonUpMeno)
                editQta = itemView.findViewById<EditText>(R.id.editUpQta)
                textDeskArticolo = itemView.findViewById<TextView>(R.id.textDeskArticolo)
                textPrezzo = itemView.findViewById<TextView>(R.id.textPrezzo)
                textNumPosto = itemView.findViewById<TextView>(R.id.textNumPosto)
                llVariazione = itemView.findViewById<LinearLayout>(R.id.include_list)
            }

        }

        inner class ListViewHolder(view: View) {
            val textVariazioni: TextView
            val buttonComandaView: Button
            init {
                textVariazioni = view.findViewById<TextView>(R.id.textVariazioni)
                buttonComandaView = view.findViewById<Button>(R.id.buttonComandaView)
            }
        }


        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            // The parent's context must be an Activity, or this cast fails.
            val inflater = parent.context as Activity
            val holder = ViewHolder(inflater.layoutInflater.inflate(R.layout.comanda_table_item, parent, false))
            return holder
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            val comandaItem = itemList[position]
            val context = holder.itemView.context

            var deskArticolo = comandaItem.comanda!!.deskArticolo
            val isPreconto = comandaItem.isPreconto ?: false
            val isCoperto = comandaItem.isCoperto ?: false
            val isPrinted = comandaItem.comanda!!.getIsPrinted()
            val isOldPreparazione = comandaItem.comanda!!.getIsOldPreparazione()
            // Suffixes: " ~~~~" marks old preparazione; " PC", " CO" or " PC;CO" mark preconto and
            // coperto; " *" marks an unprinted row.
            deskArticolo = "" + deskArticolo + (if (isOldPreparazione) " ~~~~" else "") + (if (isPreconto && isCoperto) " PC;CO" else if (isPreconto) " PC" else if (isCoperto) " CO" else "") + if (!isPrinted) " *" else ""
            if (comandaItem.comanda!!.getIsOldPreparazione()) {
                holder.textDeskArticolo.setTextColor(MainActivity.buildProdottoOnCommandStrike(holder.textDeskArticolo.context))
            }
            holder.textDeskArticolo.text = deskArticolo as CharSequence?
            val prezzo = comandaItem.comanda!!.prezzo
            holder.textPrezzo.text = "" + String.format("%.2f", prezzo)
            // The bound position is stored in the tag so the click listeners can find the current
            // item in itemList when they run.
            holder.textDeskArticolo.tag = position
            holder.textNumPosto.text = comandaItem.comanda!!.getNumPosto()
            val llVariazioneParent = holder.llVariazione.parent as LinearLayout
            // Rows with old preparazione get no quantity controls, so their quantity cannot be
            // edited here.
            if (!isOldPreparazione) {
                holder.bPiuQta.setOnClickListener { view ->
                    if (view.isFocused) {
                        val comandaItem2 =
                            itemList[holder.textDeskArticolo.tag as Int]
                        // Raising the quantity requires qta to be non-null. Lowering it treats
                        // null as 0.
                        comandaItem2.comanda!!.setQta(comandaItem2.comanda!!.qta!! + 1)
                        holder.editQta.setText("" + comandaItem2.comanda!!.qta)
                        view.clearFocus()
                    }
                }
                holder.bMenoQta.setOnClickListener { view ->
                    if (view.isFocused) {
                        val comandaItem2 =
                            itemList[holder.textDeskArticolo.tag as Int]
                        val qta =
                            if (comandaItem2.comanda!!.qta != null) comandaItem2.comanda!!.qta else 0.0
                        // The quantity never drops below 1 through this button. At 1 or less the
                        // press does nothing.
                        if (qta!! > 1) {
                            comandaItem2.comanda!!.setQta(qta - 1)
                            holder.editQta.setText("" + comandaItem2.comanda!!.qta)
                            view.clearFocus()
                        }
                    }
                }
                holder.editQta.setText("" + comandaItem.comanda!!.qta)
                // The typed quantity is applied when the field loses focus. Empty text is ignored.
                // Any other text must parse as a Double. The total is then recomputed over the
                // whole list.
                holder.editQta.setOnFocusChangeListener { view, b ->
                    if (!b) {
                        val inputQta = holder.editQta.text.toString()
                        if (!inputQta.isEmpty()) {
                            comandaItem.comanda!!.qta = inputQta.toDouble()
                            updatePrice(itemList)
                        }
                    }
                }
            }

            // inserisco variazioni;
            val listVariazioni = comandaItem.comanda!!.variazioni
            if (listVariazioni != null) {
                for (variazione in listVariazioni) {
                    // Printed rows use the read-only variation layout. Unprinted ones use the
                    // editable layout with a remove button.
                    val tableItem =
                        if (isPrinted) LayoutInflater.from(context).inflate(
                            R.layout.comanda_table_item_list_variazioni,
                            null
                        ) else LayoutInflater.from(context).inflate(
                            R.layout.comanda_edit_table_item_list_variazioni,
                            null
                        )
                    val listViewHolder = ListViewHolder(tableItem)
                    listViewHolder.textVariazioni.text = "" + variazione.getVariazioneLabel()
                    // The price is appended only when it is non-null and non-zero.
                    if (variazione.prezzo != null && variazione.prezzo != 0.0) {
                        listViewHolder.textVariazioni.text =
                            listViewHolder.textVariazioni.text as String? + " " + variazione.prezzo + " €"
                    }

                    // i cloni vanno evidenziati;
                    if (variazione.isClone) {
                        listViewHolder.textVariazioni.setTextColor(MainActivity.buildColorClonedItem(
                            listViewHolder.textVariazioni.context))
                    }
                    if (!isPrinted) {
                        listViewHolder.buttonComandaView.text = "x"
                        // The row's position is reused so the remove button deletes the parent
                        // ComandaItem, not the single variation.
                        listViewHolder.buttonComandaView.tag = position
                        listViewHolder.buttonComandaView.setOnClickListener { view ->
                            if (view.isFocused) {
                                val comandaItem2 =
                                    itemList[listViewHolder.buttonComandaView.tag as Int]
                                itemList.remove(comandaItem2)
                            }
                        }
                    } else {
                        // On printed rows the button only displays the quantity and has no action.
                        listViewHolder.buttonComandaView.text = "(" + comandaItem.comanda!!.qta + ")"
                        listViewHolder.buttonComandaView.setOnClickListener(null)
                    }
                    // Variation rows are appended to llVariazione on every bind.
                    holder.llVariazione.addView(tableItem)
                }
            }
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

    }

    inner class ComandaItem : Cloneable {
        var comanda: Comanda? = null
        var articoloItem: Articoli? = null
        var isToRemove = false
        var isPreconto = false
        var isCoperto = false
        var reparto: RepArt? = null

        override fun toString(): String {
            return "ComandaItem{" +
                    "comanda=" + comanda +
                    '}'
        }

        /**
         * Two items are equal only when both hold a non-null Comanda and those Comanda objects are
         * equal. This equality drives contains and all the merge checks.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (other is ComandaItem) {
                return if (other.comanda == null || comanda == null) {
                    false
                } else other.comanda!!.equals(comanda)
            }
            return false
        }
    }

    inner class ComandaItemComparator : Comparator<ComandaItem> {
        override fun compare(o1: ComandaItem, o2: ComandaItem): Int {
            // The order follows Comanda.buildInternalKey. Every item must have a non-null comanda
            // for sorting to succeed.
            return o1.comanda!!.buildInternalKey().compareTo(o2.comanda!!.buildInternalKey())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mParam1 = requireArguments().getString("param1")
            mParam2 = requireArguments().getString("param2")
        }
        val displayMetrics = DisplayMetrics()
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        android.util.Log.d("ScreenSize", "Width: $width, Height: $height")
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ComandaFragment_KDS.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment_KDS {
            val fragment = ComandaFragment_KDS()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
