package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {

    private val TAG : String = ""

    private var mRootView: View? = null
    private var mHandler: Handler? = null
    private var mAddToOrderBtn: View? = null

    private var mListArticoli: RecyclerView? = null
    private var mLeftPanel: LinearLayout? = null

    private var mCurrentMenu: MenuWrapper? = null
    private var mCurrentUscita = 0
    private var mCurrentReparto: RepartiWrapper? = null

    private var mCurrentItem: ArticoliItem? = null

    private var isLeftPanelOpen = false

    private var mAdapter: ArticoliListAdapter? = null
    private var mVariazioniFrag: VariazioniFragment? = null

    private var articoliSelectedMap: MutableMap<Int?, MutableMap<String, ArticoliItem>>? = null
    private var mCurrentSelectedMap: MutableMap<String, ArticoliItem>? = null
    private var isModificaArticolo = false

    private var listener: ArticoliSelectedListener? = null

    interface ArticoliSelectedListener {
        fun onArticoliSelected(selectedArticle: ArrayList<ArticoliItem>)
    }

    override fun OnVariazioneArticoloDone(articoloItem: ArticoliItem?, isForClose: Boolean) {
        AnimationUtil.hideLeftPanel(mLeftPanel!!)
        isLeftPanelOpen = false
        // The per-uscita map is created lazily and registered in articoliSelectedMap under
        // mCurrentUscita, so later lookups for the same uscita find it. articoliSelectedMap must
        // already be non-null here.
        if (mCurrentSelectedMap == null) {
            mCurrentSelectedMap = HashMap()
            articoliSelectedMap!!.put(mCurrentUscita, mCurrentSelectedMap!!)
        }

        val selected = mCurrentSelectedMap!![articoloItem!!.internalCode]

        if (selected != null) {
            // Done on an already selected item decrements its quantity by one and drops the entry
            // once it reaches exactly 0.0.
            selected.qta += -1.0
            if (selected.qta == 0.0) mCurrentSelectedMap!!.remove(articoloItem.internalCode)
            if (isForClose) {
                OnVariazioneArticoloDone2(articoloItem)
            } else {
                val articoliItems = buildListArticoliItems(null)
                mAdapter = ArticoliListAdapter(activity, articoliItems)
                mListArticoli!!.adapter = mAdapter
                // After rebuilding the list with the item removed, the hosting activity is closed.
                requireActivity().finish()
            }
        } else {
            OnVariazioneArticoloDone2(articoloItem)
        }

        AnimationUtil.hideKeyboard(activity)
        Log.i(
            TAG,
            "-- <SelezionaArticoliFragment> OnVariazioneArticoloDone" + " isModificaArticolo: " + isModificaArticolo + " isForClose: " + isForClose +
                    ""
        )

        // When editing an existing article and closing, the add-to-order button is clicked
        // programmatically so the edited item is sent without further input.
        if (isModificaArticolo && isForClose){
            mAddToOrderBtn!!.performClick()
        }
    }

    override fun OnVariazioneOrdineDone(noteVariazione: ArticoliItem.Variazione?) {
        AnimationUtil.hideLeftPanel(mLeftPanel!!)

        //il prezzo non deve essere obbligatorio nelle note dell ordine, cmoè possiamo scrivere solo note senza prezzo
        if (noteVariazione != null) {
            val variazione = noteVariazione.variazione!!
            // A note made only of whitespace or control characters is ignored and the order
            // listener is not called.
            variazione.trim { it <= ' ' }.run {
                if (this.length > 0) {
                    val articoloItem = buildArticoloForNotaOrdine(noteVariazione)

                    isLeftPanelOpen = false
                    AnimationUtil.hideKeyboard(activity)

                    val itemList = ArrayList<ArticoliItem>()
                    // The note line is added after all currently selected items, so it comes last
                    // in the list passed to the listener.
                    addAllSelectedItemsToOrder(itemList)
                    itemList.add(articoloItem)
                    if (listener != null) listener!!.onArticoliSelected(itemList)
                }
            }
        }

        Log.i(TAG, "-- <SelezionaArticoliFragment> OnVariazioneOrdineDone called")
    }

    private fun buildArticoloForNotaOrdine(variazione: ArticoliItem.Variazione): ArticoliItem {
        val item = ArticoliItem(mCurrentUscita, Articoli())
        item.articolo!!.deskArt = variazione.variazione
        var freeCode: String = Constants.XXX_FREENOTA

        // A zero price selects the no-quantity free code; a null price keeps XXX_FREENOTA.
        if (variazione.prezzo == 0.0) freeCode = Constants.XXX_FREEDESKNOQTA
        // Department 1 is the fallback; if the note's reparto or numReparto is null or not a
        // number, the exception is only logged and 1 is kept.
        var reparto = 1
        try {
            reparto = variazione.reparto!!.numReparto!!.toInt()
        } catch (th: Throwable) {
            th.printStackTrace()
        }

        // The price is set only when it is strictly positive, so notes without a price stay valid,
        // as the comment in OnVariazioneOrdineDone requires.
        if (variazione.prezzo != null && variazione.prezzo!! > 0) {
            item.articolo!!.setPrezzo(variazione.prezzo)
        }

        // The reparto number is zero-padded to two digits, so 3 becomes "03"; a value of 100 or
        // more stays three digits and uses up more of the 13-character limit.
        var codeReparto = String.format("%02d", reparto)
        codeReparto += freeCode
        // The result is capped at 13 characters; e.g. reparto 3 gives "03" followed by freeCode,
        // and any characters past the 13th are dropped.
        if (codeReparto.length > 13) {
            codeReparto = codeReparto.substring(0, 13)
        }

        item.articolo!!.codArt = codeReparto
        item.articolo?.nota = "S"
        item.articolo!!.reparto = reparto
        item.qta = 1.0

        Log.v(TAG, "-- buildArticoloForNotaOrdine: $item")

        return item
    }

    private fun updateArticoli(articoloItem: ArticoliItem) {
        var selectItem: ArticoliItem?
        for (item in mAdapter!!.itemList!!) {
            val codItem = articoloItem.internalCode
            val codRif = item.internalCode
            // Codes are compared ignoring case; items with a null internalCode never match.
            if (codItem != null && codRif != null && codItem.equals(codRif, true)) {
                if (mCurrentSelectedMap == null) {
                    mCurrentSelectedMap = HashMap()
                    articoliSelectedMap!!.put(mCurrentUscita, mCurrentSelectedMap!!)
                }

                val selected = mCurrentSelectedMap!![codItem]
                if (selected == null) {
                    selectItem = item.clone()

                    val ll = articoloItem.variazioni
                    selectItem!!.variazioni = if (ll != null && ll.size > 0) ll else null
                    selectItem.variazioniNorm = if (ll != null && ll.size > 0) articoloItem.variazioniNorm else null

                    // A newly matched item is stored only when it carries at least one variation;
                    // otherwise the clone is discarded.
                    if (selectItem.variazioni != null) {
                        selectItem.qta = 1.0
                        mCurrentSelectedMap!!.put(codItem, selectItem)
                    }
                } else {
                    val ll = articoloItem.variazioni
                    selectItem = selected
                    selectItem.variazioni = if (ll != null && ll.size > 0) ll else null
                    selectItem.variazioniNorm = if (ll != null && ll.size > 0) articoloItem.variazioniNorm else null
                }
            }
        }
    }

    private fun updateArticoli2(articoloItem: ArticoliItem) {
        articoloItem.qta = 1.0
        // Replaces any entry with the same internalCode and resets its quantity to 1.
        // mCurrentSelectedMap must already exist.
        mCurrentSelectedMap!![articoloItem.internalCode] = articoloItem

        Log.v(TAG, "-- updateArticoli2: " + articoloItem.variazioniNorm)
    }

    private fun setSubArticle(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.subArticle!!.setOnClickListener {
            decreaseArticleSelected(
                customViewHolder,
                item
            )
        }
    }

    private fun decreaseArticleSelected(customViewHolder: ViewHolder, item: ArticoliItem) {
        val qty = customViewHolder.qtaArticolo!!.text.toString()
        var quantity = 0.0

        // An empty field or "0" leaves quantity at 0, which only unchecks the item. A field
        // reading "0.0" does not match "0", so it would be decremented to -1.0.
        if (qty.isNotEmpty() && !qty.equals("0", true)) {
            quantity = qty.toDouble() + -1.0
            customViewHolder.qtaArticolo!!.text = quantity.toString()
            mCurrentSelectedMap?.run {
                mCurrentSelectedMap?.get(item.internalCode)?.qta = quantity
            }
        }

        if (quantity <= 0.0) {
            customViewHolder.checkArticolo!!.isChecked = false
        }
    }

    private fun setVariazioniBtn(customViewHolder: ViewHolder, item: ArticoliItem) {

        customViewHolder.addVariazione!!.setOnClickListener {

            // The button toggles the panel; the open state is the value returned by each branch.
            isLeftPanelOpen = if (!isLeftPanelOpen) {

                customViewHolder.fastQtaPanel!!.collapse()
                AnimationUtil.showLeftPanel(mLeftPanel!!)
                // The variations fragment is prepared 100 ms after the panel starts opening,
                // preferring the selected copy so its existing variations are shown.
                mHandler!!.postDelayed({

                    val selected  = mCurrentSelectedMap?.get(item.internalCode)
                    selected?.run {
                        prepareFragmentVariazioni(selected)
                    }?: run {
                        prepareFragmentVariazioni(item)
                    }

                }, 100)

                true

            } else {
                AnimationUtil.hideLeftPanel(mLeftPanel!!)
                false
            }
        }
    }

    fun prepareFragmentVariazioniChangePrice(strValue: String) {
        var arguments = arguments
        // The fragment's own arguments Bundle is reused and modified in place when present.
        if (arguments == null) {
            arguments = Bundle()
        }
        arguments.putSerializable(VariazioniFragment.ARG_REPARTO, mCurrentReparto)
        arguments.putSerializable(VariazioniFragment.ARG_CUR_MENU, mCurrentMenu)
        arguments.putSerializable(VariazioniFragment.ARG_CUR_USCITA, mCurrentUscita)
        arguments.putSerializable(VariazioniFragment.ARG_CUR_CATEGORIA, mCurrentReparto)

        mVariazioniFrag = VariazioniFragment.newInstance(null, null)
        mVariazioniFrag!!.setArguments(arguments)
        mVariazioniFrag!!.setListener(this)

        val deskArt = mCurrentItem?.articolo?.deskArt
        val prezzo: Double? = mCurrentItem?.articolo?.prezzo

        // Without a selected article, the panel is closed and an error is shown instead of opening
        // the variations fragment.
        if (deskArt == null) {
            AnimationUtil.hideLeftPanel(mLeftPanel!!)
            AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_sel_articolo))
            return
        }
        // Nothing further happens when the current article has no price.
        prezzo?.run {
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.replace(R.id.frag_selez_articoli_left_panel, mVariazioniFrag!!)
            Util.commitIfActivityAlive(activity, transaction)

            RemoveArticleSelected(mCurrentItem!!.clone())

            mVariazioniFrag?.ImpostaArticoloSelezionato(deskArt, this)
        }
    }
}
