package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.ListComande
import it.velnoza.velnoza.bean.ListComande_
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.util.Log
import java.util.Collections

class ComandaFragment : Fragment() {
    private val TAG = this::class.java.simpleName
    private var mListener: OnCompleteFragmentInteractionListener? = null
    private var mListComande: ListComande? = null

    var mTavolo: Tavolo? = null

    private lateinit var mIdComanda: String

    private lateinit var mUscite: ArrayList<Int>

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    inner class ComandaItem : Cloneable {

        var reparto: Int? = null
        var comanda: Comanda? = null
        var isToRemove: Boolean = false

        override fun equals(other: Any?): Boolean {
            return other is ComandaItem &&
                    comanda != null &&
                    other.comanda != null &&
                    comanda == other.comanda
        }

        @Throws(CloneNotSupportedException::class)
        public override fun clone(): ComandaItem {
            return super.clone() as ComandaItem
        }

        override fun toString(): String {
            return "ComandaItem{" +
                    "comanda=" + comanda +
                    ", reparto=" + reparto +
                    '}'
        }
    }

    private fun evaluateItem(items: List<ComandaItem>, newItem: ComandaItem) {
    }

    private fun initChatPanel() {
    }

    private fun initRichiediUscitaPanel() {
    }

    private fun buildComandaItemList(): List<ComandaItem> {
        val items = ArrayList<ComandaItem>()
        val listComande = if (mListComande != null) mListComande!!.listComande else ArrayList()
        if (listComande != null) {
            var mLastUsciteRead = -1
            var lastComanda: Comanda? = null
            for (comandaInput in listComande) {
                Log.v(TAG, "-- Old Comanda: $comandaInput")
                val newItem = ComandaItem()
                newItem.comanda = comandaInput
                val numUscita = comandaInput.uscita
                // A new uscita record is emitted when no uscita has been seen yet, when the row
                // has no uscita, or when the value differs from the last one read; consecutive
                // rows of the same uscita share one record.
                if (mUscite.size == 0 || numUscita == null || mLastUsciteRead != numUscita) {
                    val num: Int
                    // A null uscita passes the check above and then throws here; zero or negative
                    // values are filed under uscita 1.
                    if (comandaInput.uscita!! > 0) {
                        num = comandaInput.uscita!!
                    } else {
                        num = 1
                        // Uscita 1
                    }
                    // The uscita record becomes the current parent, so a variazione that follows
                    // before any main article attaches to the uscita itself.
                    lastComanda = addUscitaRecordToItems(items, num, comandaInput)
                    mLastUsciteRead = num
                }
                // Rows without an article code only open an uscita and add no item.
                if (comandaInput.codArticolo == null) continue
                var codArticoloCut = comandaInput.codArticolo
                if (codArticoloCut!!.trim { it <= ' ' }.length > 0) {
                    // Rows whose trimmed code starts with "===" are skipped and do not change the
                    // current parent.
                    if (codArticoloCut.trim { it <= ' ' }.startsWith("===")) {
                        continue
                    } else {
                        val idComanda = comandaInput.idComanda
                        if (idComanda != null) {
                            // Only the first non-null idComanda is kept, and only while mIdComanda
                            // still holds "-1".
                            if (mIdComanda.trim { it <= ' ' }.equals("-1", ignoreCase = true)) {
                                mIdComanda = idComanda
                            }
                        }
                        // Codes longer than three characters lose their first two characters, so
                        // "01---X" becomes "---X"; codes of three characters or fewer are compared
                        // whole.
                        if (codArticoloCut != null && codArticoloCut.length > 3) {
                            codArticoloCut = codArticoloCut.substring(2)
                        }
                        var reparto = 0
                        if (comandaInput.reparto != null) {
                            reparto = comandaInput.reparto!!
                        }
                        // A variazione is never added as an item of its own; it attaches to the
                        // most recent main article or uscita, and is dropped when there is none.
                        if (codArticoloCut != null &&
                                codArticoloCut.startsWith("---")) {
                            // variazione
                            val variazioni = buildVariazioneFromArticle(comandaInput)
                            lastComanda?.addVariazioni(variazioni)
                            Log.v(TAG, "-- isVariazione true: " + comandaInput.deskArticolo + " codArticoloCut: " + codArticoloCut)
                        } else {
                            // is main article

                            Log.v(TAG, "-- isVariazione false: " + comandaInput.deskArticolo + " codArticoloCut: " + codArticoloCut)
                            lastComanda = newItem.comanda
                            items.add(newItem)
                        }
                    }
                }
            }
        }
        // Sorting by buildInternalKey sets the display order, which can differ from input order;
        // an item with a null comanda would throw here.
        Collections.sort(items, ComandaItemComparator())
        Log.v(TAG, "-- buildComandaItemList: $items")
        return items
    }

