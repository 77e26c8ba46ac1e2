package it.velnoza.velnoza.activity.comanda

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.comanda.SelezionaArticoliFragment.ArticoliItem.Variazione
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Tavoli
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log

class ComandaFragment : Fragment() {
    private var mList: RecyclerView? = null
    private var mAdapter: ComandaListAdapter? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    private var mDataTotComanda: TextView? = null
    private var mDataCliente: TextView? = null

    private val TAG = ComandaFragment::class.java.simpleName
    private var ComandaItemList: List<ComandaItem>? = null
    private var currentCliente: Clienti? = null
    private var currentTavolo: Tavoli? = null
    private var maxIdProg = 0
    private fun buildComandaItemList(): List<ComandaItem>? {

        // A null from the session becomes an empty list, so callers never receive null. The
        // adapter is notified only when the session holds comande.
        val ret = SessionManager.instance(activity)!!.getComande()
        if (ret != null) mAdapter?.notifyDataSetChanged()
        return if (ret == null) {
            ArrayList()
        } else ret
    }

    private fun updatePrice(ComandaItems: List<ComandaItem>?) {
        var total = 0.0
        if (ComandaItems?.isNotEmpty() == true) {

            for (comandaItem in ComandaItems) {
                // Rows whose code starts with "===" are skipped and never count toward the total.
                // The same prefix is skipped in the send and print checks.
                if ((comandaItem.comanda!!.codArticolo != null && !comandaItem.comanda!!
                        .codArticolo!!.startsWith("==="))
                ) {
                    val comandaQTA = comandaItem.comanda!!.qta
                    val comandaPrezzo = comandaItem.comanda!!.prezzo
                    // A line counts only when qta is above zero. Each line is rounded to cents
                    // before it is added, so 2.345 × 1 adds 2.35 rather than 2.345.
                    if (comandaQTA != null && comandaPrezzo != null && comandaQTA > 0)
                        total += Math.round(comandaPrezzo * comandaQTA * 100.0) / 100.0
                }
            }
        }
        mDataTotComanda?.text = getString(R.string.tot_currency, total)
    }

    private fun findMaxIdProg(ComandaItemList: List<ComandaItem>?): Int {
        // The starting value of 1 is also the result for an empty list. The list must not be null,
        // or the !! throws.
        var maxIdProg = 1
        for (comandaItem in ComandaItemList!!) {
            val idProg = comandaItem.comanda!!.idProg
            if (idProg != null && idProg > maxIdProg) maxIdProg = idProg
        }
        return maxIdProg
    }

    fun setListaComande() {
        ComandaItemList = buildComandaItemList()
        mAdapter = ComandaListAdapter(
            requireActivity(),
            ComandaItemList!!
        )
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mList!!.adapter = mAdapter
        mList!!.layoutManager = mLayoutManager
        updatePrice(ComandaItemList)
    }

    private fun rebuildAdapter(newItemList: List<ComandaItem>?) {
        ComandaItemList = newItemList
        mAdapter = ComandaListAdapter(requireActivity(), ComandaItemList!!)
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mList!!.adapter = mAdapter
        mList!!.layoutManager = mLayoutManager
        updatePrice(ComandaItemList)
    }

    // method that checks if at least one comanda to send is present
    fun checkIfComandaToSend(): Boolean {
        var checkComandaEnv = false
        if (ComandaItemList?.isNotEmpty() == true) {

            for (comandaItem in ComandaItemList!!) {
                val comanda = comandaItem.comanda
                Log.v(
                    TAG, "-- Comanda inviata: " + comanda!!.deskArticolo + " --> " + comanda.inviato +
                            " [" + comanda.codArticolo + "]"
                )
                if (comanda.codArticolo != null && comanda.codArticolo!!.startsWith("===")) continue
                // A null inviato counts as not sent, the same as false.
                if (comanda.inviato == null) {
                    checkComandaEnv = true
                    break
                } else if (!comanda.inviato!!) {
                    checkComandaEnv = true
                    break
                }
            }
        }
        return checkComandaEnv
    }

    // method that checks if at least one comanda to print is present
    fun checkIfComandaToPrint(): Boolean {
        var checkComandaPrint = false
        if (ComandaItemList?.isNotEmpty() == true) {

            for (comandaItem in ComandaItemList!!) {
                val comanda = comandaItem.comanda
                Log.v(
                    TAG, "-- Comanda inviata: " + comanda!!.deskArticolo + " --> " + comanda.inviato +
                            " [" + comanda.codArticolo + "]"
                )
                if (comanda.codArticolo != null && comanda.codArticolo!!.startsWith("===")) continue
                // A null isPrinted counts as not printed, the same as false.
                if (comanda.isPrinted == null) {
                    checkComandaPrint = true
                    break
                } else if (!(comanda.isPrinted)!!) {
                    checkComandaPrint = true
                    break
                }
            }
        }
        return checkComandaPrint
    }

