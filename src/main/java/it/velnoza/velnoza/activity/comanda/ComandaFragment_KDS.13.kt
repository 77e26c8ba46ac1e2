package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.ListComande_
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

// Fragment for the kitchen display: helpers that build comanda records, attach
// variations to their parent comanda, and the item, comparator and list adapter
// types used with them.
class ComandaFragment_KDS : Fragment() {
    private var mListener: OnCompleteFragmentInteractionListener? = null
    private var mUscite = ArrayList<Int>()
    val TAG = ""
    var mTavolo: Tavolo?  = null
    private var mMaxIdProg = 0
    private fun evaluateItem(items: MutableList<ComandaItem>, newItem: ComandaItem) {
    }

    private fun abbinaVariazioni(
        comande: List<ListComande_>,
        comandaMap: Map<Int, Comanda>,
    ) {
        for (comande_ in comande) {
            // Estraggo i restanti caratteri del codice articolo
            var codArticoloCut = comande_.codArticolo
            // Codes longer than three characters lose their first two characters, the department
            // prefix, before the check. For example, "05---ABC" becomes "---ABC", and a code of
            // three characters or fewer is tested as it is.
            if (codArticoloCut != null && codArticoloCut.length > 3) {
                codArticoloCut = codArticoloCut.substring(2)
            }
            Log.v(TAG, "-- codArticoloCut: $codArticoloCut")
            Log.v(TAG, "-- codArticoloCut variazione: $comande_")
            // Only codes whose remainder starts with "---" count as variations. Their variations
            // go to the comanda whose key equals their idAbbina, and a variation with no matching
            // parent in the map is skipped.
            if (codArticoloCut != null && codArticoloCut.startsWith("---")) {
                val comandaAbbinata = comandaMap[comande_.idAbbina]
                Log.v(TAG, "-- comandaAbbinata: $comandaAbbinata")
                comandaAbbinata?.addVariazioni(comande_.variazioni)
            }
        }
    }

    private fun addUscitaRecordToItems(
        items: MutableList<ComandaItem>,
        currentUscita: Int,
        comandaInput: ListComande_,
    ): Comanda {
        val uscita = buildUscita(
            currentUscita,
            comandaInput.inviato!!,
            comandaInput.isPrinted,
            comandaInput.isOldPreparazione
        )
        val dettaglioComanda = ComandaItem()
        dettaglioComanda.comanda = uscita

        // The duplicate check uses ComandaItem.equals, which compares the wrapped comanda records.
        // The exit number is still recorded and set on the session even when the record was
        // already present.
        if (!items.contains(dettaglioComanda)) {
            items.add(dettaglioComanda)
            Log.v(
                TAG,
                "-- Comanda: Uscita" + dettaglioComanda.comanda!!.deskArticolo + " {" + dettaglioComanda.comanda!!.uscita + "}"
            )
        }

        // This list gains one entry per call, so the same exit number can appear more than once.
        mUscite.add(currentUscita)
        SessionManager.instance(activity)!!.setCurrentUscita(currentUscita)
        return uscita
    }

    private fun initChatPanel() {
    }

    private fun initRichiediUscitaPanel() {
    }

    /**
     * Funzione per costruire un oggetto Comanda.
     *
     * Alcuni dati devono essere presi dall'esterno: - tavolo -
     *
     * @return
     */
    fun buildComanda(): Comanda {
        // The id "-1" marks a record not yet saved. The code is set from the first loaded article
        // only when the article list is non-empty.
        val comanda = Comanda()
        comanda.setIdComanda("-1")
        val articoli =
            SessionManager.instance(activity)!!.articoli
        var articoliList: List<Articoli>? = null
        if (articoli != null) {
            articoliList = articoli.articoli
        }
        if ((articoliList != null) && articoliList.size > 0) {
            comanda.setCodArticolo(articoliList[0].codArt)
        }
        Log.v(TAG, "-- Comanda: buildComanda 1")
        val currentSala = SessionManager.instance(activity)!!
            .currentSala
        // This needs a current room in the session. The table number must be non-null and numeric,
        // or toInt throws.
        Log.v(TAG, "-- Comanda: buildComanda 2" + currentSala!!.nomeSala)
        comanda.numSala = currentSala.idSala
        Log.v(TAG, "-- Comanda: buildComanda 3" + currentSala.idSala)
        comanda.numTavolo = mTavolo!!.numTable!!.toInt()
        Log.v(TAG, "-- Comanda: buildComanda 4" + mTavolo!!.numTable!!.toInt())
        return comanda
    }

