package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log
import java.util.Collections
import java.util.Comparator

class ComandaFragment : Fragment() {
    private var mParam1: String? = null
    private var mParam2: String? = null

    private var mAdapter: it.velnoza.velnoza.activity.comanda.ComandaFragment.ComandaListAdapter? = null
    internal val TAG = ComandaFragment::class.java.simpleName
    private var mIdComanda: String? = null

    private var lastItemsAdded: MutableList<ComandaItem> = mutableListOf()
    fun doAddArticlesToComanda(articoliList: List<SelezionaArticoliFragment.ArticoliItem>?) {
        if (articoliList?.isNotEmpty() == true) {
            val itemList = mAdapter!!.itemList
            // The adapter list is sorted first so its last element carries the highest uscita;
            // that value seeds lastUscita and stops a header being rebuilt for the uscita already
            // on screen.
            Collections.sort(itemList, ComandaItemComparator())
            var lastUscita: Int? = -1
            if (itemList != null && itemList.isNotEmpty()) {
                val comanda = itemList.get(itemList.size - 1).comanda
                lastUscita = comanda!!.uscita
            }
            for (articoliItem in articoliList) {
                val comanda = buildComandaFromArticle(mIdComanda, articoliItem)
                Log.v(
                    TAG,
                    "-- <ComandaFragment> doAddArticlesToComanda Comanda: " + comanda.deskArticolo + ">" + comanda.uscita + "<"
                )
                // A new uscita header is built only when the uscita changes between consecutive
                // articles, so articles sharing an uscita get a single header.
                if (comanda.uscita != null && comanda.uscita != lastUscita) {
                    lastUscita = comanda.uscita
                    val uscita = buildUscita(
                        lastUscita,
                        comanda.inviato,
                        comanda.isPrinted
                    )
                    val uscitaItem = ComandaItem().also { it.comanda = uscita }
                    // Header equality goes through ComandaItem.equals; if an equal header already
                    // sits in the adapter list, it is neither queued nor made the session's
                    // current uscita.
                    if (!itemList!!.contains(uscitaItem)) {
                        val sessionManager = SessionManager.instance(activity)!!
                        sessionManager.currentUscita = lastUscita
                        // Headers and articles are staged in lastItemsAdded first and merged into
                        // the adapter list after the loop, so the same article selected twice
                        // merges before being compared with the list.
                        lastItemsAdded.add(uscitaItem)
                        Log.v(
                            TAG,
                            "-- <ComandaFragment> doAddArticlesToComanda Comanda: Uscita" + uscita.deskArticolo + " {" + uscita.uscita + "}"
                        )
                    }
                }
                comanda.addVariazioni(articoliItem.variazioni)
                val comandaItem = ComandaItem()
                comandaItem.reparto = articoliItem.articolo?.reparto
                comandaItem.comanda = comanda
                // numposto is zero-padded to two digits, e.g. 3 becomes "03".
                comandaItem.comanda!!.numPosto = "%02d".format(articoliItem.numposto)

                //non aggiungo comande uguali a livello di item
                val existentItem = checkIfNewItem2(lastItemsAdded, comandaItem)
                if(existentItem == null) {
                    Log.v(
                        TAG,
                        "-- <ComandaFragment> doAddArticlesToComanda Comanda new: " + (comandaItem) + " variazioni: " + (articoliItem.variazioni.toString()) + " {" + (comandaItem.comanda!!.uscita) + "}"
                    )
                    lastItemsAdded.add(comandaItem)
                } else {
                    Log.v(
                        TAG,
                        "-- <ComandaFragment> doAddArticlesToComanda Comanda exist: " + (comandaItem) + " variazioni: " + (articoliItem.variazioni.toString()) + " {" + (comandaItem.comanda!!.uscita) + "}"
                    )
                        // A null quantity counts as 0.0 on either side, e.g. existing 2.0 plus
                        // incoming null gives 2.0.
                        val qta = (if (existentItem.comanda!!.qta != null) existentItem.comanda!!.qta!! else 0.0) + (if (comandaItem.comanda!!.qta != null) comandaItem.comanda!!.qta!! else 0.0)
                        existentItem.comanda!!.qta = qta
                        Log.v(
                            TAG,
                            "-- <ComandaFragment> doAddArticlesToComanda existentItem: " + (existentItem.comanda!!.deskArticolo) + " Uscita: " + (existentItem.comanda!!.uscita)
                        )
                }
            }

            // lastItemsAdded is a field and is never cleared here, so items staged by earlier
            // calls are checked again on every call.
            for (lastItem in lastItemsAdded) {

                val existentItem = checkIfItemToAdd(itemList, lastItem)
                // An item already in the list is skipped only when checkIfItemToAdd is false,
                // meaning an equal unprinted row exists or no equal row is printed; an equal
                // printed row with no unprinted one lets it be added again.
                if (itemList!!.contains(lastItem) && !existentItem) {
                    Log.v(
                        TAG,
                        "-- <ComandaFragment> doAddArticlesToComanda ComandaItem non aggiunto: " + (lastItem.comanda!!.deskArticolo) + " Uscita: " + (lastItem.comanda!!.uscita)
                    )
                } else {
                    itemList.add(lastItem)
                    Log.v(
                        TAG,
                        "-- <ComandaFragment> doAddArticlesToComanda ComandaItem aggiunto: " + (lastItem.comanda!!.deskArticolo) + " Uscita: " + (lastItem.comanda!!.uscita)
                    )
                }
            }

            // Sorting again puts the newly added headers and articles in order by internal key
            // before the view refreshes.
            Collections.sort(itemList, ComandaItemComparator())
            updateViewComanda(itemList)
        }
    }

