/*
 * Opens a quantity-correction panel when an order line is long-pressed, in two variants, one for
 * ComandaFragment and one for ComandaFragment_KDS. Each listener checks the line's printed flag,
 * whether its article code starts with Constants.XXX_CODICE_USCITA, and the session's livelloCam.
 * If the line is allowed, it adds up the quantities of every listed line with the same article
 * code to get the upper limit. It then fills the fragment's shared bottom panel and rebinds the
 * panel's minus, plus and done buttons to this item. Done clones the line with a negated quantity,
 * passes it to the fragment's doAddComandeToComanda and hides the panel.
 */
package it.velnoza.velnoza.activity.comanda

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log

/**
 * Long-press handler for one row of ComandaFragment; it keeps the row's item and the fragment
 * whose bottom panel it drives.
 */
internal class ComandaItemLongClickListener(
    private val item: ComandaFragment.ComandaItem,
    private val fragment: ComandaFragment,
    private val customViewHolder: ComandaFragment.ViewHolder
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        // A null printed or sent flag counts as false.
        val isPrinted = if (item.comanda!!.isPrinted != null) item.comanda!!.isPrinted else false
        val isInviato = if (item.comanda!!.inviato != null) item.comanda!!.inviato else false
        // A null article code becomes "", so this is never null and is true only for codes
        // starting with the uscita prefix.
        val isCodArticoloContoUscitaDiCassa: Boolean? =
            (if (item.comanda!!.codArticolo != null) item.comanda!!.codArticolo else "")?.startsWith(Constants.XXX_CODICE_USCITA)

        val manager = SessionManager.instance(fragment.activity)
        val permessoBtnLivelloUtente = manager!!.livelloCam
        // Entry needs a closed panel and either a livelloCam of 4 or less, or a line that is
        // neither printed nor an uscita code. Example: livelloCam 5 on an unprinted normal line
        // reaches the error branch, while livelloCam 5 on a printed line does nothing.
        if (((permessoBtnLivelloUtente != null && permessoBtnLivelloUtente <= 4) || (isPrinted != true && isCodArticoloContoUscitaDiCassa != true)) && !fragment.isBottomPanelVisible) {
            if (permessoBtnLivelloUtente != null && permessoBtnLivelloUtente <= 4) {
                fragment.hideFloatingButton()
                // The panel opens only for a positive sum; for zero or less,
                // prepareBottomPanel4Rettifica has already hidden it.
                val maxQta = prepareBottomPanel4Rettifica(customViewHolder, item)
                if (maxQta > 0)
                    AnimationUtil.showBottomPanel(fragment.mBottomPanel!!)
            } else {
                val text = fragment.getString(R.string.err_livello_utente)
                AnimationUtil.showErrorSnackBar(fragment.mRootView, text)
                fragment.hideFloatingButton()
                fragment.hideBottomPanel()
            }
        }

        // Returning false leaves the long press unconsumed for the view's other handlers.
        return false
    }

    /**
     * Returns the summed quantity of lines sharing the pressed line's article code. When the sum
     * is zero or less it hides the panel and returns before the buttons are rebound.
     */
    private fun prepareBottomPanel4Rettifica(
        customViewHolder: ComandaFragment.ViewHolder,
        item: ComandaFragment.ComandaItem
    ):Double {

        //region COLLAPSE & HIDE SPOSTA USCITA PANEL
        fragment.mBtnSpostaUscita!!.visibility = View.GONE
        fragment.mDuplicaBtn!!.visibility = View.GONE
        fragment.mChangePostoBtn!!.visibility = View.GONE

        // The arrow turns half a turn together with the collapse, so it stays in step with the
        // accordion.
        if (fragment.mSpostaUscitaAccordion!!.isExpanded) {
            fragment.mBtnSpostaUscitaArrow!!.animate().rotationBy(180f).duration = 200
            fragment.mSpostaUscitaAccordion!!.collapse()
        }
        //endregion
        //region SET MAX QTA
        val codArticolo = item.comanda!!.codArticolo
        val itemList = fragment.mAdapter!!.itemList
        // Starts at 0.0 and is only ever added to, so it stays non-null, which the !! check after
        // the loop relies on.
        var maxQta: Double? = 0.0
        if (itemList != null && itemList.size > 0) {
            for (iitem in itemList) {
                // A null code on either side never matches. Example: matching lines of 2.0 and 1.0
                // give a limit of 3.0.
                if (iitem.comanda!!.codArticolo != null && codArticolo != null && iitem.comanda!!.codArticolo == codArticolo) {
                    Log.i(fragment.TAG, "-- prepareBottomPanel4Rettifica: codArt found: " + iitem.comanda!!.codArticolo)
                    if (maxQta != null)
                        maxQta += iitem.comanda!!.qta!!
                    else
                        maxQta = null
                }
            }
        }
        Log.i(fragment.TAG, "-- prepareBottomPanel4Rettifica: max qta: $maxQta")
        if (maxQta!! <= 0) {
            fragment.hideBottomPanel()
            return maxQta
        }
        //endregion
        fragment.mChangeQtaDesc!!.text = item.comanda!!.deskArticolo
        // Every correction starts at 1, whatever the limit.
        fragment.mChangeQtaQta!!.text = "1"
        //region listener -/+
        fragment.mChangeQtaLess!!.setOnClickListener {
            var sQta = fragment.mChangeQtaQta!!.text.toString()
            // The text is re-read on each tap. Commas become dots because String.format uses the
            // default locale, which may write a comma as the decimal separator.
            sQta = sQta.replace(",", ".")
            sQta = sQta.trim { it <= ' ' }
            var qta = java.lang.Double.parseDouble(sQta)
            // Minus never goes below 1: 3.00 becomes 2.00, and 1.00 computes 0 and resets to 1.00.
            // A value of 0 or less is left unchanged.
            if (qta > 0) {
                qta -= 1.0
                if (qta <= 0) qta = 1.0
                fragment.mChangeQtaQta!!.text = String.format("%.2f", qta)
            }
        }
        // Copied into a val so the plus lambda captures a fixed limit.
        val limiteQta: Double = maxQta
        fragment.mChangeQtaMore!!.setOnClickListener {
            var sQta = fragment.mChangeQtaQta!!.text.toString()
            sQta = sQta.replace(",", ".")
            sQta = sQta.trim { it <= ' ' }
            var qta = java.lang.Double.parseDouble(sQta)
            // Plus adds 1 only while the value is below the limit: with a limit of 3, the value
            // goes 1 to 2.00 to 3.00, then 3 < 3 stops it.
            if (qta < limiteQta) {
                qta += 1.0
                fragment.mChangeQtaQta!!.text = String.format("%.2f", qta)
            }
        }
        //endregion
        setDoneBtn()
        return maxQta
    }

    /**
     * setOnClickListener keeps only one listener, so rebinding here replaces whatever item the
     * shared done button served before.
     */
    private fun setDoneBtn() {
        Log.i(fragment.TAG, "-- <ComandaFragment> done btn called")
        fragment.mChangeQtaDone!!.setBackgroundColor(
            ContextCompat.getColor(
                fragment.activity!!,
                R.color.bgTableBusy
            )
        )
        fragment.mChangeQtaDone!!.setTextColor(Color.WHITE)
        fragment.mChangeQtaDone!!.setText(R.string.btn_rettifica)
        fragment.mChangeQtaDone!!.setOnClickListener { actionRettifica() }
    }
    private fun actionRettifica() {
        var sQta = fragment.mChangeQtaQta!!.text.toString()
        sQta = sQta.replace(",", ".")
        sQta = sQta.trim { it <= ' ' }
        var qta = java.lang.Double.parseDouble(sQta)
        // a correction is a copy of the line with negative quantity
        qta *= (-1).toDouble()
        //region build comanda
        val comanda = Comanda()
        // The new line is filled from the pressed one, then only qta, inviato and isPrinted are
        // overwritten, so it carries false for both flags.
        item.comanda!!.cloneComanda(comanda)
        comanda.qta = qta
        val itemNew=fragment.ComandaItem()
        itemNew.comanda = comanda
        itemNew.comanda!!.inviato = false
        itemNew.comanda!!.isPrinted = false
        itemNew.reparto = item.reparto
        val comandeRettificaList = ArrayList<ComandaFragment.ComandaItem>()
        comandeRettificaList.add(itemNew)
        //endregion
        fragment.doAddComandeToComanda(comandeRettificaList)
        fragment.hideBottomPanel()
    }
}