    /**
     * @param idComandaDaAbbinare
     * @param articoloItem
     */
    fun buildComandaFromArticle(
        idComandaDaAbbinare: String?,
        articoloItem: SelezionaArticoliFragment.ArticoliItem,
    ): Comanda {
        val comanda = Comanda()
        comanda.idComanda = idComandaDaAbbinare
        // A missing article leaves price, description, code and note null, while quantity and exit
        // still come from the item.
        comanda.prezzo = if (articoloItem.articolo != null) articoloItem.articolo!!.prezzo else null
        comanda.setInviato(false)
        comanda.setPrinted(false)
        comanda.uscita = articoloItem.uscita
        comanda.deskArticolo =
            if (articoloItem.articolo != null) articoloItem.articolo!!.deskArt else null
        comanda.qta = articoloItem.qta
        comanda.codArticolo =
            if (articoloItem.articolo != null) articoloItem.articolo!!.codArt else null
        val currentSala = SessionManager.instance(activity)!!
            .currentSala
        comanda.numSala = currentSala!!.idSala
        comanda.numTavolo = mTavolo!!.numTable!!.toInt()
        comanda.setNota(if (articoloItem.articolo != null) articoloItem.articolo!!.isNota else null)
        return comanda
    }

    /**
     *
     * @param comandaParent
     * @param reparto
     * @param codArt
     * @param variazione
     * @return
     */
    fun buildComanda4Variazione(
        comandaParent: Comanda?,
        reparto: Int?,
        codArt: String?,
        variazione: SelezionaArticoliFragment.ArticoliItem.Variazione?,
    ): Comanda {
        val comanda = Comanda()
        comanda.idComanda = comandaParent!!.idComanda
        comanda.prezzo = variazione!!.prezzo
        comanda.inviato = comandaParent.inviato
        // Sent, prepared, printed and exit state are copied from the parent, so the variation
        // shows in the same state as its article.
        comanda.setPreparato(comandaParent.isPreparato)
        comanda.setOldPreparazione(comandaParent.isOldPreparazione)
        comanda.setPrinted(comandaParent.isPrinted)
        comanda.uscita = comandaParent.uscita
        comanda.deskArticolo = variazione.variazione
        comanda.qta = comandaParent.qta
        // The code is a two-digit department prefix plus a suffix. A price above zero picks the
        // priced suffix, while a null or zero price picks the free-description one. For example,
        // department 5 gives "05" followed by the suffix.
        var codArticolo = Constants.XXX_FREEDESK
        if ((variazione.prezzo != null) && (variazione.prezzo!! > 0.0)) {
            codArticolo =
                if (reparto != null) String.format("%02d", reparto) + Constants.XXX_VAR_CON_PREZZO else comandaParent.codArticolo!!
                    .substring(0, 2) + Constants.XXX_VAR_CON_PREZZO
        } else {
            codArticolo =
                if (reparto != null) String.format("%02d", reparto) + Constants.XXX_FREEDESK else comandaParent.codArticolo!!
                    .substring(0, 2) + Constants.XXX_FREEDESK
        }
        // Il campo codice articolo è lungo 13
        if (codArticolo.length > 13) {
            codArticolo = codArticolo.substring(0, 13)
        }
        Log.v(
            TAG, "-- buildComanda4Variazione - codArt: >" + codArticolo
                    + "<Nome: " + variazione.variazione
                    + " Prezzo: " + variazione.prezzo
                    + " reparto: " + reparto
        )
        comanda.codArticolo = codArticolo
        val currentSala = SessionManager.instance(activity)!!
            .currentSala
        comanda.numSala = currentSala!!.idSala
        comanda.numTavolo = mTavolo!!.numTable!!.toInt()
        // Each variation takes the next idProg, and idAbbina points back to the parent's idProg.
        // This pair is what links the variation to its parent when variations are attached.
        comanda.idProg = mMaxIdProg++ // Gli assegno un idProg
        comanda.idAbbina = comandaParent.idProg
        return comanda
    }