    fun doAddComandeToComanda(lastItems: List<ComandaItem>?) {
        Log.v(TAG, "-- doAddArticlesToComanda: " + lastItems)
        if (lastItems?.isNotEmpty() == true) {
            val itemList = mAdapter!!.itemList
            Collections.sort(itemList, ComandaItemComparator())
            var lastUscita: Int? = -1
            if (itemList != null && itemList.isNotEmpty()) {
                val comanda = itemList[itemList.size - 1].comanda
                // Unlike doAddArticlesToComanda, a null uscita on the last item throws here.
                lastUscita = comanda!!.uscita!!
            }
            for (lastItem in lastItems) {
                // Items flagged isToRemove are dropped without affecting uscita tracking.
                if (!lastItem.isToRemove) {
                    val comanda = lastItem.comanda
                    Log.v(TAG, "-- Comanda: " + comanda!!.deskArticolo + ">" + comanda.uscita + "<")
                    if (comanda.uscita != null && comanda.uscita!! != lastUscita) {
                        lastUscita = comanda.uscita
                        val uscita = buildUscita(
                            lastUscita,
                            comanda.inviato,
                            comanda.isPrinted
                        )
                        val uscitaItem = ComandaItem().also { it.comanda = uscita }
                        if (!itemList!!.contains(uscitaItem)) {
                            val sessionManager = SessionManager.instance(activity)!!
                            sessionManager.currentUscita = lastUscita
                            // Here headers go straight into the adapter list, with no staging
                            // list.
                            itemList.add(uscitaItem)
                            Log.v(
                                TAG,
                                "-- Comanda: Uscita" + uscita.deskArticolo + " {" + uscita.uscita + "}"
                            )
                        }
                    }
                    // Merging works against the adapter list itself: an equal unprinted row takes
                    // the quantity, while an equal printed row leaves this item added as a
                    // separate row.
                    val existentItem = checkIfNewItem2(itemList, lastItem)
                    if (existentItem == null) {
                        itemList!!.add(lastItem)
                    } else {
                        val qta = (if (existentItem.comanda!!.qta != null) existentItem.comanda!!.qta!! else 0.0) + (if (lastItem.comanda!!.qta != null) lastItem.comanda!!.qta!! else 0.0)
                        existentItem.comanda!!.qta = qta
                        Log.v(TAG, "-- existentItem: " + existentItem)
                    }
                }
            }
            Collections.sort(itemList, ComandaItemComparator())
            updateViewComanda(itemList)
        }
    }