    private fun buildVariazioneFromArticle(comandaInput: ListComande_): List<SelezionaArticoliFragment.ArticoliItem.Variazione> {
        val variazioni = ArrayList<SelezionaArticoliFragment.ArticoliItem.Variazione>()

        val variazione = SelezionaArticoliFragment.ArticoliItem.Variazione()
        variazione.variazione = comandaInput.deskArticolo
        variazione.prezzo = comandaInput.prezzo
        variazioni.add(variazione)
        return variazioni
    }

    /**
     * Variazioni are linked to their parent through idAbbina, looked up in comandaMap; an unknown
     * id leaves them unlinked with no error.
     */
    private fun abbinaVariazioni(comandeList: List<ListComande_>, comandaMap: Map<Int?, Comanda>) {
        for (comandaInput in comandeList) {
            var codArticoloCut = comandaInput.codArticolo
            if (codArticoloCut != null && codArticoloCut.length > 3) {
                codArticoloCut = codArticoloCut.substring(2)
            }
            Log.v(TAG, "-- codArticoloCut: $codArticoloCut")
            Log.v(TAG, "-- codArticoloCut variazione: $comandaInput")
            if (codArticoloCut != null && codArticoloCut.startsWith("---")) {
                // variazione
                val comandaAbbinata = comandaMap.get(comandaInput.idAbbina)
                Log.v(TAG, "-- comandaAbbinata: $comandaAbbinata")
                comandaAbbinata?.addVariazioni(comandaInput.variazioni)
            }
        }
    }
    private var mMaxIdProg = 0
    /**
     * Equal uscita records are added to items only once, but numUscita is appended to mUscite and
     * made the session's current uscita on every call.
     */
    private fun addUscitaRecordToItems(
            items: MutableList<ComandaItem>,
            numUscita: Int,
            comandaInput: ListComande_): Comanda {
        val uscita = buildUscita(numUscita, comandaInput.inviato, comandaInput.isPrinted)
        val uscitaItem = ComandaItem()
        uscitaItem.comanda = uscita
        // contains relies on ComandaItem.equals, which compares comanda values and treats two
        // items with null comanda as different.
        if (!items.contains(uscitaItem)) {
            items.add(uscitaItem)
            Log.v(TAG, "-- Comanda: Uscita" + uscitaItem.comanda!!.deskArticolo + " {" + uscitaItem.comanda!!.uscita + "}")
        }
        mUscite.add(numUscita)
        SessionManager.instance(activity)!!.currentUscita = numUscita
        return uscita
    }

    fun buildComanda(): Comanda {
        val comanda = Comanda()
        comanda.idComanda = "-1"
        val articoliList = SessionManager.instance(activity)!!.articoli
        val articoli = articoliList?.articoli
        if (articoli != null &&
                articoli.size > 0) {
            comanda.codArticolo = articoli[0].codArt
        }
        Log.v(TAG, "-- Comanda: buildComanda 1")
        val sala = SessionManager.instance(activity)!!.currentSala
        Log.v(TAG, "-- Comanda: buildComanda 2" + sala!!.nomeSala)
        comanda.numSala = sala.idSala
        Log.v(TAG, "-- Comanda: buildComanda 3" + sala.idSala)
        // Throws if there is no current sala, if mTavolo or numTable is null, or if numTable is
        // not a valid integer.
        comanda.numTavolo = mTavolo!!.numTable!!.toInt()
        Log.v(TAG, "-- Comanda: buildComanda 4" + mTavolo!!.numTable!!.toInt())
        return comanda
    }

    fun buildComandaFromArticle(
            idComanda: String?,
            articoloItem: SelezionaArticoliFragment.ArticoliItem): Comanda {
        val comanda = Comanda()
        comanda.idComanda = idComanda
        comanda.prezzo = articoloItem.articolo?.prezzo
        comanda.inviato = false
        comanda.isPrinted = false
        comanda.uscita = articoloItem.uscita
        comanda.deskArticolo = articoloItem.articolo?.deskArt
        comanda.qta = articoloItem.qta

        comanda.codArticolo = articoloItem.articolo?.codArt

        val sala = SessionManager.instance(activity)!!.currentSala
        comanda.numSala = sala!!.idSala
        comanda.numTavolo = mTavolo!!.numTable?.toInt()

        comanda.nota = articoloItem.articolo?.isNota
        return comanda
    }

