/*
 * Turns a tap on an order row into showing, hiding or filling a bottom editing panel owned by
 * ComandaFragment. onClick decides whether the panel may open for the tapped item, and
 * prepareBottomPanel rewires the fragment's shared panel views so every button acts on this item.
 * The quantity text view is the only store for the edited quantity until actionDone parses it back
 * into the item. actionDone, the seat dialog and the move buttons all refresh the fragment's list
 * and then hide the panel.
 */
package it.velnoza.velnoza.activity.comanda

import android.content.Intent
import android.graphics.Color
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.NumPostoWrapper
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import java.io.Serializable

/**
 * One instance is bound to one item and its row holder, but it writes into views owned by the
 * fragment, so each open panel replaces the listeners set by the previously opened one.
 */
class ComandaItemClickListener(
    private val comandaFragment:ComandaFragment,
    private var item:ComandaFragment.ComandaItem,
    private var customViewHolder: ComandaFragment.ViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        Log.v(comandaFragment.TAG, "-- <ComandaFragment> item.comanda.isPrinted: " + item.comanda!!.isPrinted)
        val isItemPrinted = item.comanda!!.isPrinted == true
        val isItemSent = item.comanda!!.inviato == true
        val NUMTAVOLO_MANDATORIO = Constants.XXX_CODICE_USCITA
        // A null article code becomes an empty string so startsWith does not throw; codes starting
        // with the constant keep the panel closed.
        val isCostiGenericiLayoutClicked = (if (item.comanda!!.codArticolo != null) item.comanda!!.codArticolo else "")!!.startsWith(NUMTAVOLO_MANDATORIO)
        // Printed items and items whose code has that prefix cannot be edited, so the else branch
        // only closes a panel that is already open.
        if (!isItemPrinted && !isCostiGenericiLayoutClicked) {
            val session: SessionManager = SessionManager.instance(comandaFragment.activity)!!
            val livelloCam = session.livelloCam
            // Acts as a toggle: a second tap while the panel is open closes it. A null or above-4
            // livelloCam also closes it instead of opening it.
            if (!comandaFragment.isBottomPanelVisible && livelloCam!=null && livelloCam <= 4) {
                comandaFragment.hideFloatingButton()
                prepareBottomPanel(customViewHolder, item)
                AnimationUtil.showBottomPanel(comandaFragment.mBottomPanel!!)
            } else {
                comandaFragment.hideBottomPanel()
            }
        } else {
            if (comandaFragment.isBottomPanelVisible) {
                comandaFragment.hideBottomPanel()
            }
        }
    }

    private fun prepareBottomPanel(holder: ComandaFragment.ViewHolder, item: ComandaFragment.ComandaItem) {

        // mSpostaUscitaSubMenu
        comandaFragment.mSpostaUscitaAccordion!!.let {
            // The arrow is turned back and the accordion collapsed so the panel always reopens
            // with the move submenu closed.
            if (it.isExpanded) {
                comandaFragment.mBtnSpostaUscitaArrow!!.animate()
                    .rotationBy(180f)
                    .setDuration(200)
                it.collapse()
            }
        }

        // Prepare bottom panel comanda item
        comandaFragment.mChangeQtaDesc!!.text = item.comanda!!.deskArticolo
        // The quantity is formatted with two decimals in the default locale, which may use a
        // comma; later parsers swap ',' for '.' so "2,00" reads back as 2.0.
        comandaFragment.mChangeQtaQta!!.text = String.format("%.2f", item.comanda!!.qta)
        comandaFragment.mChangeQtaLess!!.setOnClickListener {                v ->
            val qta = comandaFragment.mChangeQtaQta!!.text.toString().trim { it <= ' ' }.replace(',', '.').toDouble()
            if (qta > 0) {
                // Decreases by one but clamps at zero. For example, 3.00 becomes 2.00, 0.50
                // becomes 0.00, and at 0.00 nothing changes.
                comandaFragment.mChangeQtaQta!!.setText(String.format("%.2f", if (qta - 1 < 0) 0.0 else qta - 1))
            }
        }
        comandaFragment.mChangeQtaMore!!.setOnClickListener {                v ->
            val qta = comandaFragment.mChangeQtaQta!!.text.toString().trim { it <= ' ' }.replace(',', '.').toDouble()
            comandaFragment.mChangeQtaQta!!.setText(String.format("%.2f", qta + 1))}
        comandaFragment.mBtnSpostaUscita!!.setVisibility(View.VISIBLE)
        comandaFragment.mDuplicaBtn!!.setBackgroundResource(R.drawable.bg_button_light)
        comandaFragment.mDuplicaBtn!!.setTextColor(Color.WHITE)
        comandaFragment.mChangePostoBtn!!.setBackgroundResource(R.drawable.bg_button_light)
        comandaFragment.mChangePostoBtn!!.setTextColor(Color.WHITE)
        comandaFragment.mChangeQtaDone!!.setBackgroundResource(R.drawable.bg_button_light)
        comandaFragment.mChangeQtaDone!!.setTextColor(Color.WHITE)
        comandaFragment.mChangeQtaDone!!.setText(R.string.btn_done)
        // Confirming writes the displayed quantity into the item; until then +/- only change the
        // text.
        comandaFragment.mChangeQtaDone!!.setOnClickListener {                v ->
                    actionDone()
        }
        setModificaBtn(item)
        comandaFragment.mSpostaUscita1!!.setOnClickListener(SpostaInUscita1ClickListener(item,this))
        comandaFragment.mSpostaUscita2!!.setOnClickListener(SpostaInUscita2ClickListener(item,this))
        comandaFragment.mSpostaUscita3!!.setOnClickListener(SpostaInUscita3ClickListener(item,this))
        comandaFragment.mSpostaUscita4!!.setOnClickListener(SpostaInUscita4ClickListener(item,this))
        // Moves to 5 and 6 are handled inline. They set uscita and then call actionDone, so any
        // pending quantity change is saved together with the move.
        comandaFragment.mSpostaUscita5!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                spostaInUscita(5, item)
            }
            private fun spostaInUscita(uscita: Int, item: ComandaFragment.ComandaItem) {
                item.comanda!!.uscita = uscita
                actionDone()
            }
        })
        comandaFragment.mSpostaUscita6!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                spostaInUscita(6, item)
            }
            private fun spostaInUscita(uscita: Int, item: ComandaFragment.ComandaItem) {
                item.comanda!!.uscita = uscita
                actionDone()
            }
        })
        comandaFragment.mSpostaUscita7!!.setOnClickListener(SpostaInUscita7ClickListener(item,this))
        comandaFragment.mSpostaUscita8!!.setOnClickListener(SpostaInUscita8ClickListener(item,this))
        comandaFragment.mSpostaUscita9!!.setOnClickListener(SpostaInUscita9ClickListener(item,this))
    }

    private fun setModificaBtn(item: ComandaFragment.ComandaItem) {
        val session: SessionManager = SessionManager.instance(comandaFragment.activity)!!
        // The seat list is read here for the dialog entries; the callback reads the list again
        // from the session by the same index.
        val listNumPosto = session.listNumPosto
        comandaFragment.mDuplicaBtn!!.setVisibility(View.VISIBLE)
        // Opens SelezionaArticoliActivity with the serialized order line and the fragment's level.
        // The result comes back to ComandaActivity under REQ_CODE_SELECT_ARTICOLI.
        comandaFragment.mDuplicaBtn!!.setOnClickListener(View.OnClickListener { // Riapre i layout per modificare la comanda
            Log.i(comandaFragment.TAG, "-- <ComandaFragment> modifica btn called")
            val mainActivity: ComandaActivity = (comandaFragment.activity as ComandaActivity?)!!
            // The flag is cleared before the new activity starts.
            mainActivity.isDisimpegnaToBeCalled = false
            val intent: Intent = Intent(comandaFragment.activity, SelezionaArticoliActivity::class.java)
            intent.putExtra("comanda", item.comanda as Serializable?)
            intent.putExtra("livello", comandaFragment.iLivelloCam)
            comandaFragment.activity!!.startActivityForResult(intent, ComandaActivity.REQ_CODE_SELECT_ARTICOLI)
            comandaFragment.hideBottomPanel()
        })
        comandaFragment.mChangePostoBtn!!.setVisibility(View.VISIBLE)
        comandaFragment.mChangePostoBtn!!.setOnClickListener(View.OnClickListener {
            Log.i(comandaFragment.TAG, "-- <ComandaFragment> modifica btn called")
            MaterialDialog.Builder(comandaFragment.activity!!)
                .title(R.string.label_posto)
                .items(listNumPosto)
                .dividerColor(Color.DKGRAY)
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(
                        dialog: MaterialDialog?,
                        itemView: View?,
                        which: Int,
                        text: CharSequence?
                    ) {
                        try {
                            val numPostoWrapper: NumPostoWrapper =
                                SessionManager.instance(comandaFragment.activity)!!
                                    .listNumPosto.get(which) as NumPostoWrapper
                            // The seat number is zero-padded to two digits, for example 3 becomes
                            // "03".
                            item.comanda!!.numPosto = String.format("%02d", numPostoWrapper.numPosto)
                            comandaFragment.setListaComande()
                            comandaFragment.doAddComandeToComanda(comandaFragment.lastItemsAdded)
                            Log.v(
                                comandaFragment.TAG, "-- Selected mChangePostoBtn: $numPostoWrapper"
                            )
                        } catch (e: Exception) {
                            AnimationUtil.showErrorSnackBar(
                                comandaFragment.mRootView,
                                "ERROR ###"
                            )
                        }
                    }
                }).show()
            // show() does not wait for a choice, so the panel hides at once and the selection
            // callback runs later.
            comandaFragment.hideBottomPanel()
        })
    }

    /**
     * Public so the move listeners that receive this instance can commit their change through it.
     */
    fun actionDone() {

        // Parses the same text the +/- buttons edit; the comma swap undoes locale formatting.
        val qta = comandaFragment.mChangeQtaQta!!.text.toString().trim { it <= ' ' }.replace(',', '.').toDouble()
        item.comanda!!.qta = qta
        // A quantity of exactly zero marks the item for removal and drops it from lastItemsAdded
        // before the refresh, so the list passed on below no longer contains it.
        if (qta == 0.0) {
            item.isToRemove = true
            comandaFragment.lastItemsAdded.remove(item)
        }
        comandaFragment.setListaComande()
        comandaFragment.doAddComandeToComanda(comandaFragment.lastItemsAdded)
        comandaFragment.hideBottomPanel()
    }
}