    private fun buildDataComanda(): Rec_ReceiveComandaRequest.DataComandaObj {

        // populate parent object
        val dataComandaObj =
            Rec_ReceiveComandaRequest.DataComandaObj()
        val listaComande = ArrayList<Comanda>()

        // search for max idProg
        maxIdProg = findMaxIdProg(ComandaItemList)
        Log.v(TAG, "-- Add Comanda Max Id Prog Found: $maxIdProg")

        // add comande and variazioni
        if (ComandaItemList?.isNotEmpty() == true) {

            // for each comanda
            for (comandaItem in ComandaItemList!!) {

                // standardize artCode
                val artCode = "${comandaItem.comanda!!.codArticolo}             ".substring(0, 13)
                comandaItem.comanda!!.codArticolo = artCode
                val artDesk = comandaItem.comanda!!.deskArticolo
                var isArticoloFree2 = false

                // free note/desk article?
                if ((artCode.contains(Constants.XXX_FREENOTA.trim()) || artCode.contains(Constants.XXX_FREEDESK.trim()))
                    && artDesk != null && artDesk.contains("\n")
                ) {

                    // choppa righe
                    val artRows = artDesk.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    // add a fake comanda to increase max array size
                    val artComande = arrayOfNulls<ComandaItem>(artRows.size + 1)

                    // for each row
                    var rowIdx = 0
                    for (artRow in artRows) {

                        // clone original comanda
                        artComande[rowIdx] = ComandaItem()
                        artComande[rowIdx]!!.comanda = Comanda()
                        artComande[rowIdx]!!.comanda = comandaItem.comanda!!.cloneComanda(artComande[rowIdx]!!.comanda!!)

                        // populate props
                        if (artComande[rowIdx]!!.comanda != null) artComande[rowIdx]!!.comanda!!.idProg = maxIdProg++
                        if (artComande[rowIdx]!!.comanda != null) artComande[rowIdx]!!.comanda!!.deskArticolo = artRow

                        // do not clone price/linked/code fields
                        if (rowIdx > 0) {
                            if (artComande[rowIdx]!!.comanda != null) artComande[rowIdx]!!.comanda!!.prezzo = 0.0
                            if (artComande[rowIdx]!!.comanda != null) artComande[rowIdx]!!.comanda!!.idAbbina = artComande[0]!!.comanda?.idProg
                            if (artComande[rowIdx]!!.comanda != null) artComande[rowIdx]!!.comanda!!.codArticolo =
                                artCode.substring(0, 2) + Constants.XXX_FREEDESK
                        }

                        // add to list
                        listaComande.add(artComande[rowIdx]!!.comanda!!)
                        rowIdx++
                    }
                    // Marks the item as already added row by row, so the block below does not add
                    // it a second time.
                    isArticoloFree2 = true
                }

                // add standard article
                if (!isArticoloFree2) {
                    // Standard articles are renumbered here too. The idProg values stored on the
                    // items are overwritten in the order the list is walked.
                    comandaItem.comanda!!.idProg = maxIdProg++
                    listaComande.add(comandaItem.comanda!!)
                }

                // get variazioni
                val mVariazioni = comandaItem.comanda!!.variazioni
                // Variazioni are added straight after their parent's rows. They take the next
                // idProg values and are linked to the parent's idProg, which is the first row's id
                // when the parent was split.
                if (mVariazioni != null && mVariazioni.size > 0) {
                    addVariazioni4Comanda(listaComande, comandaItem.comanda!!, comandaItem.reparto, mVariazioni)
                }
                Log.v(
                    TAG, "-- Add Comanda: " + comandaItem.comanda!!.deskArticolo + "(" +
                            comandaItem.comanda!!.idProg + ")"
                )
            }
        }
        Log.v(TAG, "-- Add Comanda Max Id Prog: $maxIdProg")
        dataComandaObj.listaComande = listaComande
        return dataComandaObj
    }