    fun buildComanda4Variazione(
            parentComanda: Comanda?,
            reparto: Int?,
            variazione: String?,
            variazione1: SelezionaArticoliFragment.ArticoliItem.Variazione): Comanda {
        val comanda = Comanda()
        comanda.idComanda = parentComanda!!.idComanda
        comanda.prezzo = variazione1.prezzo
        comanda.inviato = parentComanda.inviato
        comanda.isPrinted = parentComanda.isPrinted
        comanda.uscita = parentComanda.uscita
        comanda.deskArticolo = variazione1.variazione
        comanda.qta = parentComanda.qta
        // The code starts as the free-description marker and switches to the priced-variazione
        // marker only when the price is above 0.0.
        var codArticolo = Constants.XXX_FREEDESK
        if (variazione1 != null
                && variazione1.prezzo != null && variazione1.prezzo!! > 0.0) {
            codArticolo = Constants.XXX_VAR_CON_PREZZO
        }
        if (reparto != null) {
            // The reparto is prefixed as two zero-padded digits, so reparto 3 yields "03" followed
            // by the marker.
            codArticolo = String.format("%02d", reparto) + codArticolo
        }
        // The code is cut to at most 13 characters, which can shorten the marker when the reparto
        // has more than two digits.
        if (codArticolo.length > 13) {
            codArticolo = codArticolo.substring(0, 13)
        }

        Log.v(TAG, "-- buildComanda4Variazione - codArt: >$codArticolo<" +
                "Nome: " + variazione1.variazione +
                " Prezzo: " + variazione1.prezzo +
                " reparto: " + reparto)
        comanda.codArticolo = codArticolo

        val sala = SessionManager.instance(activity)!!.currentSala
        comanda.numSala = sala!!.idSala
        comanda.numTavolo = mTavolo!!.numTable?.toInt()

        // Each variazione takes the next value of mMaxIdProg, a counter kept per fragment that
        // starts at 0, and points idAbbina at its parent's idProg so abbinaVariazioni can match
        // them later.
        comanda.idProg = mMaxIdProg++
        comanda.idAbbina = parentComanda.idProg
        return comanda
    }

    fun buildUscita(numUsicita: Int?, inviato: Boolean?, isPrinted: Boolean?): Comanda {
        val uscita = Comanda()
        uscita.idComanda = "-1"
        val sala = SessionManager.instance(activity)!!.currentSala
        uscita.numSala = sala!!.idSala
        uscita.numTavolo = mTavolo!!.numTable?.toInt()
        // The uscita number is appended to the uscita code; a null number appends the text "null".
        uscita.codArticolo = Constants.XXX_CODICE_USCITA + numUsicita
        uscita.deskArticolo = Constants.XXX_USCITA + getString(R.string.label_uscita) + " " + numUsicita
        uscita.qta = 0.0
        uscita.prezzo = 0.0
        uscita.inviato = inviato
        uscita.uscita = numUsicita
        uscita.reparto = 0
        uscita.numPosto = "01"
        // An idAbbina of 0 marks the uscita as linked to no parent row.
        uscita.idAbbina = 0
        uscita.isPrinted = isPrinted
        return uscita
    }

    fun onButtonPressed(operation: Int) {
        if (mListener != null) {
            mListener!!.onCompleteFragmentInteraction(operation)
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment {
            val fragment = ComandaFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }

    inner class ComandaItemComparator : Comparator<ComandaItem> {
        override fun compare(o1: ComandaItem, o2: ComandaItem): Int {
            // Throws if either item has a null comanda.
            return o1.comanda!!.buildInternalKey().compareTo(o2.comanda!!.buildInternalKey())
        }
    }

    inner class ComandaListAdapter(private val mContext: Context, val itemList: List<ComandaItem>?) : RecyclerView.Adapter<ViewHolder>() {
        private var mCardPostion = 0

        fun getItemAtPosition(position: Int): ComandaItem? {
            // Returns null only when itemList is null; a position out of range throws.
            return itemList?.get(position)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view: View

            view = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_comanda, viewGroup, false)
            return ViewHolder(view)
        }

    }
}