/**
 * Same correction flow for ComandaFragment_KDS, but printed lines and uscita codes return early
 * and silently, before the session is read. Only a livelloCam below 3 opens the panel.
 */
class BindLongClickListener(
    private val item: ComandaFragment_KDS.ComandaItem,
    private val kds: ComandaFragment_KDS,
    private val customViewHolder: ComandaFragment_KDS.ViewHolder
) :
    View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val isPrinted = if (item.comanda!!.isPrinted != null) item.comanda!!.isPrinted!! else false
        val isInviato = if (item.comanda!!.inviato != null) item.comanda!!.inviato!! else false

        // Se è stata stampata, non può essere rettificata
        if (isPrinted) {
            return false
        }

        // le righe di uscita non possono essere rettificate
        val codArticolo = if (item.comanda!!.codArticolo != null) item.comanda!!.codArticolo!! else ""
        if (codArticolo.startsWith(Constants.XXX_CODICE_USCITA)) {
            return false
        }

        val sManager = SessionManager.instance(
            kds.activity
        )!!
        val livelloCam = sManager.livelloCam
        // If the panel is already visible, the press does nothing.
        if (!kds.isBottomPanelVisible) {
            if (livelloCam != null && livelloCam < 3) {
                kds.hideFloatingButton()
                val qtaRett =
                    prepareBottomPanel4Rettifica(customViewHolder, item)
                // se la qtaRett è >0, altrimenti non mostro niente
                if (qtaRett > 0) AnimationUtil.showBottomPanel(kds.mBottomPanel!!)
            } else {
                val err = kds.getString(R.string.err_livello_utente)
                AnimationUtil.showErrorSnackBar(kds.mRootView, err)
                return false
            }
        }
        return false
    }

    /**
     * Setta il bottom panel per la rettifica, settando l'item selezionato,
     * mostro la descrizione articolo, la qta una qta già settata a 1 e
     * i bottoni + e - per settarla. (max è la qta disp data dalla somma di tutte le qta per lo stesso articolo)
     *
     * @param customViewHolder
     * @param item
     */
    private fun prepareBottomPanel4Rettifica(
        customViewHolder: ComandaFragment_KDS.ViewHolder,
        item: ComandaFragment_KDS.ComandaItem
    ): Double {

        // Unlike the ComandaFragment variant, mChangePostoBtn is left as it is.
        kds.mBtnSpostaUscita!!.visibility = View.GONE
        kds.mDuplicaBtn!!.visibility = View.GONE

        // l'accordion di spostaUscita può essere aperto, quindi lo chiudo
        if (kds.mSpostaUscitaAccordion!!.isExpanded) {
            kds.mBtnSpostaUscitaArrow!!.animate().rotationBy(180f).setDuration(200)
            kds.mSpostaUscitaAccordion!!.collapse()
        }

        // sommo le qta di tutte le righe con lo stesso articolo
        val rett_cod = item.comanda!!.codArticolo
        var maxQta = 0.0
        // Same rule as the other variant: the limit is the sum of qta over lines whose non-null
        // code equals rett_cod.
        val cbItems = kds.mAdapter!!.itemList
        if (cbItems != null && cbItems.size > 0) {
            for (cb in cbItems) {
                val cb_cod = cb.comanda!!.codArticolo
                if (cb_cod != null && rett_cod != null) {
                    if (cb_cod == rett_cod) {
                        Log.i(kds.TAG, "-- prepareBottomPanel4Rettifica: codArt found: " + cb_cod)
                        val newQta = cb.comanda!!.qta!!
                        maxQta += newQta
                    }
                }
            }
        }
        Log.i(kds.TAG, "-- prepareBottomPanel4Rettifica: max qta: $maxQta")
        if (maxQta <= 0) { // Non dovrebbe succedere
            kds.hideBottomPanel()
            return maxQta
        } else {
            kds.mChangeQtaDesc!!.text = item.comanda!!.deskArticolo
            kds.mChangeQtaQta!!.text = "1"
            kds.mChangeQtaLess!!.setOnClickListener(View.OnClickListener {
                val num = kds.mChangeQtaQta!!.text.toString().replace(",", ".").trim()
                val iQta = num.toDouble()
                if (iQta > 0) {
                    var new_qta = iQta - 1.0
                    if (new_qta <= 0) {
                        new_qta = 1.0 // minimo è sempre uno....
                    }
                    kds.mChangeQtaQta!!.text = String.format("%.2f", new_qta)
                }
            })
            // Captured by the plus lambda as a fixed limit; plus stops once the value is no longer
            // below it.
            val finalMaxQta = maxQta
            kds.mChangeQtaMore!!.setOnClickListener(View.OnClickListener {
                val num = kds.mChangeQtaQta!!.text.toString().replace(",", ".").trim()
                val iQta = num.toDouble()
                if (iQta < finalMaxQta) {
                    val new_qta = iQta + 1.0
                    kds.mChangeQtaQta!!.text = String.format("%.2f", new_qta)
                }
            })
            // setto anche il bottone di rettifica
            setDoneBtn()
            return maxQta
        }
    }

    /**
     * Aggiumngo l'azione di rettifica al bottone
     */
    private fun setDoneBtn() {
        Log.i(kds.TAG, "-- <ComandaFragment_KDS> done btn called")
        kds.mChangeQtaDone!!.setBackgroundColor(
            ContextCompat.getColor(
                kds.activity!!, R.color.bgTableBusy
            )
        )
        kds.mChangeQtaDone!!.setTextColor(Color.WHITE)
        kds.mChangeQtaDone!!.setText(R.string.btn_rettifica)
        kds.mChangeQtaDone!!.setOnClickListener { actionRettifica() }
    }

    private fun actionRettifica() {
        // Example: "1,00" becomes 1.0 and then -1.0.
        val iQta = kds.mChangeQtaQta!!.text.toString().replace(",", ".")
            .trim().toDouble() * -1 // negativo!
        val z = Comanda()
        item.comanda!!.cloneComanda(z)
        z.qta = iQta
        val cb = kds.ComandaItem()
        cb.comanda = z
        cb.comanda?.inviato = false
        cb.comanda?.isPrinted = false
        cb.reparto = item.reparto
        val cbItems = ArrayList<ComandaFragment_KDS.ComandaItem>()
        cbItems.add(cb)
        kds.doAddComandeToComanda(cbItems)
        kds.hideBottomPanel()
    }

}
