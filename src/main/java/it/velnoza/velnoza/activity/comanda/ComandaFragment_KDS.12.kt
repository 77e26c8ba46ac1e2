package it.velnoza.velnoza.activity.comanda

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.ListComande
import it.velnoza.velnoza.bean.ListComande_
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.util.Log
import java.util.ArrayList
import java.util.Collections

class ComandaFragment_KDS : Fragment() {

    val TAG : String = ""
    private var mListComande: ListComande? = null
    private var mComandaItemList: MutableList<ComandaItem>? = null
    private var mList: RecyclerView? = null
    private var mAdapter: ComandaListAdapter? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    private var mMaxIdProg = 0
    private var mIdComanda: String = "-1"
    private var mUscite: ArrayList<Int> = ArrayList()

    inner class ComandaItemComparator : Comparator<ComandaItem> {
        override fun compare(o1: ComandaItem, o2: ComandaItem): Int = o1.comanda!!.buildInternalKey().compareTo(o2.comanda!!.buildInternalKey())
    }

    private fun buildDataComanda(): Rec_ReceiveComandaRequest.DataComandaObj {
        val obj = Rec_ReceiveComandaRequest.DataComandaObj()
        val list: MutableList<Comanda> = ArrayList()
        mMaxIdProg = findMaxIdProg(mComandaItemList)
        Log.v(TAG, "-- Add Comanda Max Id Prog Found: $mMaxIdProg")
        mComandaItemList?.let {
            // Per ogni comanda singola
            for (item in it) {

                // Pad the article code to 13 characters
                val codArticoloPadded = (item.comanda!!.codArticolo + "             ").substring(0, 13)
                item.comanda!!.codArticolo = codArticoloPadded
                val deskArticolo = item.comanda!!.deskArticolo
                // The try/catch turns any failure while reading isPreparato into false, and the
                // value is written back so later steps see a non-null flag.
                val preparato = try {
                    item.comanda?.isPreparato == true
                } catch (e: Exception) {
                    Log.v(TAG, "-- <ComandaFragment_KDS> buildDataComanda isPreparato=null ")
                    false
                }
                item.comanda?.isPreparato = preparato

                // Free-text articles with a multi-line description become one comanda per line,
                // the following lines linked to the first one
                if ((codArticoloPadded.contains(Constants.XXX_FREENOTA.trim { it <= ' ' })
                            || codArticoloPadded.contains(Constants.XXX_FREEDESK.trim { it <= ' ' }))
                    && deskArticolo!!.contains("\n")
                ) {
                    // Lines are split on a real newline; trailing empty lines are dropped, so
                    // "pasta\n" gives one line and "a\n\nb" gives three, including the empty
                    // middle one.
                    deskArticolo
                        .split("\\n".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                        .let { itArray ->


                            val arrayComanda: Array<ComandaItem?> =
                                arrayOfNulls(itArray.size + 1)
                            itArray.forEachIndexed { index, line ->

                                arrayComanda[index] = ComandaItem()
                                arrayComanda[index]!!.comanda = Comanda()
                                arrayComanda[index]!!.comanda =
                                    item.comanda!!.cloneComanda(arrayComanda[index]!!.comanda!!)
                                // Post-increment: the row takes the current maximum and the
                                // counter moves on, so a line's idProg can equal the highest
                                // existing idProg; rows with a null idProg get numbers the same
                                // way.
                                arrayComanda[index]!!.comanda!!.idProg = mMaxIdProg++
                                arrayComanda[index]!!.comanda!!.deskArticolo = line
                                // Only the first line keeps the price and the original code; later
                                // lines cost 0.0 and point to the first line through idAbbina.
                                if (index > 0) {
                                    arrayComanda[index]!!.comanda!!.prezzo = 0.0
                                    arrayComanda[index]!!.comanda!!.idAbbina =
                                        arrayComanda[0]!!.comanda!!.idProg
                                    arrayComanda[index]!!.comanda!!.codArticolo =
                                        codArticoloPadded.substring(0, 2) + Constants.XXX_FREEDESK
                                }

                                list.add(arrayComanda[index]!!.comanda!!)
                            }

                        }


                } else {
                    if (item.comanda?.idProg == null) {
                        item.comanda?.apply { idProg = mMaxIdProg++ }
                    }
                    list.add(item.comanda!!)
                }

                // Variations are added after the article's rows, so in the request they follow the
                // last row added for that article.
                item.comanda!!.variazioni?.let {
                    if (it.size > 0) {
                        addVariazioni4Comanda(list, item.comanda, item.reparto, it)
                    }
                }
                Log.v(TAG, "-- Add Comanda: ${item.comanda!!.deskArticolo}(${item.comanda!!.idProg})")
            }
        }
        Log.v(TAG, "-- Add Comanda Max Id Prog: $mMaxIdProg")
        obj.listaComande = list
        return obj
    }

    private fun addVariazioni4Comanda(
        listComande: MutableList<Comanda>,
        comanda: Comanda?,
        reparto: Int?,
        listVariazioni: List<SelezionaArticoliFragment.ArticoliItem.Variazione?>
    ) {
        listVariazioni.forEach {
            var variazioneBuf :String? = null
           // Variation text longer than 24 characters is cut to its first 24.
           if (it!!.variazione?.length!! > 24) variazioneBuf = it.variazione?.substring(0, 24)
            else variazioneBuf =it.variazione
            val comandaVar = buildComanda4Variazione(comanda, reparto, variazioneBuf, it)
            Log.v(
                TAG,
                "-- Add Comanda Variazione: ${comanda!!.deskArticolo}[${comanda.idProg}]>${comanda.qta}< --> ${comandaVar.deskArticolo} [${comandaVar.idAbbina}]]>${comandaVar.qta}<"
            )

            listComande.add(comandaVar)
        }
    }


    private fun findMaxIdProg(mComandaItemList: MutableList<ComandaItem>?): Int {
        var max = 1
        for (item in mComandaItemList!!) {
            if (item.comanda!!.idProg != null) {
                max = if ((item.comanda!!.idProg!!).toInt() > max) {
                    item.comanda!!.idProg!!
                } else {
                    max
                }
            }
        }
        return max
    }

    private fun setListaComande() {
        mComandaItemList = buildComandaItemList()
        mAdapter = ComandaListAdapter(requireContext(), mComandaItemList)
        val lm: Context? = activity
        mLayoutManager = LinearLayoutManager(lm, LinearLayoutManager.VERTICAL, false)
        mList!!.adapter = mAdapter
        mList!!.layoutManager = mLayoutManager
        updatePrice(mComandaItemList)
    }

    private fun rebuildAdapter(newItemList: MutableList<ComandaItem>) {
        mComandaItemList = newItemList
        mAdapter = ComandaListAdapter(requireContext(), mComandaItemList)
        val lm: Context? = activity
        mLayoutManager = LinearLayoutManager(lm, LinearLayoutManager.VERTICAL, false)
        mList!!.adapter = mAdapter
        mList!!.layoutManager = mLayoutManager
        updatePrice(mComandaItemList)
    }

    private fun buildComandaItemList(): MutableList<ComandaItem> {
        val m: MutableList<ComandaItem> = ArrayList()

        val list = mListComande?.listComande ?: mutableListOf()
  var comandaBufUscita:Comanda? = null
        var lastUscita: Int = - 1

        list.forEachIndexed { _, comandaInput ->
            Log.v(TAG, "-- Old Comanda: $comandaInput")

            val item = ComandaItem()
            item.comanda = comandaInput

            var currUscita = comandaInput.uscita
            // A new exit row is added for the first item while mUscite is empty, for every item
            // with no exit and whenever the exit changes from the previous item.
            if (mUscite.size == 0 || currUscita == null || lastUscita!=currUscita) {
                // A null, zero or negative exit counts as exit 1, so later items with exit 1
                // follow it without a new exit row.
                lastUscita = if (currUscita != null && currUscita > 0) currUscita else 1
                comandaBufUscita = addUscitaRecordToItems(m, lastUscita, comandaInput)
            }

            comandaInput.codArticolo?.let { codArticolo ->
                if (codArticolo.trim { it <= ' ' }.length > 0) {
                    val codArticoloCut = comandaInput.codArticolo!!.trim { it <= ' ' }
                    // Exit-code rows from the input are skipped here, since exit rows are rebuilt
                    // by addUscitaRecordToItems.
                    if (!codArticoloCut.startsWith(Constants.XXX_CODICE_USCITA.trim { it <= ' ' })) {

                        val idComanda = comandaInput.idComanda
                        // The first non-null idComanda found is kept only while mIdComanda still
                        // holds "-1"; later values are ignored.
                        if (idComanda != null && mIdComanda.trim { it <= ' ' }.equals(
                                "-1",
                                ignoreCase = true
                            )
                        ) {
                            mIdComanda = idComanda
                        }
                        val codArticoloCut2 = comandaInput.codArticolo.let {
                            // Drops the two-character prefix only when the code is longer than 3
                            // characters; shorter codes are checked as they are.
                            if (it != null && it.length > 3) it.substring(2) else it
                        }

                        val reparto = comandaInput.reparto ?: 0

                        // Articles coded "---" are variations of the previous article
                        if (codArticoloCut2 != null && codArticoloCut2.startsWith("---")) {
                            // A variation row attaches to the last article added, or to the exit
                            // row if no article has followed it yet; it is never added to the list
                            // on its own.
                            comandaBufUscita?.addVariazioni(buildVariazioneFromArticle(comandaInput))
                            Log.v(
                                TAG,
                                "-- isVariazione true: ${comandaInput.deskArticolo} codArticoloCut: $codArticoloCut2"
                            )
                        } else {
                            Log.v(
                                TAG,
                                "-- isVariazione false: ${comandaInput.deskArticolo} codArticoloCut: $codArticoloCut2"
                            )

                            // Later variation rows attach to this article until the next article
                            // or exit row.
                            comandaBufUscita = item.comanda
                            m.add(item)
                        }

                    } //If is not CodiceUscita
                } //If is not empty
            } //If ! nul
        }
        // Sorting by buildInternalKey sets the display order, regardless of the order of the input
        // rows.
        Collections.sort(m, ComandaItemComparator())
        Log.v(TAG, "-- buildComandaItemList: $m")

        return m
    }




    /**
     * Wraps a single input row as a one-element variation list using its description and price.
     */
    private fun buildVariazioneFromArticle(comanda: ListComande_): MutableList<SelezionaArticoliFragment.ArticoliItem.Variazione> {
        val listVar = mutableListOf<SelezionaArticoliFragment.ArticoliItem.Variazione>()
        val variazione = SelezionaArticoliFragment.ArticoliItem.Variazione()
        variazione.variazione = comanda.deskArticolo
        variazione.prezzo = comanda.prezzo
        listVar.add(variazione)
        return listVar
    }
}