    /**
     * Method that adds to list of comande an array of variazioni
     *
     * @param listComande     array
     * @param parentComanda   comanda parent
     * @param variazioneItems list of variations of the comanda
     */
    private fun addVariazioni4Comanda(
        listComande: MutableList<Comanda>?, parentComanda: Comanda?,
        reparto: Int?, variazioneItems: List<Variazione?>?
    ) {
        if (variazioneItems != null) {
            for (variazione in variazioneItems) {
                // The description is cut to its first 24 characters. The !! throws if a variazione
                // or its text is null.
                val deskVar: String? = if (variazione?.variazione?.length!! > 24) variazione!!.variazione?.substring(0, 24)
                else variazione!!.variazione
                val comanda = buildComanda4Variazione(parentComanda, reparto, deskVar, variazione)
                Log.v(
                    TAG, "-- Add Comanda Variazione: " + parentComanda!!.deskArticolo + "[" + parentComanda.idProg +
                            "]>" + parentComanda.qta + "< --> " + comanda.deskArticolo + " [" + comanda.idAbbina +
                            "]]>" + comanda.qta + "<"
                )
                listComande?.add(comanda)
            }
        }
    }

    /**
     * Class for comanda row
     */
    inner class ComandaItem : Cloneable {
        var comanda: Comanda? = null

        var reparto: Int? = null

        /**
         * Only comanda is copied, and the copy goes through Comanda.clone. reparto is not carried
         * over and stays null.
         */
        public override fun clone(): Any {
            val comandaItem = ComandaItem()
            comandaItem.comanda = (comanda!!.clone() as Comanda)
            return comandaItem
        }

    }

    /**
     * Class for adapter
     */
    inner class ComandaListAdapter(
        private val mActivity: Context,
        ComandaItemList: List<ComandaItem>
    ) :
        RecyclerView.Adapter<ComandaListAdapter.ViewHolder>() {
        private var mItemList: List<ComandaItem>? = ComandaItemList
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(mActivity).inflate(R.layout.item_comanda, parent, false)
            return ViewHolder(view)
        }