    /**
     * Funzione per creare un'oggetto Comanda per l'uscita
     *
     * @param uscita
     * @return
     */
    fun buildUscita(
        uscita: Int?,
        inviato: Boolean?,
        printed: Boolean?,
        oldPreparazione: Boolean?,
    ): Comanda {
        // The exit header is a placeholder row with the id "-1", zero quantity and zero price. Its
        // description joins the exit marker, the localized label and the number, for example the
        // label followed by " 2" for exit 2.
        val uscitaRecord = Comanda()
        uscitaRecord.setIdComanda("-1")
        val currentSala = SessionManager.instance(activity)!!
            .currentSala
        uscitaRecord.numSala = currentSala!!.idSala
        uscitaRecord.numTavolo = mTavolo!!.numTable!!.toInt()
        uscitaRecord.codArticolo = Constants.XXX_CODICE_USCITA
        uscitaRecord.deskArticolo =
            Constants.XXX_USCITA + getString(R.string.label_uscita) + " " + uscita
        uscitaRecord.qta = 0.0
        uscitaRecord.prezzo = 0.0
        uscitaRecord.setInviato(inviato)
        uscitaRecord.uscita = uscita
        uscitaRecord.reparto = 0
        uscitaRecord.setNumPosto("01")
        uscitaRecord.setIdAbbina(0)
        uscitaRecord.setPrinted(printed)
        // The prepared flag is taken from oldPreparazione, the same value as the line below.
        uscitaRecord.setPreparato(oldPreparazione)
        uscitaRecord.setOldPreparazione(oldPreparazione)
        return uscitaRecord
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    fun onButtonPressed(operation: Int) {
        // When no listener is attached, for example after onDetach, the press is ignored.
        if (mListener != null) {
            mListener!!.onCompleteFragmentInteraction(operation)
        }
    }

    inner class ComandaItem : Cloneable {
        var comanda: Comanda? = null
        var isToRemove = false
        var reparto: Int? = null
        @Throws(CloneNotSupportedException::class)
        public override fun clone(): ComandaItem {
            val copy = super.clone() as ComandaItem
            // The wrapped comanda is cloned too, so changing the copy's record leaves the
            // original's record as it was.
            copy.comanda = if ((comanda != null)) comanda!!.clone() else null
            return copy
        }

        override fun toString(): String {
            return "ComandaItem{" +
                    "comanda=" + comanda +
                    ", reparto=" + reparto +
                    '}'
        }

        /**
         * Two items are equal only when both wrap a non-null comanda and those records are equal.
         * An item with a null comanda is never equal to anything, not even itself.
         */
        override fun equals(obj: Any?): Boolean {
            return if ((obj is ComandaItem) && comanda != null && obj.comanda != null) {
                comanda == obj.comanda
            } else false
        }
    }

    inner class ComandaListAdapter(private val mContext: Context, val itemList: List<ComandaItem>?) :
        RecyclerView.Adapter<ViewHolder>() {
        private var mCardPostion = 0

        fun getItemAtPosition(position: Int): ComandaItem? {
            return itemList?.get(position)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(
                R.layout.row_comanda_kds,
                viewGroup, false
            )
            Util.getStringFromSharedPref(
                Constants.SHARED_LOGIN, activity
            )
            return ViewHolder(view)
        }
        fun getResponsiveFontSize(context: Context, baseSize: Float): Float {
            // This converts scaled pixels to pixels using the display metrics. With a density of 2
            // and a font scale of 1, a size of 14 gives 28.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, baseSize, context.resources.displayMetrics)
        }
    }

    inner class ComandaItemComparator : Comparator<ComandaItem> {
        override fun compare(
            o1: ComandaItem,
            o2: ComandaItem,
        ): Int {
            // Items are ordered by the record's internal key. Every item passed in must have a
            // non-null comanda, or this throws.
            return o1.comanda!!.buildInternalKey()
                .compareTo(o2.comanda!!.buildInternalKey())
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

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
            // The arguments are stored in a Bundle so they survive the fragment being recreated.
            val fragment = ComandaFragment_KDS()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