    /**
     * Returns a matching unprinted item with the same uscita and, when the match has variazioni,
     * the same variazioniNorm compared trimmed and case-insensitively; input with any variazioni
     * never matches.
     */
    private fun checkIfNewItem(items: MutableList<ComandaItem>, comandaItem: ComandaItem) : ComandaItem? {
        Log.v(TAG, "-- checkIfNewItem: " + comandaItem)
        if (comandaItem.comanda!!.variazioni != null && comandaItem.comanda!!.variazioni?.size!!.toInt() > 0) {
            return null
        }
//TODO valutare di riutilizzare l'equals
        if(items.contains(comandaItem)) {
            for (item in items) {
                val uscita = comandaItem.comanda!!.uscita
                val uscitaItem = item.comanda!!.uscita
                val variazioniNorm = item.comanda!!.variazioniNorm
                val sameUscite = (uscita != null && uscitaItem != null && uscita == uscitaItem)

                if (item == comandaItem && sameUscite) {
                    if (item.comanda!!.isPrinted != null && item.comanda!!.isPrinted == false) {
                        Log.v(TAG, "-- checkIfNewItem item: " + item)
                        if(item.comanda!!.variazioni == null || item.comanda!!.variazioni?.size == 0) {
                            return item
                        }
                        val variazioniNormInput = comandaItem.comanda!!.variazioniNorm
                        Log.v(
                            TAG,
                            "-- variazioniNormInput: " + variazioniNormInput + " variazioniNorm: " + variazioniNorm
                        )
                        if (variazioniNorm != null && variazioniNormInput != null) {
                            // The trim lambda strips every character up to and including a space,
                            // control characters as well.
                            if (variazioniNorm.trim { it <= ' ' }
                                    .equals(variazioniNormInput.trim { it <= ' ' }, true)
                            ) {
                                return item
                            } else {
                                continue
                            }
                        } else {
                            continue
                        }
                    }
                }
            }
        } else {
            return null
        }
        return null
    }

    /**
     * Returns the first equal item whose isPrinted is exactly false; a null isPrinted never
     * matches.
     */
    private fun checkIfNewItem2(items: MutableList<ComandaItem>?, comandaItem: ComandaItem): ComandaItem? {
        for (item in items!!) {
            if(item == comandaItem) {
                if(item.comanda!!.isPrinted != null && item.comanda!!.isPrinted == false) {
                    Log.v(TAG, "-- checkIfNewItem item: " + item)
                    Log.v(TAG, "-- <checkIfNewItem2> Old item found")
                    return item
                }

            }
        }
        return null
    }

    /**
     * False as soon as an equal unprinted item is seen, even after a printed one; otherwise true
     * only when some equal item is printed.
     */
    private fun checkIfItemToAdd(items: MutableList<ComandaItem>?, comandaItem: ComandaItem): Boolean {
        var printed = false
        for (item in items!!) {
            if(item == comandaItem) {
                if(item.comanda!!.isPrinted != null && item.comanda!!.isPrinted == false) {
                    return false
                }

            }
            if(item == comandaItem) {
                if(item.comanda!!.isPrinted != null && item.comanda!!.isPrinted == true) {
                    printed= true
                }

            }
        }
        return printed
    }

    fun updateViewComanda(items: MutableList<ComandaItem>?) {
        updatePrice(items)
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Total = sum of qta * prezzo plus each item's variation prices, e.g. 2 x 3.50 plus 0.50 gives
     * 7.50. A missing qta or prezzo adds nothing for the base price, but variations still count.
     */
    private fun updatePrice(
        items: List<ComandaItem>?
    ) {
        var totale = 0.0
        for (item in items!!) {
            val qta = item.comanda!!.qta
            val prezzo = item.comanda!!.prezzo
            val prezzoComanda = (if (qta != null && prezzo != null) qta * prezzo else 0.0)
            totale += prezzoComanda + getPrezziVariazioni(item)
        }
        // The format uses the default locale, so the decimal separator follows the device.
        mTotale!!.text = "%.2f".format(totale)
    }

    private fun getPrezziVariazioni(comandaItem: ComandaItem): Double {
        var totale = 0.0
        val variazioni = comandaItem.comanda!!.variazioni
        if (variazioni != null) {
            for (variazione in variazioni) {
                if (variazione?.prezzo != null) {
                    // Each variation price is added once, whatever the item's quantity.
                    totale += variazione?.prezzo!!
                }
            }
        }
        return totale
    }

    private var mTotale: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are set only through newInstance; without them both params remain null.
        if (arguments != null) {
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment {
            val fragment = ComandaFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

    inner class ComandaItemComparator : Comparator<ComandaItem> {
        override fun compare(o1: ComandaItem, o2: ComandaItem): Int {
            // Order depends only on buildInternalKey, and the uscita header grouping is assumed to
            // come from that key.
            return (o1.comanda!!.buildInternalKey().compareTo(o2.comanda!!.buildInternalKey()))
        }
    }

}