        @SuppressLint("StringFormatInvalid")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val comandaItem = mItemList!![position]
            val comanda = comandaItem.comanda
            // format qta
            val format =
                if (comanda!!.qta!! > 1.0 && comanda.qta == comanda.qta!!.toInt().toDouble()) "(#%.0f) " else if (comanda.qta!! > 1.0) "(#%.1f) " else ""
            // format price/total
            var money = "%.2fâ‚¬"
            // A NaN quantity is treated as 1 for both the price and the shown quantity. The !!
            // throws if the price is null.
            var price =
                 comanda.prezzo!! * if (java.lang.Double.isNaN(comanda.qta!!)) 1.0 else comanda.qta!!
            if (price > 0.0) {
                price = Math.round(price * 100.0) / 100.0
                money = "%.2fâ‚¬"
            }
            // check if is abbona
            @Suppress("LocalVariableName")
            val checkLegArt =
                if (comanda.idAbbina != null && comanda.idAbbina != 0) " ðŸ”—\n" else ""
            holder.articolo!!.text = String.format(
                "${format}${money}\n%s",
                if (java.lang.Double.isNaN(comanda.qta!!)) 1.0 else comanda.qta, price,
                "${checkLegArt}${comanda.deskArticolo}"
            )
            // A null inviato means the row has not been sent, so it is shown in red. Rows where
            // inviato is false are still shown in black.
            if (comanda.inviato == null) holder.articolo!!.setTextColor(mActivity.getColor(R.color.rosso)) else holder.articolo!!.setTextColor(
                mActivity.getColor(R.color.nero)
            )
            if(comanda.codArticolo?.startsWith(Constants.TAG_FIDELITY) == true) {
                holder.img!!.setImageDrawable(mActivity.getDrawable(android.R.drawable.ic_menu_compass))
            } else if(comanda.codArticolo?.startsWith(Constants.TAG_GIFTCARD) == true) {
                holder.img!!.setImageDrawable(mActivity.getDrawable(android.R.drawable.ic_menu_send))
            } else holder.img!!.setImageDrawable(null)
            // This clears the icon set just above, so only urlImg, when present, ends up on
            // screen.
            holder.img!!.setImageBitmap(null)
            if (comanda.urlImg != null) holder.img!!
                .setImageURI(Uri.parse(comanda.urlImg))
            // init
            holder.variaz!!.removeAllViews()
            // variazioni
            if (comanda.variazioni != null && comanda.variazioni!!.size > 0) {
                for (variazione in comanda.variazioni!!) {
                    val article = TextView(mActivity)
                    article.tag = variazione
                    article.text = String.format("  - %s", variazione.variazione)
                    if (comanda.inviato == null) article.setTextColor(mActivity.getColor(R.color.rosso)) else article.setTextColor(
                        mActivity.getColor(R.color.nero)
                    )
                    article.setOnClickListener { v: View ->
                        val selectedComandaIdx = holder.layoutPosition
                        val selectedComandaView = holder.variaz
                        val selectedComandaVar = (v as TextView).tag as Variazione
                        Log.v(
                            TAG, "Selected Variazione: " + selectedComandaIdx + "-> Variazione " +
                                    comanda.deskArticolo + " [" + comanda.idProg + "]>" + comanda.qta +
                                    ": Idx=" + selectedComandaVar.idVar + ", Desk=" + selectedComandaVar.variazione +
                                    ", Price=" + selectedComandaVar.prezzo + ", Token=" + selectedComandaVar.token
                        )
                        // remove the variazione from the list of current variazioni
                        var mListV = SessionManager.instance(mActivity)!!.currentComandaVar
                        if (mListV == null) mListV = ArrayList()
                        mListV.add(selectedComandaVar)
                        SessionManager.instance(mActivity)!!.currentComandaVar = mListV
                        // remove the current row containing the variazione
                        try {
                            selectedComandaView?.removeView(article)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error: " + e.localizedMessage)
                        }
                    }
                    holder.variaz!!.addView(article)
                }
            }
            if (comanda.vegetariano != null) {
                holder.vegetariano!!.text = if (comanda.vegetariano!!) "ðŸƒ" else "ðŸ–"
                if (comanda.inviato == null) holder.vegetariano!!.setTextColor(
                    mActivity.getColor(
                        R.color.rosso
                    )
                ) else holder.vegetariano!!.setTextColor(mActivity.getColor(R.color.nero))
            }
            // A null glutenfree leaves the box unchecked.
            holder.glutenfree!!.isChecked = comanda.glutenfree != null && comanda.glutenfree!!
        }

        override fun getItemCount(): Int {
            return mItemList!!.size
        }

        @SuppressLint("NonConstantResourceId")
        inner class ViewHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
            @JvmField
            @BindView(R.id.artDesk)
            var articolo: TextView? = null

            @JvmField
            @BindView(R.id.artVariazioni)
            var variaz: LinearLayout? = null

            @JvmField
            @BindView(R.id.artImg)
            var img: ImageView? = null

            @JvmField
            @BindView(R.id.artVegetariano)
            var vegetariano: TextView? = null

            @JvmField
            @BindView(R.id.artGlutenFree)
            var glutenfree: CheckBox? = null

            init {
                ButterKnife.bind(this, view!!)
            }
        }
    }

    // callback for the selection of a cliente from the loaded list
    private fun onsendRicercaElencoClientiLoaded(list: List<Clienti>?) =
        { dialog: MaterialDialog, _: View, position: Int, _: CharSequence ->
            currentCliente = if (list != null) list[position] else null
            if (mDataCliente != null) {
                // The phone marker is shown only when the trimmed phone is non-empty. A null
                // client or phone renders the text "null".
                mDataCliente!!.text = "${currentCliente?.getdescrizione()}${if (currentCliente?.gettelefono()?.trim() { it <= ' ' } != "") " \u2706 " else ""}${currentCliente?.gettelefono()}"
            }
            SessionManager.instance(activity)!!.currentCliente = currentCliente
            Log.v(TAG, "-- Selected Cliente: " + if (currentCliente != null) currentCliente?.getdescrizione()  else null)
        }

    init {
        // Required empty public constructor
    }

    fun buildComanda4Variazione(
        parentComanda: Comanda?, reparto: Int?,
        deskVar: String?, variazione: Variazione
    ): Comanda {
        val comanda = Comanda()
        // Each use takes the next value of the shared counter, so variazioni are numbered in
        // sequence with the rows already built.
        comanda.idProg = maxIdProg++
        comanda.idAbbina = parentComanda?.idProg
        comanda.deskArticolo = deskVar
        comanda.prezzo = variazione.prezzo
        comanda.qta = 1.0
        comanda.reparto = reparto
        comanda.stampante = variazione.stampante
        // With no current table the value is an empty string, so the !! only throws if nomeTavolo
        // is null.
        comanda.classVal = (if (currentTavolo != null) currentTavolo?.nomeTavolo else "")!!
        return comanda
    }

    companion object {
        // Parameters for instantiation
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * @return A new instance of fragment ComandaFragment.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment {

            // create fragment and populate arguments
            val fragment =
                ComandaFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
