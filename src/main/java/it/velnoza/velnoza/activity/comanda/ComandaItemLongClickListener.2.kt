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
 * Long-press handler for a KDS comanda row: opens the bottom panel to enter a negative correction
 * (rettifica) of the pressed article.
 */
class ComandaItemLongClickListener(
    private val item: ComandaFragment_KDS.ComandaItem,
    private val kds: ComandaFragment_KDS,
    private val customViewHolder: ComandaFragment_KDS.ViewHolder
) :
    View.OnLongClickListener {
    /**
     * Always returns false, so the long press is never reported as consumed, even when the panel
     * is shown.
     */
    override fun onLongClick(v: View): Boolean {
        // A null isPrinted or inviato counts as false.
        val isPrinted = if (item.comanda!!.isPrinted != null) item.comanda!!.isPrinted!! else false
        val isInviato = if (item.comanda!!.inviato != null) item.comanda!!.inviato!! else false

        // Se è stata stampata, non può essere rettificata
        if (isPrinted) {
            return false
        }

        // le righe di uscita non possono essere rettificate
        val codArticolo = if (item.comanda!!.codArticolo != null) item.comanda!!.codArticolo!! else ""
        // A null codArticolo becomes "", which never matches the uscita prefix, so such rows stay
        // correctable.
        if (codArticolo.startsWith(Constants.XXX_CODICE_USCITA)) {
            return false
        }

        val sManager = SessionManager.instance(
            kds.activity
        )!!
        val livelloCam = sManager.livelloCam
        // With the panel already open the press does nothing, so a correction in progress is not
        // overwritten.
        if (!kds.isBottomPanelVisible) {
            // Only levels 0 to 2 may correct; a null level gets the same error as a level of 3 or
            // more.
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

        kds.mBtnSpostaUscita!!.visibility = View.GONE
        kds.mDuplicaBtn!!.visibility = View.GONE

        // l'accordion di spostaUscita può essere aperto, quindi lo chiudo
        if (kds.mSpostaUscitaAccordion!!.isExpanded) {
            kds.mBtnSpostaUscitaArrow!!.animate().rotationBy(180f).setDuration(200)
            kds.mSpostaUscitaAccordion!!.collapse()
        }

        // sommo le qta di tutte le righe con lo stesso articolo
        val rett_cod = item.comanda!!.codArticolo
        // Ceiling for the correction: sum of qta over every listed row with the same codArticolo,
        // e.g. rows of 2 and 3 give 5.
        var maxQta = 0.0
        val cbItems = kds.mAdapter!!.itemList
        if (cbItems != null && cbItems.size > 0) {
            for (cb in cbItems) {
                val cb_cod = cb.comanda!!.codArticolo
                // Rows without a code, or a pressed row without one, add nothing, so the sum stays
                // 0 and the panel is hidden.
                if (cb_cod != null && rett_cod != null) {
                    if (cb_cod == rett_cod) {
                        Log.i(kds.TAG, "-- prepareBottomPanel4Rettifica: codArt found: " + cb_cod)
                        // Adds negative quantities too, so earlier corrections lower the ceiling,
                        // e.g. 5 and -2 give 3.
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
                    // Quantity never goes below 1, e.g. 1.50 minus one gives 0.50, which is raised
                    // to 1.00.
                    if (new_qta <= 0) {
                        new_qta = 1.0 // minimo è sempre uno....
                    }
                    kds.mChangeQtaQta!!.text = String.format("%.2f", new_qta)
                }
            })
            val finalMaxQta = maxQta
            kds.mChangeQtaMore!!.setOnClickListener(View.OnClickListener {
                val num = kds.mChangeQtaQta!!.text.toString().replace(",", ".").trim()
                val iQta = num.toDouble()
                // The check uses the value before adding, so 4.50 with a ceiling of 5 becomes
                // 5.50, above the ceiling.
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

    /**
     * Sends the correction as a new row: a copy of the pressed comanda with the chosen quantity
     * negated, e.g. 2 becomes -2.
     */
    private fun actionRettifica() {
        val iQta = kds.mChangeQtaQta!!.text.toString().replace(",", ".")
            .trim().toDouble() * -1 // negativo!
        val z = Comanda()
        item.comanda!!.cloneComanda(z)
        z.qta = iQta
        val cb = kds.ComandaItem()
        cb.comanda = z
        // The copy is reset to not sent and not printed, so it is handled as a new row and is not
        // blocked by the printed check.
        cb.comanda?.inviato = false
        cb.comanda?.isPrinted = false
        cb.reparto = item.reparto
        val cbItems = ArrayList<ComandaFragment_KDS.ComandaItem>()
        cbItems.add(cb)
        kds.doAddComandeToComanda(cbItems)
        kds.hideBottomPanel()
    }

}
