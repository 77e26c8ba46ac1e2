/*
 * Lists the session's articles for the current reparto and menu in a RecyclerView and lets the
 * user set quantities and variazioni per uscita before passing the selection to a listener.
 * Selections live in articoliSelectedMap, which holds one map per uscita keyed by the article's
 * internal code. mCurrentSelectedMap points at the map of the uscita picked in the header, and
 * every row bind reads it to set the highlight, quantity and check state. Row taps, quick-quantity
 * buttons and the checkbox write into that map, while a VariazioniFragment in the left panel
 * reports back through OnVariazioneArticoloDone and OnVariazioneOrdineDone. Text search and
 * barcode scans rebuild the list from mArticoli through reloadArticoli, and the add-to-order
 * button flattens every uscita's map, stamps the chosen posto and calls onArticoliSelected.
 */
package it.velnoza.velnoza.activity.comanda

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.aakira.expandablelayout.ExpandableLayout
import com.google.zxing.integration.android.IntentIntegrator
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.NumPostoWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.DeviceInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import java.util.ArrayList
import java.util.LinkedHashMap
import it.velnoza.velnoza.Constants
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatCheckBox
import it.velnoza.velnoza.manager.SessionManager
import java.io.Serializable
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import it.velnoza.velnoza.bean.Comanda
import android.text.Editable
import android.text.TextWatcher
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Looper
import androidx.cardview.widget.CardView
import it.velnoza.velnoza.BuildConfig
import java.text.NumberFormat
import java.util.Collections
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.apache.commons.lang3.StringUtils
import java.util.Currency

/**
 * Views, listeners and the adapter exist only after onCreateView has run initFragment on a live
 * activity, so the row and header callbacks below assume they are set.
 */
class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {

    /**
     * Uscita number used as the key into articoliSelectedMap and stamped on newly created
     * ArticoliItem objects; setHeaderButtons takes its first value from the session, and the
     * header accordion buttons switch it between 1 and 9.
     */
    private var mCurrentUscita = 0

    private val TAG: String = SelezionaArticoliFragment::class.java.simpleName

    private var mParam1: String? = null

    private var mParam2: String? = null

    /**
     * Receives the final selection from the add-to-order button and from order notes; callers
     * check it for null, and onDetach clears it.
     */
    var listener: ArticoliSelectedListener? = null

    /**
     * Set in onAttach only when the host implements OverlayLoader; showOverlay and hideOverlay do
     * nothing while it is null.
     */
    private var mOvlLoader: OverlayLoader? = null

    /**
     * Working copy of the session's articles, each a clone whose position is its index.
     * OnVariazioneArticoloDone2 inserts variant copies into it, and every list build reads from
     * it.
     */
    private var mArticoli: MutableList<Articoli> = ArrayList()

    /**
     * Handler per le azioni ritardate
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Indica il menu corrente
     */
    private var mCurrentMenu: MenuWrapper? = null

    /**
     * Replaced by a new adapter on every list rebuild, so code that walks mAdapter.itemList sees
     * the list currently shown.
     */
    private var mAdapter: ArticoliListAdapter? = null

    /**
     * Created once in setArticoliList and kept when adapters are swapped;
     * findArticoloForComandaAndGO uses it to reach the on-screen row at a position.
     */
    private var mLayoutManager: LinearLayoutManager? = null

    /**
     * True when editing an existing comanda or after a barcode result list is built. While it is
     * true, a variation confirmed with isForClose also clicks the add-to-order button, which sends
     * the order at once.
     */
    private var isModificaArticolo: Boolean = false

    /**
     * Last article touched by a row tap or a fresh check. The change-price flow reads its
     * description and price.
     */
    private var mCurrentItem: ArticoliItem? = null

    /**
     * Categoria/Reparto corrente
     */
    private var mCurrentReparto: RepartiWrapper? = null

    /**
     * Selections of every uscita: an uscita number maps to an internal-code map of selected items
     * with their quantity and variazioni. Because it is a LinkedHashMap,
     * addAllSelectedItemsToOrder walks the uscite in the order their maps were first registered.
     */
    var articoliSelectedMap: MutableMap<Int, MutableMap<String?, ArticoliItem>>? = LinkedHashMap()

    /**
     * Alias of the articoliSelectedMap entry for mCurrentUscita, so writes through it land in the
     * shared structure. Paths that find it null create a HashMap and register it under
     * mCurrentUscita before writing.
     */
    var mCurrentSelectedMap: MutableMap<String?, ArticoliItem>? = LinkedHashMap()

    /**
     * Numero posto corrente
     */
    private var mCurrentNumPosto: NumPostoWrapper? = null

    /**
     * Indica se il pannello sinistro è aperto
     */
    private var isLeftPanelOpen = false

    /**
     * User level read from SelezionaArticoliActivity in onCreate, and null under any other host.
     * The note and change-price buttons compare it with 3.
     */
    private var iLivelloCam: Int? = null

    /**
     * True while the search field is open. showSearchPanel sets it with a delay so that the
     * keyboard listener cannot close the search before the keyboard has appeared.
     */
    private var isSearchOpen: Boolean = false

    /**
     * Set to true when the fragment opens straight into a QR scan.
     */
    private var mChiudi = false

    /**
     * Marks that the next text change in the search field carries a scanned code. reloadArticoli
     * resets it on that first change and matches on EAN instead of description.
     */
    private var isBarCodeSearh = false

    /**
     * The VariazioniFragment currently placed in the left panel; it is created again each time the
     * panel content is prepared.
     */
    private var mVariazioniFrag: VariazioniFragment? = null

    /**
     * Root view del fragment
     */
    private var mRootView: View? = null

    /**
     * Bottone back nell'header
     */
    private var mBackBtn: ImageView? = null

    /**
     * Search input. Its TextWatcher rebuilds the list on every change, so setText calls from this
     * class also trigger a reload.
     */
    private var mSearchArea: EditText? = null

    /**
     * Label  Categoria
     */
    private var mCategoria: TextView? = null

    /**
     * Label Menu
     */
    private var mMenu: TextView? = null

    private var mTextNumPosto: TextView? = null

    /**
     * Label  Uscita
     */
    private var mUscita: TextView? = null

    private var mListArticoli: RecyclerView? = null

    /**
     * Bottone con la scritta Menu (apre lista/diag)
     */
    private var mBtnMenu: View? = null

    /**
     * Bottone con la scritta Categoria (apre lista/diag)
     */
    private var mBtnCategoria: View? = null

    /**
     * Container for VariazioniFragment. It is shown and hidden through AnimationUtil, and
     * isLeftPanelOpen tracks its state for the back button and the row variazioni button.
     */
    private var mLeftPanel: LinearLayout? = null

    private var mBtnSearch: View? = null

    private var mBtnBarCode: View? = null

    private var mAddToOrderBtn: View? = null

    /**
     * Bottone della customizzazione dell'articolo
     */
    private var mAddNoteBtn: View? = null

    /**
     * The nine buttons inside the uscita accordion; setPanelUscite gives each one its uscita
     * number, from 1 to 9.
     */
    private var mUscita4: View? = null

    private var mUscita5: View? = null

    private var mUscita6: View? = null

    private var mUscita2: View? = null

    private var mUscita3: View? = null

    private var mUscita1: View? = null

    private var mUscita7: View? = null

    private var mUscita8: View? = null

    private var mUscita9: View? = null

    /**
     * Bottone con la scritta Uscita (apre lista/diag)
     */
    private var mBtnUscita: View? = null

    /**
     * Bottone per la selezione del numero di posto
     */
    private var mBtnNumPosto: View? = null

    /**
     * Same view id as mBtnNumPosto; both receive the posto picker listener.
     */
    private var mNumPosto: View? = null

    /**
     * Row of header buttons, hidden while the search field is shown and restored by
     * hideSearchPanel.
     */
    private var mButtonPanel: View? = null

    /**
     * Accordion that holds the uscita buttons. Most header and row actions collapse it first, so
     * only one panel stays open.
     */
    private var mCambiaUscitaAccordion: ExpandableLayout? = null

    private var mCambiaUscitaAccordionBody: View? = null

    /**
     * Bottone variazioni prezzo articoli
     */
    private var mAChgPriceBtn: View? = null

    /**
     * Listener per comunicare al chiamante gli articoli selezionati
     */
    interface ArticoliSelectedListener {
    // Segnala al chiamante gli articoli selezionati da inserire nell'ordine.
    fun onArticoliSelected(selectedArticle : ArrayList<ArticoliItem>)
    }

    companion object {
    private val ARG_PARAM1 = "param1"

    private val ARG_PARAM2 = "param2"

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param iLivello Level, stored only when not null.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SelezionaArticoliFragment.
     */
    @JvmStatic
    fun newInstance(
        iLivello: Int?, param2: String?
    ): SelezionaArticoliFragment {
        val fragment = SelezionaArticoliFragment()
        val args = Bundle()
        if (null != iLivello) args.putInt(ARG_PARAM1, iLivello)
        args.putString(ARG_PARAM2, param2)
        fragment.arguments = args
        return fragment
    }

    private val COLOR_DISABLED: Int = Color.parseColor("#C9C5C5")
    }

    /**
     * Handles the ZXing result started by scanFromFragment. Only IntentIntegrator.REQUEST_CODE is
     * processed; null content means the scan was cancelled, and any other content becomes a
     * barcode search.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "-- <ComandaFragment> onActivityResult BARCODE 1 ")
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            //scan result
            if (result != null) {
                val scanContent = result.contents

                if (scanContent == null) {
                    Log.d("ScanFrag", "Cancelled scan")
                    Toast.makeText(context, "Cancelled", Toast.LENGTH_LONG).show()
                } else {
                    Log.d("onActivityResult BARCODE 1", "Scanned | " + result.contents)

                    // Here scanContent is already non-null, so only an empty string reaches the
                    // no-data toast.
                    if (scanContent != null && scanContent.length != 0) {
                        EsegueRicercaBarcode(scanContent)
                    } else {
                        Util.catchedToastMessage(activity, "Scan complete, no data", Toast.LENGTH_SHORT )
                    }
                }
            }
        }
    }

    /**
     * Switches the list to barcode mode, empties it and writes the code into the search field. The
     * TextWatcher reacts to setText by calling reloadArticoli with the code, and because
     * isBarCodeSearh is already true it builds the list by EAN match. The flag must be set before
     * setText for that branch to run.
     */
    fun EsegueRicercaBarcode(strBarCode: String?) {
        isBarCodeSearh = true
        mSearchArea!!.visibility = View.VISIBLE
        mButtonPanel!!.visibility = View.GONE
        mAdapter!!.clear()
        mAdapter!!.notifyDataSetChanged()
        mSearchArea!!.requestFocus()
        AnimationUtil.showKeyboardOnFocus(requireActivity() as Activity, mSearchArea)
        mSearchArea!!.setText(strBarCode)
    }

    /**
     * Always consumes the back press. With the left panel open it only closes the panel; otherwise
     * it asks for confirmation and finishes the activity on OK, discarding any selection not yet
     * sent.
     */
    fun onBackPressed(): Boolean {
        if (isLeftPanelOpen) {
            AnimationUtil.hideLeftPanel(mLeftPanel!!)
            isLeftPanelOpen = false
        } else {

            val title = getString(R.string.title_comanda)
            val message = getString(R.string.msg_exit_order)

            val builder = MaterialDialog.Builder(requireActivity())
                .title(title!!)
                .content(message!!)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog, which -> requireActivity().finish() }

            val dlg = builder.build()
            dlg.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dlg.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
            dlg.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dlg.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)
            val btn_ok = dlg.getActionButton(DialogAction.NEGATIVE)
            var params = btn_ok.layoutParams
            // Only the negative button gets a fixed width of 120 dp, converted to pixels.
            params.width = DeviceInfo.dpiToPx(120)
            btn_ok.layoutParams = params
            dlg.show()
        }
        return true

    }

    /**
     * Adds the edited article as its own row. A clone of the article goes into mArticoli just
     * after the original (position 5 gives index 6), and its internal code is rebuilt after the
     * position change. It is then stored as selected with quantity 1 and the chosen variazioni,
     * and the adapter is rebuilt. With an ORDER_BY sort, the new row moves to its sorted place.
     */
    fun OnVariazioneArticoloDone2(articoloItem: ArticoliItem?) {
        val newArticolo = articoloItem!!.articolo!!.clone()
        newArticolo.position = articoloItem.articolo!!.position!! + 1
        newArticolo.internalCode = newArticolo.buildInternalCode()
        val intValue = newArticolo.position!!.toInt()
        mArticoli.add(intValue, newArticolo)

        val copyItem = SelezionaArticoliFragment.ArticoliItem(articoloItem.uscita, newArticolo)
        copyItem.variazioni = articoloItem.variazioni
        copyItem.variazioniNorm = articoloItem.variazioniNorm
        updateArticoli2(copyItem)

        var articoliItemList = buildListArticoliItems(null)
        mAdapter = ArticoliListAdapter(this.activity, articoliItemList)
        mListArticoli!!.adapter = mAdapter
    }

    /**
     * Called by VariazioniFragment when variazioni on an article are confirmed. An article with no
     * selection entry becomes a variant row through OnVariazioneArticoloDone2. An already selected
     * one is reduced first, then either replaced by a variant row (isForClose) or, without
     * isForClose, the list is rebuilt and the host activity finishes. In edit mode with
     * isForClose, the add-to-order button is clicked at the end.
     */
    override fun OnVariazioneArticoloDone(articoloItem: ArticoliItem?, isForClose: Boolean) {
        AnimationUtil.hideLeftPanel(mLeftPanel!!)
        isLeftPanelOpen = false
        // Makes sure the current uscita has a map before the selection is read or written.
        if (mCurrentSelectedMap == null) {
            mCurrentSelectedMap = HashMap()
            articoliSelectedMap!!.put(mCurrentUscita, mCurrentSelectedMap!!)
        }

        // The lookup covers the current uscita's map only, so a selection of the same article
        // under another uscita is not seen.
        val selected = mCurrentSelectedMap!![articoloItem!!.internalCode]

        if (selected != null) {
            // Done on an already selected item decrements its quantity by one and drops the entry
            // once it reaches 0 or below (a half portion goes from 0.5 to -0.5).
            selected.qta += -1.0
            if (selected.qta <= 0.0) mCurrentSelectedMap!!.remove(articoloItem.internalCode)
            if (isForClose) {
                OnVariazioneArticoloDone2(articoloItem)
            } else {
                val articoliItems = buildListArticoliItems(null)
                mAdapter = ArticoliListAdapter(activity, articoliItems)
                mListArticoli!!.adapter = mAdapter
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

        if (isModificaArticolo && isForClose){
            mAddToOrderBtn!!.performClick()
        }
    }

    /**
     * Turns a free-text order note into an extra item and sends it to the listener together with
     * every current selection. A null note, or one that is blank after trimming, only hides the
     * panel.
     */
    override fun OnVariazioneOrdineDone(noteVariazione: ArticoliItem.Variazione?) {
        AnimationUtil.hideLeftPanel(mLeftPanel!!)

        //il prezzo non deve essere obbligatorio nelle note dell ordine, cmoè possiamo scrivere solo note senza prezzo
        if (noteVariazione != null) {
            val variazione = noteVariazione.variazione!!
            // Inside run, this is the trimmed text. Characters up to and including a space count
            // as blank, so a note of only spaces sends nothing.
            variazione.trim { it <= ' ' }.run {
                if (this.length > 0) {
                    val articoloItem = buildArticoloForNotaOrdine(noteVariazione)

                    isLeftPanelOpen = false
                    AnimationUtil.hideKeyboard(activity)

                    val itemList = ArrayList<ArticoliItem>()
                    addAllSelectedItemsToOrder(itemList)
                    itemList.add(articoloItem)
                    if (listener != null) listener!!.onArticoliSelected(itemList)
                }
            }
        }

        Log.i(TAG, "-- <SelezionaArticoliFragment> OnVariazioneOrdineDone called")
    }

    /**
     * Builds a note article whose description is the note text and whose quantity is 1. Its code
     * is the two-digit reparto number followed by a free-note constant chosen by price, cut to 13
     * characters. A price of exactly 0.0 picks XXX_FREEDESKNOQTA; a null price or any other price
     * picks XXX_FREENOTA.
     */
    private fun buildArticoloForNotaOrdine(variazione: ArticoliItem.Variazione): ArticoliItem {
        val item = ArticoliItem(mCurrentUscita, Articoli())
        item.articolo!!.deskArt = variazione.variazione
        var freeCode: String = Constants.XXX_FREENOTA

        if (variazione.prezzo == 0.0) freeCode = Constants.XXX_FREEDESKNOQTA
        // Falls back to reparto 1 when the note has no reparto or its number does not parse.
        var reparto = 1
        try {
            reparto = variazione.reparto!!.numReparto!!.toInt()
        } catch (th: Throwable) {
            th.printStackTrace()
        }

        // Only a positive price is copied, so a price of 0.0 or below leaves the new article's
        // price unset.
        if (variazione.prezzo != null && variazione.prezzo!! > 0) {
            item.articolo!!.prezzo = variazione.prezzo
        }

        // Zero-padded: reparto 4 gives "04" and reparto 12 gives "12". If the code reaches 14
        // characters once the constant is appended, the last character is dropped.
        var codeReparto = String.format("%02d", reparto)
        codeReparto += freeCode
        if (codeReparto.length > 13) {
            codeReparto = codeReparto.substring(0, 13)
        }

        item.articolo!!.codArt = codeReparto
        item.articolo?.isNota = "S"
        item.articolo!!.reparto = reparto
        item.qta = 1.0

        Log.v(TAG, "-- buildArticoloForNotaOrdine: $item")

        return item
    }

    /**
     * Applies the variazioni of articoloItem to the listed row with the same internal code,
     * compared ignoring case. A row not yet selected is cloned and stored with quantity 1 only
     * when it carries variazioni. A selected row keeps its quantity and has its variazioni
     * replaced, or cleared when the incoming list is empty.
     */
    private fun updateArticoli(articoloItem: ArticoliItem) {
        var selectItem: ArticoliItem?
        for (item in mAdapter!!.itemList!!) {
            val codItem = articoloItem.internalCode
            val codRif = item.internalCode
            if (codItem != null && codRif != null && codItem.equals(codRif, true)) {
                if (mCurrentSelectedMap == null) {
                    mCurrentSelectedMap = HashMap()
                    articoliSelectedMap!!.put(mCurrentUscita, mCurrentSelectedMap!!)
                }

                val selected = mCurrentSelectedMap!![codItem]
                if (selected == null) {
                    selectItem = item.clone()

                    val variazioni = articoloItem.variazioni
                    selectItem!!.variazioni = if (variazioni != null && variazioni.size > 0) variazioni else null
                    selectItem.variazioniNorm = if (variazioni != null && variazioni.size > 0) articoloItem.variazioniNorm else null

                    if (selectItem.variazioni != null) {
                        selectItem.qta = 1.0
                        mCurrentSelectedMap!!.put(codItem, selectItem)
                    }
                } else {
                    val variazioni = articoloItem.variazioni
                    selectItem = selected
                    selectItem.variazioni = if (variazioni != null && variazioni.size > 0) variazioni else null
                    selectItem.variazioniNorm = if (variazioni != null && variazioni.size > 0) articoloItem.variazioniNorm else null
                }
            }
        }
    }

    /**
     * Stores the item as selected with quantity 1, replacing any entry with the same internal
     * code. mCurrentSelectedMap must already exist, which OnVariazioneArticoloDone ensures before
     * it calls this.
     */
    private fun updateArticoli2(articoloItem: ArticoliItem) {
        articoloItem.qta = 1.0
        mCurrentSelectedMap!![articoloItem.internalCode] = articoloItem

        Log.v(TAG, "-- updateArticoli2: " + articoloItem.variazioniNorm)
    }

    /**
     * The row's minus button lowers the quantity by one through decreaseArticleSelected.
     */
    private fun setSubArticle(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.subArticle!!.setOnClickListener {
            decreaseArticleSelected(
                customViewHolder,
                item
            )
        }
    }

    /**
     * Works from the quantity label, not the map. An empty label or "0" changes nothing; any other
     * value is parsed, reduced by one and written to both the label and the map entry. "2.0"
     * becomes 1.0, while "0.5" becomes -0.5 and unchecks the row, whose check listener then
     * removes the selection.
     */
    private fun decreaseArticleSelected(customViewHolder: ViewHolder, item: ArticoliItem) {
        val qty = customViewHolder.qtaArticolo!!.text.toString()
        var quantity = 0.0

        if (qty.isNotEmpty() && !qty.equals("0", true)) {
            quantity = qty.toDouble() + -1.0
            customViewHolder.qtaArticolo!!.text = quantity.toString()
            mCurrentSelectedMap?.run {
                mCurrentSelectedMap?.get(item.internalCode)?.qta = quantity
            }
        }

        // quantity stays 0.0 when the label was empty or "0", so this branch also runs in that
        // case. Unchecking a box that is already unchecked fires no listener.
        if (quantity <= 0.0) {
            customViewHolder.checkArticolo!!.isChecked = false
        }
    }

    /**
     * Toggles the left panel from a row. Opening collapses the row's quick panel and, 100 ms
     * later, loads VariazioniFragment with the stored selection when one exists, so its quantity
     * and variazioni come along; otherwise it loads the plain row item.
     */
    private fun setVariazioniBtn(customViewHolder: ViewHolder, item: ArticoliItem) {

        customViewHolder.addVariazione!!.setOnClickListener {

            isLeftPanelOpen = if (!isLeftPanelOpen) {

                customViewHolder.fastQtaPanel!!.collapse()
                AnimationUtil.showLeftPanel(mLeftPanel!!)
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

    /**
     * Starts the price change for mCurrentItem. With no description, the panel closes and an error
     * snackbar appears. With a price, the fragment is placed in the left panel, one unit of the
     * article is removed from the selection, and the description and price are handed to the new
     * fragment. A null price leaves the panel unchanged.
     */
    fun prepareFragmentVariazioniChangePrice(strValue: String) {
        var arguments = arguments
        if (arguments == null) {
            arguments = Bundle()
        }
        arguments.putSerializable(VariazioniFragment.ARG_REPARTO, mCurrentReparto)
        arguments.putSerializable(VariazioniFragment.ARG_CUR_MENU, mCurrentMenu)
        arguments.putSerializable(VariazioniFragment.ARG_CUR_USCITA, mCurrentUscita)
        arguments.putSerializable(VariazioniFragment.ARG_CUR_CATEGORIA, mCurrentReparto)

        mVariazioniFrag = VariazioniFragment.newInstance(null, null)
        mVariazioniFrag!!.setArguments(arguments)
        mVariazioniFrag!!.listener = this

        val deskArt = mCurrentItem?.articolo?.deskArt
        val prezzo: Double? = mCurrentItem?.articolo?.prezzo

        if (deskArt == null) {
            AnimationUtil.hideLeftPanel(mLeftPanel!!)
            AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_sel_articolo))
            return
        }
        // Inside run, this is the non-null price that is later passed to
        // ImpostaArticoloSelezionato.
        prezzo?.run {
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            transaction.replace(R.id.frag_selez_articoli_left_panel, mVariazioniFrag!!)
            Util.commitIfActivityAlive(activity, transaction)

            // Works on a clone, so only the map entry with the same internal code is decremented;
            // that entry is removed once it reaches 0.
            RemoveArticleSelected(mCurrentItem!!.clone())

            mVariazioniFrag?.ImpostaArticoloSelezionato(deskArt, this)
        }
    }

    /**
     * Places a new VariazioniFragment in the left panel with this fragment as its listener, so the
     * confirmation comes back through OnVariazioneArticoloDone or OnVariazioneOrdineDone. A null
     * item is used for an order note.
     */
    fun prepareFragmentVariazioni(item: ArticoliItem?) {
        var argument = arguments
        if (null == argument) {
            argument = Bundle()
        }

        // Reuses this fragment's own arguments when present, so VariazioniFragment also receives
        // keys such as "livello" along with the context written here. The article is written even
        // when null (an order note), so an earlier article's entry does not stay in the bundle.
        argument.putSerializable(VariazioniFragment.ARG_REPARTO, mCurrentReparto)
        argument.putSerializable(VariazioniFragment.ARG_ARTICOLO, item)
        argument.putSerializable(VariazioniFragment.ARG_CUR_MENU, mCurrentMenu)
        argument.putSerializable(VariazioniFragment.ARG_CUR_USCITA, mCurrentUscita)
        argument.putSerializable(VariazioniFragment.ARG_CUR_CATEGORIA, mCurrentReparto)
        mVariazioniFrag = VariazioniFragment.newInstance(null, null)
        mVariazioniFrag!!.arguments = argument
        mVariazioniFrag!!.listener = this

        // INFO Creo il fragment
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        ft.replace(R.id.frag_selez_articoli_left_panel, mVariazioniFrag!!)
        Util.commitIfActivityAlive(activity, ft)
    }

    /**
     * Each quick button sets an absolute quantity (4 to 18 in steps of 2), while the half button
     * adds a half portion. The listeners are rebuilt on every bind because a recycled holder may
     * now show another article.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun setFastButtons(customViewHolder: ViewHolder, item: ArticoliItem) {
        val fast4Listener = buildFastListenerButton(customViewHolder, item, 4)
        val fast6Listener = buildFastListenerButton(customViewHolder, item, 6)
        val fast8Listener = buildFastListenerButton(customViewHolder, item, 8)
        val fast10Listener = buildFastListenerButton(customViewHolder, item, 10)
        val fast12Listener = buildFastListenerButton(customViewHolder, item, 12)
        val fast14Listener = buildFastListenerButton(customViewHolder, item, 14)
        val fast16Listener = buildFastListenerButton(customViewHolder, item, 16)
        val fast18Listener = buildFastListenerButton(customViewHolder, item, 18)
        val fastHalfListener = buildFastListenerHalf(customViewHolder, item)
        customViewHolder.fast4!!.setOnClickListener(fast4Listener)
        customViewHolder.fast6!!.setOnClickListener(fast6Listener)
        customViewHolder.fast8!!.setOnClickListener(fast8Listener)
        customViewHolder.fast10!!.setOnClickListener(fast10Listener)
        customViewHolder.fast12!!.setOnClickListener(fast12Listener)
        customViewHolder.fast14!!.setOnClickListener(fast14Listener)
        customViewHolder.fast16!!.setOnClickListener(fast16Listener)
        customViewHolder.fast18!!.setOnClickListener(fast18Listener)
        customViewHolder.fastHalf!!.setOnClickListener(fastHalfListener)
    }

    /**
     * Sets the quantity to qta instead of adding to it: a row at 3 that is tapped on 6 shows 6.
     * The check listener is removed before checking so that setArticleSelected does not add one on
     * top, and setOnCheckSelection puts it back. A new selection entry shares the row's Articoli
     * instance.
     */
    private fun buildFastListenerButton(
        customViewHolder: ViewHolder,
        item: ArticoliItem,
        qta: Int
    ): OnClickListener {
        return OnClickListener {
            var aItem: ArticoliItem? = null
            customViewHolder.checkArticolo!!.setOnCheckedChangeListener(null)
            customViewHolder.checkArticolo!!.isChecked = true
            setOnCheckSelection(customViewHolder, item)
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
            customViewHolder.qtaArticolo!!.text = qta.toString()
            if (mCurrentSelectedMap != null) {
                aItem = mCurrentSelectedMap!![item.internalCode]
            }
            if (mCurrentSelectedMap == null) {
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }
            if (aItem != null) {
                aItem.qta = qta.toDouble()
            } else {
                aItem = ArticoliItem(mCurrentUscita, item.articolo)
                aItem.qta = qta.toDouble()
                mCurrentSelectedMap!![item.internalCode] = aItem
            }
            customViewHolder.fastQtaPanel!!.collapse()
        }
    }

    /**
     * Adds the session's half-portion quantity, or 0.5 when that value is zero or below. A
     * selected 2.0 becomes 2.5, and an unselected row starts at 0.5; the label is then written
     * from the stored quantity.
     */
    private fun buildFastListenerHalf(
        customViewHolder: ViewHolder,
        item: ArticoliItem
    ): OnClickListener {
        return OnClickListener {
            var aItem: ArticoliItem? = null
            customViewHolder.checkArticolo!!.setOnCheckedChangeListener(null)
            customViewHolder.checkArticolo!!.isChecked = true
            setOnCheckSelection(customViewHolder, item)
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
            if (mCurrentSelectedMap != null) {
                aItem = mCurrentSelectedMap!![item.internalCode]
            }
            if (mCurrentSelectedMap == null) {
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }
            if (aItem != null) {
                var qtaPorzione = SessionManager.instance(activity)!!.getQtaMezzaPorzione()
                if (qtaPorzione <= 0) qtaPorzione = 0.5
                aItem.qta = aItem.qta + qtaPorzione
            } else {
                aItem = ArticoliItem(mCurrentUscita, item.articolo)
                var qtaPorzione = SessionManager.instance(activity)!!.getQtaMezzaPorzione()
                qtaPorzione = if (qtaPorzione <= 0) 0.5 else qtaPorzione
                aItem.qta = qtaPorzione
                mCurrentSelectedMap!![item.internalCode] = aItem
            }
            customViewHolder.qtaArticolo!!.text = aItem.qta.toString()
            customViewHolder.fastQtaPanel!!.collapse()
        }
    }

    /**
     * Toggles the row's quick quantity panel. Closing it restores the white background when the
     * article is not selected. Opening it marks this row as the only expanded one and rebinds the
     * list, and onBindViewHolder then expands the row.
     */
    private fun setMoreQtaPanel(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.moreQta!!.setOnClickListener { v: View? ->
            var aItem: ArticoliItem? = null
            if (mCurrentSelectedMap != null) {
                aItem = mCurrentSelectedMap!![item.internalCode]
            }
            mCambiaUscitaAccordion!!.collapse()
            if (customViewHolder.fastQtaPanel!!.isExpanded) {
                customViewHolder.fastQtaPanel!!.collapse()
                if (aItem == null) customViewHolder.itemView.setBackgroundColor(Color.WHITE)
            } else collapseAllRowItemAndReloadAdapter(item)
        }
    }

    /**
     * Keeps at most one row expanded: it clears isExpanded on every item, sets it on expandedItem,
     * and rebinds only when a row was or will be expanded, so plain taps skip a full refresh. The
     * refresh is posted, so it runs after the current click or check callback returns. The uscita
     * accordion is closed as well.
     */
    fun collapseAllRowItemAndReloadAdapter(expandedItem: ArticoliItem?) {
        var contentWasExpanded = false
        val itemList = mAdapter!!.itemList
        for (it in itemList!!) {
            if (it.isExpanded) {
                contentWasExpanded = true
            }
            it.isExpanded = false
        }
        expandedItem?.let { it.isExpanded = true }
        if (contentWasExpanded || null != expandedItem) {
            mHandler.postDelayed({ mAdapter!!.notifyDataSetChanged() }, 0)
        }
        if (mCambiaUscitaAccordion!!.isExpanded) {
            mCambiaUscitaAccordion!!.collapse()
        }
    }

    /**
     * Restores the row from the current uscita's map. A selected article shows its stored
     * quantity, availability and variazioni with the highlight; otherwise the row is reset to
     * white and "0". The check listener is removed before isChecked is set, because a recycled
     * holder still carries the listener of its previous article and would otherwise select or
     * unselect that article.
     */
    private fun setRowWithArticle(customViewHolder: ViewHolder, item: ArticoliItem) {
        var aItem: ArticoliItem? = null
        if (mCurrentSelectedMap != null) {
            aItem = mCurrentSelectedMap!![item.internalCode]
        }
        if (aItem != null) { // INFO l'articolo è stato selezionato
            Log.v(
                TAG,
                "-- setRowWithArticle: " + item.articolo!!.deskArt
            )
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
            customViewHolder.qtaArticolo!!.text = "" + aItem.qta
            customViewHolder.checkArticolo!!.setOnCheckedChangeListener(null)
            customViewHolder.checkArticolo!!.isChecked = true
            customViewHolder.qtaAvailable!!.text =
                getString(R.string.msg_qty_available) + " " + item.articolo!!.available
            aItem.variazioniNorm?.let {
                if (it.trim { c -> c <= ' ' }.isNotEmpty()) {
                    customViewHolder.variazioniArticolo!!.text = "(" + aItem.variazioniNorm + ")"
                }
            }
            setOnCheckSelection(customViewHolder, item)
        } else {
            customViewHolder.itemView.setBackgroundColor(Color.WHITE)
            customViewHolder.qtaArticolo!!.text = "0"
            customViewHolder.checkArticolo!!.setOnCheckedChangeListener(null)
            customViewHolder.checkArticolo!!.isChecked = false
            setOnCheckSelection(customViewHolder, item)
        }
    }

    /**
     * The checkbox is the selection switch: checking runs setArticleSelected and unchecking
     * removes the article from the map. Both then collapse any expanded row.
     */
    private fun setOnCheckSelection(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.qtaAvailable!!.text =
            getString(R.string.msg_qty_available) + " " + item.articolo!!.available
        customViewHolder.checkArticolo!!.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            mCambiaUscitaAccordion!!.collapse()
            if (isChecked) {
                setArticleSelected(customViewHolder, item)
            } else {
                setArticleUnselected(customViewHolder, item)
            }
            collapseAllRowItemAndReloadAdapter(null)
        }
    }

    /**
     * One list row or one selected entry: the article, its uscita, quantity and variazioni, keyed
     * by the article's internal code. It is Serializable so that it can travel in a Bundle to
     * VariazioniFragment.
     */
    class ArticoliItem(uscita: Int, articolo: Articoli?) : Serializable {
        var internalCode: String? = null
        var articolo: Articoli? = null
        var uscita = 0
        var qta = 0.0
        var variazioni: MutableList<Variazione>? = null
        var variazioniNorm: String? = null
        override fun toString(): String {
            return "ArticoliItem{" +
                    "internalCode='" + internalCode + '\'' +
                    ", articolo=" + articolo +
                    ", uscita=" + uscita +
                    ", qta=" + qta +
                    ", variazioni='" + variazioni + '\'' +
                    ", variazioniNorm='" + variazioniNorm + '\'' +
                    ", isExpanded=" + isExpanded + "'" +
                    ", numposto=" + numposto +
                    '}'
        }

        /**
         * Copies the article through its clone, along with the scalar fields. The variazioni list
         * is the same object in both items, so adding a variation to one shows in the other.
         * position and isExpanded start from their defaults.
         */
        fun clone(): ArticoliItem {
            val clone = ArticoliItem(uscita, articolo!!.clone())
            clone.internalCode = internalCode
            clone.qta = qta
            clone.variazioni = variazioni
            clone.variazioniNorm = variazioniNorm
            clone.variazioniNorm = variazioniNorm
            clone.numposto = numposto
            return clone
        }

        var position = -1
        var isExpanded = false
        var numposto = 0
        /**
         * A single variation text with an optional price, reparto and posto number. Order notes
         * reuse it, and its reparto and price decide the note's code in
         * buildArticoloForNotaOrdine.
         */
        class Variazione : Serializable {
            var variazione: String? = null
            var prezzo: Double? = null
            var reparto: RepartiWrapper? = null
            var numposto = 1

            override fun toString(): String {
                return "$variazione($prezzo) "
            }

            fun toNoPrezzoString(): String {
                return "$variazione($prezzo) "
            }
        }

        /**
         * A null v is ignored.
         */
        fun addVariaizone(v: Variazione?) {
            if (null != v) {
                variazioni!!.add(v)
            }
        }

        fun setNumPosto(n: Int) {
            numposto = n
        }

        /**
         * Gives the article an internal code when it has none and copies that code, so the item
         * and its article share one key. A null article throws here.
         */
        init {
            this.uscita = uscita
            this.articolo = articolo
            if (null == this.articolo!!.internalCode) this.articolo!!.internalCode =
                this.articolo!!.buildInternalCode()
            internalCode = this.articolo!!.internalCode
            variazioni = ArrayList()
        }
    }

    /**
     * Looks up every row view once per holder; the adapter wires their listeners again on each
     * bind.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Declare Variables
        var fastQtaPanel: ExpandableLayout? = null
        var qtaAvailable: TextView? = null
        var descArticoloPanel: View? = null
        var descArticolo: TextView? = null
        var prezzoArticolo: TextView? = null
        var variazioniArticolo: TextView? = null
        var checkArticolo: AppCompatCheckBox? = null
        var qtaArticolo: TextView? = null
        var moreQta: View? = null
        var fast4: View? = null
        var fast6: View? = null
        var fast8: View? = null
        var fast10: View? = null
        var fast12: View? = null
        var fast14: View? = null
        var fast16: View? = null
        var fast18: View? = null
        var fastHalf: View? = null
        var addVariazione: LinearLayout? = null
        var subArticle: View? = null

        init {
            fastQtaPanel = view.findViewById(R.id.row_articoli_fast_qta) as ExpandableLayout
            qtaAvailable = view.findViewById(R.id.row_articoli_qta_available) as TextView
            descArticoloPanel = view.findViewById(R.id.row_articoli_desc_articolo_panel)
            descArticolo = view.findViewById(R.id.row_articoli_desc_articolo) as TextView
            prezzoArticolo = view.findViewById(R.id.row_articoli_prezzo_articolo) as TextView
            variazioniArticolo = view.findViewById(R.id.row_articoli_variazioni_articolo) as TextView
            checkArticolo = view.findViewById(R.id.row_articoli_check_articolo) as AppCompatCheckBox
            qtaArticolo = view.findViewById(R.id.row_articoli_qta_articolo) as TextView
            moreQta = view.findViewById(R.id.row_articoli_btn_qta_articolo)
            fast4 = view.findViewById(R.id.row_articoli_fast_qta_4)
            fast6 = view.findViewById(R.id.row_articoli_fast_qta_6)
            fast8 = view.findViewById(R.id.row_articoli_fast_qta_8)
            fast10 = view.findViewById(R.id.row_articoli_fast_qta_10)
            fast12 = view.findViewById(R.id.row_articoli_fast_qta_12)
            fast14 = view.findViewById(R.id.row_articoli_fast_qta_14)
            fast16 = view.findViewById(R.id.row_articoli_fast_qta_16)
            fast18 = view.findViewById(R.id.row_articoli_fast_qta_18)
            fastHalf = view.findViewById(R.id.row_articoli_mezza_porzione)
            addVariazione = view.findViewById(R.id.row_articoli_btn_Variazioni) as LinearLayout
            subArticle = view.findViewById(R.id.row_articoli_sub_article)

        }
    }

    /**
     * Binds ArticoliItem rows. It keeps the list it receives rather than a copy, so clear() also
     * empties the caller's list.
     */
    inner class ArticoliListAdapter(private val mContext: Context?, val itemList: MutableList<ArticoliItem>? )
        : RecyclerView.Adapter<ViewHolder>() {

        private var mCardPostion = 0

        /**
         * Returns null only when the adapter has no list; a position outside the list throws.
         */
        fun getItemAtPosition(position: Int): ArticoliItem? {
            return itemList?.get(position)
        }

        fun clear() {
            itemList!!.clear()
        }
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

            // Inflate the layout for each card article row
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_articoli, viewGroup, false)
            return ViewHolder(v)
        }

        /**
         * Fills the text first and sets the quantity to "0"; setRowWithArticle then overwrites it
         * with the stored quantity when the article is selected, so the order of the calls below
         * matters. Every listener is rebound because holders are reused for other articles.
         */
        override fun onBindViewHolder(customViewHolder: ViewHolder, pos: Int) {
            val item = itemList!![pos]
            val articolo = item.articolo

            try {
                Log.i(TAG, "-- onBindViewHolder ViewHolder: " + customViewHolder.descArticolo)
                Log.i(TAG, "-- onBindViewHolder articolo: $articolo")
                Log.i(TAG, "-- onBindViewHolder articolo desk: ${articolo!!.deskArt} variazioni: ${item.variazioniNorm}")
                Log.i(TAG, "-- onBindViewHolder articolo variazioni: ${item.variazioniNorm}")
                customViewHolder.descArticolo!!.text = articolo.deskArt

                // The symbol comes from the device's own locale (the app's language locale has no
                // region), not from the article, so the same price
                // shows a different symbol on devices set to other regions.
                val currency = Currency.getInstance(Resources.getSystem().configuration.locales[0])
                // The price goes through Double.toString, so 3.5 shows as "3.5" and 12.0 as
                // "12.0".
                customViewHolder.prezzoArticolo!!.text = currency.symbol + " " + articolo.prezzo.toString()

                customViewHolder.qtaArticolo!!.text = "0"
                if (item.variazioniNorm != null) {
                    if (item.variazioniNorm!!.trim { it <= ' ' }.length > 0) {
                        // Variazioni appear trimmed and in parentheses. A blank or null value
                        // clears any text left over from a recycled holder.
                        customViewHolder.variazioniArticolo!!.text = "( " + item.variazioniNorm!!.trim { it <= ' ' } + " )"
                    } else {
                        customViewHolder.variazioniArticolo!!.text = ""
                    }
                } else {
                    customViewHolder.variazioniArticolo!!.text = ""
                }

            } catch (e: Throwable) {
                e.printStackTrace()
            }

            setFastButtons(customViewHolder, item)
            setMoreQtaPanel(customViewHolder, item)
            setRowWithArticle(customViewHolder, item)
            setOnCheckSelection(customViewHolder, item)
            setOnItemlClick(customViewHolder, item)
            setVariazioniBtn(customViewHolder, item)
            setSubArticle(customViewHolder, item)

            // Restore the expanded state of the quick quantity panel once the list is laid out
            val expanded = item.isExpanded
            mListArticoli!!.post {
                if (expanded) {
                    customViewHolder.fastQtaPanel!!.expand()
                    customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
                } else {
                    customViewHolder.fastQtaPanel!!.setExpanded(false)
                }
            }

        }

        /**
         * Tapping the description records the article for the change-price flow and selects it, or
         * adds one unit when the row is already checked.
         */
        private fun setOnItemlClick(customViewHolder: ViewHolder, item: ArticoliItem) {
            customViewHolder.descArticoloPanel!!.setOnClickListener {
                mCurrentItem = item
                setArticleSelected(customViewHolder, item)
            }
        }

        override fun getItemCount(): Int {
            return itemList!!.size
        }

    }

    /**
     * Works in two steps. On an unchecked row it only checks the box, and the check listener calls
     * back in with the box checked. The checked path adds one to the label quantity ("0" or empty
     * gives 1.0, "2.0" gives 3.0), stores it in the current uscita's map (creating the entry and
     * the map if needed) and collapses expanded rows.
     */
    private fun setArticleSelected(customViewHolder: ViewHolder, item: ArticoliItem) {

        if (!customViewHolder.checkArticolo!!.isChecked) {
            customViewHolder.checkArticolo!!.isChecked = true
            mCurrentItem = item
        } else {
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
            var q = customViewHolder.qtaArticolo!!.text.toString()
            var qta = 1.0
            if (q.length != 0 && !q.equals("0", true)) {
                qta = q.toDouble() + 1.0
                customViewHolder.qtaArticolo!!.text = qta.toString()
            } else {
                customViewHolder.qtaArticolo!!.text = "1.0"
            }
            var cItem: ArticoliItem? = null
            if (mCurrentSelectedMap != null) cItem = mCurrentSelectedMap!![item.internalCode]
            if (mCurrentSelectedMap == null) {
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }
            if (cItem != null) {
                cItem.qta = qta
            } else {
                cItem = ArticoliItem(mCurrentUscita, item.articolo)
                cItem.qta = qta
                mCurrentSelectedMap!![item.internalCode] = cItem
            }
            Log.v(TAG, "-- Selected Article: $articoliSelectedMap")
            collapseAllRowItemAndReloadAdapter(null)
        }
    }

    /**
     * Resets the row and removes the article from the current uscita's map. The quantity and
     * variazioni cleared here belong to the row item, not to the removed map entry.
     */
    private fun setArticleUnselected(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.itemView.setBackgroundColor(Color.WHITE)
        customViewHolder.qtaArticolo!!.text = "0"
        customViewHolder.variazioniArticolo!!.text = ""
        item.qta = 0.0
        var cItem: ArticoliItem? = null
        item.variazioni = null
        item.variazioniNorm = null
        if (mCurrentSelectedMap != null) cItem = mCurrentSelectedMap!![item.internalCode]
        if (cItem != null) mCurrentSelectedMap!!.remove(item.internalCode)
        customViewHolder.fastQtaPanel!!.collapse()
        Log.v(TAG, "-- Selected Article: $articoliSelectedMap")
    }

    /**
     * Lowers the selected quantity by one and drops the entry at zero or below: 1.0 is removed,
     * 0.5 becomes -0.5 and is removed, and 3.0 becomes 2.0. An article that is not selected is
     * left alone, although a map for the uscita is still created.
     */
    private fun RemoveArticleSelected(item: ArticoliItem) {
        var cItem: ArticoliItem? = null
        if (mCurrentSelectedMap != null) cItem = mCurrentSelectedMap!![item.internalCode]
        if (mCurrentSelectedMap == null) {
            mCurrentSelectedMap = HashMap()
            articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
        }
        if (cItem != null) {
            cItem.qta -= 1.0
            if (cItem.qta <= 0) {
                mCurrentSelectedMap!!.remove(item.internalCode)
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OverlayLoader) {
            mOvlLoader = context as OverlayLoader
        }
    }

    /**
     * Does nothing when the host does not implement OverlayLoader.
     */
    fun showOverlay() {
        if (mOvlLoader != null) {
            AnimationUtil.showOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    fun hideOverlay() {
        if (mOvlLoader != null) {
            AnimationUtil.hideOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    /**
     * Reads the user level from the host activity before the view exists, because the header
     * buttons read iLivelloCam.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iLivelloCam =
            (if (requireActivity() is SelezionaArticoliActivity) requireActivity() as? SelezionaArticoliActivity else null)?.iLivelloCam
        if (arguments != null) {
            mParam1 = requireArguments().getString("param1")
            mParam2 = requireArguments().getString("param2")
        }
    }

    /**
     * Binds all views, then initializes only while the activity is alive. When the arguments carry
     * a qrcode value containing "YES", the scanner starts right away through a click on the
     * barcode button.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.seleziona_articoli_fragment, container, false)
        mButtonPanel = mRootView?.findViewById(R.id.frag_selez_articoli_button_panel)
        mBackBtn = mRootView?.findViewById<View>(R.id.frag_selez_articoli_back_arrow) as ImageView
        mAddNoteBtn = mRootView?.findViewById(R.id.frag_selez_articoli_add_note)
        mAChgPriceBtn = mRootView?.findViewById(R.id.frag_selez_articoli_chg_price)
        mAddToOrderBtn = mRootView?.findViewById(R.id.frag_selez_articoli_add_order_btn)
        mNumPosto = mRootView?.findViewById<View>(R.id.frag_comanda_numposto) as View
        mTextNumPosto = mRootView?.findViewById<View>(R.id.frag_comanda_txtnumposto) as TextView
        mMenu = mRootView?.findViewById<View>(R.id.frag_selez_articoli_menu) as TextView
        mCategoria = mRootView?.findViewById<View>(R.id.frag_selez_articoli_categorie) as TextView
        mUscita = mRootView?.findViewById<View>(R.id.frag_selez_articoli_uscita) as TextView
        mBtnSearch = mRootView?.findViewById(R.id.frag_selez_articoli_search_btn)
        mSearchArea = mRootView?.findViewById(R.id.frag_selez_articoli_search_area)

        mCambiaUscitaAccordion =
            mRootView?.findViewById<View>(R.id.frag_selez_cambia_uscita_accordion) as ExpandableLayout
        mCambiaUscitaAccordionBody =
            mRootView?.findViewById(R.id.frag_selez_cambia_uscita_accordion_body)

        mUscita1 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_1)
        mUscita2 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_2)
        mUscita3 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_3)
        mUscita4 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_4)
        mUscita5 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_5)
        mUscita6 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_6)
        mUscita7 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_7)
        mUscita8 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_8)
        mUscita9 = mRootView?.findViewById(R.id.frag_selez_cambia_uscita_9)

        mBtnMenu = mRootView?.findViewById(R.id.frag_selez_articoli_btn_menu)
        mBtnNumPosto = mRootView?.findViewById(R.id.frag_comanda_numposto)
        mBtnCategoria = mRootView?.findViewById(R.id.frag_selez_articoli_btn_categorie)
        mBtnUscita = mRootView?.findViewById(R.id.frag_selez_articoli_uscita)
        mListArticoli = mRootView?.findViewById<View>(R.id.frag_selez_articoli_list_articoli) as RecyclerView
        mLeftPanel = mRootView?.findViewById<View>(R.id.frag_selez_articoli_left_panel) as LinearLayout
        if (Util.isActivityAlive(activity)) {
            initFragment()
            mBtnBarCode = mRootView?.findViewById(R.id.frag_comanda_barcode)
            mBtnBarCode?.setOnClickListener { v: View? ->
                android.util.Log.i(TAG, "-- <ComandaFragment> qrcode")
                try {
                    scanFromFragment()
                } catch (e: ArithmeticException) {
                    Util.catchedToastMessage(activity, e.message, 0)
                }
            }
            // A new view always starts with description search, not barcode mode.
            isBarCodeSearh = false
            if (checkIfQrCode()) {
                mChiudi = true
                if (mBtnBarCode != null) mBtnBarCode!!.performClick()
            }
        }
        return mRootView
    }

    /**
     * Has two startup paths. With a comanda argument, the fragment edits that order line: the
     * reparto comes from the article code, the list is built, and 100 ms later
     * findArticoloForComandaAndGO selects the matching article and opens its variazioni. Without
     * one, the header defaults decide the reparto and menu. In both paths setup errors are logged
     * and the accordion starts collapsed.
     */
    private fun initFragment() {
    	setGlobalListener()

    	arguments?.let {
    		val comanda =  it.getSerializable("comanda") as Comanda?
    		Log.i(TAG, "-- <SelezionaArticoliFragment> comanda: " + comanda)

    		if(comanda != null) {
    			isModificaArticolo = true
    			try {
    				// setHeaderButtons resets mCurrentReparto to the defaults, so it must run
    				// before the comanda's reparto is assigned below, and the list must be built
    				// after both.
    				setHeaderButtons()

    				// the first two digits of the article code select the department (1-based)
    				val repartoStr = (if(comanda.codArticolo != null) comanda.codArticolo!!.trim() else "-1").substring(0, 2)
    				var repartoint = repartoStr.toInt() - 1
    				if(repartoint < 0) {
    					repartoint = 0
    				}
    				mCurrentReparto = SessionManager.instance(activity)!!.listReparti[repartoint]
    				mCategoria!!.text = mCurrentReparto!!.descReparto!!.trim()
    				setRepartiAction(mBtnCategoria, mCategoria)
    				setArticoliList()
    				setLeftPanel()
    				setPanelUscite()
    				setSearch()
    			} catch (e: Throwable) {
    				e.printStackTrace()
    				Log.v(TAG, "-- initFragment NOT " + e.message)
    			}

    			mHandler.postDelayed({
    				mCambiaUscitaAccordionBody!!.visibility = View.VISIBLE
    			}, 100)
    			mCambiaUscitaAccordion!!.setExpanded(false)

    			val activity = activity as SelezionaArticoliActivity?

    			if (!activity!!.isOnRecreate) {
    				mHandler.postDelayed({
    					findArticoloForComandaAndGO(comanda, activity)
    				}, 100)
    			}

    		}
    	}

    	if(!isModificaArticolo) {
    		try {
    			setHeaderButtons()
    			setArticoliList()
    			setLeftPanel()
    			setPanelUscite()
    			setSearch()
    		} catch (e: Throwable) {
    			e.printStackTrace()
    			Log.v(TAG, "-- initFragment NOT " + e.message)
    		}
    		mHandler.postDelayed({
    			mCambiaUscitaAccordionBody!!.visibility = View.VISIBLE
    		}, 100)
    		mCambiaUscitaAccordion!!.setExpanded(false)
    	}
    }

    /**
     * True only when the "qrcode" argument exists and contains "YES"; the comanda is only logged
     * here.
     */
    private fun checkIfQrCode(): Boolean {
    	arguments?.let {
    		val qrcode = it.getSerializable("qrcode") as String?
    		val comanda = it.getSerializable("comanda") as Comanda?
    		Log.i(TAG, "-- <SelezionaArticoliFragment> comanda: " + comanda)

    		if(qrcode != null && qrcode.contains("YES")) {
    			Log.i(TAG, "--X <SelezionaArticoliFragment> checkIfQrCode QRCODE: " + qrcode)

    			Log.i(TAG, "--X <SelezionaArticoliFragment> checkIfQrCode END")

    			return true
    		}
    	}

    	return false
    }

    /**
     * Starts a ZXing scan for all barcode formats through this fragment, so the result comes back
     * to this fragment's onActivityResult.
     */
    fun scanFromFragment() {
    	Log.v(TAG, "-XX BARCODE SCANNING")

    	IntentIntegrator.forSupportFragment(this@SelezionaArticoliFragment)

    		.setBeepEnabled(true)
    		.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
    		.initiateScan()

    	Log.v(TAG, "BARCODE SCANNING 2")
    }

    /**
     * Makes two passes over the list. The first takes the first row whose trimmed code matches the
     * comanda's code (ignoring case) and that has no variazioni text yet, copies the comanda's
     * variazioni onto it, and passes it to OnVariazioneArticoloDone, which can rebuild the
     * adapter. 300 ms later, once the new list is laid out, the second pass finds the matching row
     * that has variazioni text, checks it and clicks its variazioni button.
     */
    private fun findArticoloForComandaAndGO(comanda: Comanda, parent: SelezionaArticoliActivity?) {

    	Log.i(TAG, "-- <SelezionaArticoliFragment> findArticoloForComandaAndGO ")

    	var i = 0

    	for(art in mAdapter!!.itemList!!) {
    		var codLetto = ""
    		if(art.articolo!!.codArt != null) {
    			codLetto = art.articolo!!.codArt!!.trim()
    		}

    		var currentCodArticolo = "-1"
    		if(comanda.codArticolo != null) {
    			currentCodArticolo = comanda.codArticolo!!.trim()
    		}

    		if (codLetto.equals(currentCodArticolo, ignoreCase = true) && art.variazioniNorm == null) {
    			art.variazioniNorm = comanda.variazioniNorm
    			art.variazioni = comanda.getVariazioni()
    			// An empty string instead of null lets the second pass recognise this row even
    			// when the comanda has no variazioni.
    			if(art.variazioniNorm == null) {
    				mAdapter!!.itemList!![i].variazioniNorm = ""
    			}

    			OnVariazioneArticoloDone(art, false)
    			break
    		}
    		i++
    	}

    	mHandler.postDelayed({

    	var j = 0

    	for(art in mAdapter!!.itemList!!) {

    		var item: ArticoliItem = art

    		// The stored selection, when present, carries the variazioni text that the row item
    		// may lack.
    		val selectedItem = if(mCurrentSelectedMap != null) mCurrentSelectedMap!![art.internalCode] else null

    		if(selectedItem != null) {
    			Log.i(TAG, "-- <SelezionaArticoliFragment> found codice articolo item " + selectedItem)
    			item = selectedItem
    		}


    		var codLetto = ""
    		if(item.articolo!!.codArt != null) {
    			codLetto = item.articolo!!.codArt!!.trim()
    		}

    		var currentCodArticolo = "-1"
    		if(comanda.codArticolo != null) {
    			currentCodArticolo = comanda.codArticolo!!.trim()
    		}

    		if (codLetto.equals(currentCodArticolo, ignoreCase = true) && item.variazioniNorm != null) {

    			Log.i(TAG, "-- <SelezionaArticoliFragment> found codice articolo " + currentCodArticolo + " variazioni: " + item.variazioniNorm )


    				Log.i(TAG, "-- <SelezionaArticoliFragment> found codice articolo " + currentCodArticolo + " at position: " + j + " isOnRecreate: " + parent!!.isOnRecreate)
    				// findViewByPosition returns null for a row that is not laid out on screen;
    				// the loop then moves on to the next match.
    				val rowView = mLayoutManager!!.findViewByPosition(j)
    				if(rowView != null) {
    					Log.i(TAG, "-- <SelezionaArticoliFragment> rowView found: " + rowView )

    					val chkBox = rowView.findViewById<View>(R.id.row_articoli_check_articolo) as AppCompatCheckBox?
    					val btnVariazioni = rowView.findViewById<View>(R.id.row_articoli_btn_Variazioni)
    					if(chkBox != null && btnVariazioni != null) {
    						Log.i(TAG, "-- <SelezionaArticoliFragment> btnVariazioni found: " + btnVariazioni )

    						// Checking a box that is already checked fires nothing; an unchecked
    						// one goes through setArticleSelected and gains one unit.
    						chkBox.isChecked = true
    						btnVariazioni.performClick()
    						break
    					} else {
    						Log.i(TAG, "-- <SelezionaArticoliFragment> btnVariazioni not found: " + btnVariazioni )

    					}

    				} else {
    					Log.i(TAG, "-- <SelezionaArticoliFragment> rowView not found: " + rowView )

    				}
    		}
    		j++
    	}
    	}, 300)

    }

    /**
     * Detects the soft keyboard closing from layout changes, taking the root height minus the
     * visible frame height as the keyboard size.
     */
    private fun setGlobalListener() {
    	mRootView!!.viewTreeObserver.addOnGlobalLayoutListener {
    		val r = Rect()

    		mRootView!!.getWindowVisibleDisplayFrame(r)
    		// Example: a root of 1920 px with a visible frame of 1900 px gives 20, read as closed;
    		// 1920 with 1100 gives 820, read as open.
    		val heightDiff = mRootView!!.rootView.height - (r.bottom - r.top)
    		Log.v(TAG, "-- setGlobalListener: " + heightDiff)

    		// keyboard closed while searching: leave search mode
    		if (heightDiff <= 350) {
    			if (isSearchOpen) {
    				hideSearchPanel()
    			}
    		}

    	}
    }

    /**
     * Clearing the text may already trigger a full reload through the TextWatcher, so the adapter
     * is emptied afterwards and the list stays empty until the user types. isSearchOpen is set 500
     * ms later, after the keyboard has had time to open.
     */
    fun showSearchPanel() {
    	mSearchArea!!.setText("")
    	mSearchArea!!.visibility = View.VISIBLE
    	mButtonPanel!!.visibility = View.GONE
    	mAdapter!!.clear()
    	mAdapter!!.notifyDataSetChanged()

    	mSearchArea!!.requestFocus()
    	AnimationUtil.showKeyboardOnFocus(requireActivity(), mSearchArea)

    	mHandler.postDelayed({
    		isSearchOpen = true
    	}, 500)
    }

    /**
     * Leaves search mode and reloads the unfiltered list for the current reparto and menu.
     */
    fun hideSearchPanel() {
    	isSearchOpen = false

    	mSearchArea!!.visibility = View.GONE
    	mButtonPanel!!.visibility = View.VISIBLE
    	AnimationUtil.hideKeyboard(activity)

    	reloadArticoli(null)
    }

    /**
     * The search button toggles the panel and always leaves barcode mode. Every text change
     * reloads the list, and an empty field reloads without a filter.
     */
    private fun setSearch() {
        Log.v(TAG, "-- setSearch 1")
        // impostazioni iniziali del compo di ricerca
        mSearchArea!!.setHint(R.string.hint_cerca_prodotti)
        mBtnSearch!!.setOnClickListener {
            isBarCodeSearh = false
            if (!isSearchOpen) {
                showSearchPanel()
            } else {
                hideSearchPanel()
            }
        }

        mSearchArea!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val textSearh = s.toString()
                if (textSearh.length > 0) {
                    reloadArticoli(textSearh)
                } else {
                    reloadArticoli(null)
                }

            }
        })



    }

    /**
     * Wires the nine uscita buttons. Each one sets mCurrentUscita, shows it in the header and
     * points mCurrentSelectedMap at that uscita's map, creating and registering an empty map the
     * first time. It then rebinds the rows so their checks and quantities reflect the newly chosen
     * uscita.
     */
    private fun setPanelUscite() {

        mUscita1!!.setOnClickListener{

            mCurrentUscita = 1
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 1 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                // The !! throws when the uscita has no map yet; the catch turns that into null, so
                // the block below creates the map.
                mCurrentSelectedMap = articoliSelectedMap!![mCurrentUscita]!!
            }catch (e:Exception){
                Log.v(TAG,"Eccezione catturata: "+e.message)
                mCurrentSelectedMap = null
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()
            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita2!!.setOnClickListener {
            mCurrentUscita = 2
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 2 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
            // ?.get returns null directly for a missing map, which reaches the same creation step.
            mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita3!!.setOnClickListener {
            mCurrentUscita = 3
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 3 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap!![mCurrentUscita]!!
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita4!!.setOnClickListener {
            mCurrentUscita = 4
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 4 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }

        mUscita5!!.setOnClickListener {
            mCurrentUscita = 5
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 5 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita6!!.setOnClickListener {
            mCurrentUscita = 6
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 6 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }


            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }

        mUscita7!!.setOnClickListener {
            mCurrentUscita = 7
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 7 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita8!!.setOnClickListener {
            mCurrentUscita = 8
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 8 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita9!!.setOnClickListener {
            mCurrentUscita = 9
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 9 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }

    }

    private fun setLeftPanel(){
        AnimationUtil.initLeftPanel(mLeftPanel!!)
    }

    /**
     * Fills mArticoli from the session with clones whose position is their index in the session
     * list, so OnVariazioneArticoloDone2 can insert variants right after them. It then creates the
     * adapter and layout manager and fades the list in after 200 ms. A missing session list leaves
     * mArticoli empty and the list blank.
     */
    private fun setArticoliList() {
        mListArticoli!!.setAlpha(0f)
        try {
            val session = SessionManager.instance(activity)!!
            val articoliResponse = session.articoli!!
            val articoli = articoliResponse.articoli
            if (articoli != null) {
                for (i in articoli.indices) {
                    val clone = articoli[i].clone()
                    clone.position = i
                    mArticoli.add(clone)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        val aItems = buildListArticoliItems(null)
        mAdapter = ArticoliListAdapter(activity, aItems)
        mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        mListArticoli!!.setAdapter(mAdapter)
        mListArticoli!!.setLayoutManager(mLayoutManager)

        mHandler.postDelayed(Runnable {
            mListArticoli!!.animate().alpha(1f).setDuration(200)
        }, 200)
    }

    /**
     * Full rebuild without a filter, used after a menu, reparto or posto change; the list is
     * hidden and then faded back in.
     */
    private fun reloadArticoli() {
        mListArticoli!!.setAlpha(0f)
        val aItems = buildListArticoliItems(null)
        mAdapter = ArticoliListAdapter(activity, aItems)
        mListArticoli!!.setAdapter(mAdapter)
        mHandler.postDelayed(Runnable {
            mListArticoli!!.animate().alpha(1f).setDuration(200)
        }, 200)
    }

    /**
     * Barcode mode lasts for one change only. The flag is cleared, a null filter stops here, and
     * otherwise the list holds the EAN matches and edit mode is switched on, so confirming a
     * variation with close submits the order. Outside barcode mode the list is filtered by
     * description.
     */
    private fun reloadArticoli(filter: String?) {
        mListArticoli!!.setAlpha(0f)
        if (isBarCodeSearh) {
            isBarCodeSearh = false
            if (filter == null) return
            val aItems = buildListArticoliItems_QRCODE(filter)
            mAdapter = ArticoliListAdapter(activity, aItems)
            mListArticoli!!.setAdapter(mAdapter)
            isModificaArticolo = true
            mHandler.postDelayed(Runnable {
                mListArticoli!!.animate().alpha(1f).setDuration(200)
            }, 200)
        } else {
            val aItems = buildListArticoliItems(filter)
            mAdapter = ArticoliListAdapter(activity, aItems)
            mListArticoli!!.setAdapter(mAdapter)

            mHandler.postDelayed(Runnable {
                mListArticoli!!.animate().alpha(1f).setDuration(200)
            }, 200)
        }
    }

    /**
     * Builds the items shown for the current reparto and menu, optionally filtered by
     * description, sorted according to the session's ORDER_BY field:
     * BTN
     * CODART
     * DESKART
     */
    private fun buildListArticoliItems(filter: String?): MutableList<ArticoliItem> {
        var filter = filter
        // The menu index is 0-based here; menu 2 selects characters 4 to 7 of bottoni as the
        // ordering key.
        val idxMenu = if (mCurrentMenu != null) mCurrentMenu!!.menuIdx - 1 else 0
        val items: MutableList<ArticoliItem> = ArrayList()



        // Lowercased and trimmed once; the match below also ignores case.
        if (filter != null) {
            filter = filter.lowercase(Locale.getDefault())
            filter = filter.trim { it <= ' ' }
        }

        if (mArticoli != null && mArticoli.size > 0) {
            for (a in mArticoli) {
                val isNota = a.isNota
                val disable = a.disable
                val bottoni = a.bottoni


                Log.v(TAG, "-- disable: $disable")
                Log.v(TAG, "-- bottoni: $bottoni")

                val isArticoloVisible = checkIfArticoloVisible(bottoni)
                val isHidden4Menu = checkIsHidden4Menu(disable)

                // A search covers every reparto: the reparto check applies only without a filter,
                // while visibility and menu hiding always apply.
                if ((filter != null || isArticolo4Category(a)) && isArticoloVisible && !isHidden4Menu) {
                   var deskArt = a.deskArt!!.trim { it <= ' ' }
                    if (deskArt != null) {
                        val desarticolo = deskArt.lowercase(Locale.getDefault()) ?: ""
                        if (filter == null) {
                            val item: ArticoliItem? = ArticoliItem(mCurrentUscita, a)
                            // The key is written onto the article in mArticoli itself, since the
                            // item holds that same instance.
                            val ord = item!!.articolo!!.bottoni!!.substring(idxMenu * 4, idxMenu * 4 + 4)
                            item.articolo!!.ordBottone = ord
                            Log.i(TAG, "-- <SelezionaArticoliFragment> item added: " + item)
                            items.add(item)
                        } else if (StringUtils.containsIgnoreCase(desarticolo, filter)) {
                            val item: ArticoliItem? = ArticoliItem(mCurrentUscita, a)
                            val ord = item!!.articolo!!.bottoni!!.substring(idxMenu * 4, idxMenu * 4 + 4)
                            item.articolo!!.ordBottone = ord
                            Log.i(TAG, "-- <SelezionaArticoliFragment> item added: " + item)
                            items.add(item)
                        }
                    }
                }
            }

            val session = SessionManager.instance(activity)!!
            val orderBy = session.ORDER_BY
            // At most one sort runs, because the three prefixes exclude each other.
            // Collections.sort is stable, so equal keys keep mArticoli order, and with no matching
            // prefix the whole list keeps mArticoli order. compareValues puts null keys first.
            if (orderBy.startsWith("BTN")) Collections.sort(items) { o1, o2 -> compareValues(o1?.articolo?.ordBottone, o2?.articolo?.ordBottone) }
            if (orderBy.startsWith("CODART")) Collections.sort(items) { o1, o2 -> compareValues(o1?.articolo?.codArt, o2?.articolo?.codArt) }
            if (orderBy.startsWith("DESKART")) Collections.sort(items) { o1, o2 -> compareValues(o1?.articolo?.deskArt, o2?.articolo?.deskArt) }
        }

        return items
    }

    /**
     * Compares the first two characters of the article code, read as a number, with the current
     * reparto number: code "03AB" and reparto "3" match. A non-numeric prefix or reparto number
     * never matches.
     */
    private fun isArticolo4Category(a: Articoli): Boolean {
        var ok = false
        val codArticolo = a.codArt!!.substring(0, 2)
        val numReparto = mCurrentReparto!!.numReparto
        Log.v(TAG, "-- numReparto: $numReparto - $codArticolo")
        if (codArticolo != null && StringUtils.isNumeric(codArticolo)) {
            var codInt = codArticolo.toInt()
            if (StringUtils.isNumeric(numReparto)) {
                var numRepartoInt = numReparto!!.toInt()

                Log.v(TAG, "-- numRepartoInt: $numRepartoInt --> codInt: $codInt")
                if (numRepartoInt == codInt) ok = true
            }
        }

        return ok
    }

    /**
     * disable holds one flag per menu. The character at menu index minus one hides the article
     * when it is "S" in either case, so "NSN" hides it in menu 2 only. A null or blank disable, or
     * no current menu, hides nothing.
     */
    private fun checkIsHidden4Menu(disable: String?): Boolean {
        var isHidden4Menu = false
        if (disable != null) {
            val disabilitato = !disable.trim { it <= ' ' }.isEmpty()
            if (!disabilitato) return isHidden4Menu

            if (mCurrentMenu != null) {
                var menuIdx = mCurrentMenu!!.menuIdx
                val flag = disable.substring(menuIdx - 1, menuIdx)
                Log.v(TAG, "-- flag: (" + (menuIdx - 1) + ")[" + flag + "]>" + disable + "< ")
                if (flag != null && flag.equals("S", ignoreCase = true)) {
                    isHidden4Menu = true
                    Log.v(TAG, "-- flag present true: >$flag<")
                } else {
                    Log.v(TAG, "-- flag present false: >$flag<")
                }
            }
        }
        return isHidden4Menu
    }

    // The article is visible when the 4-character block of bottoni for the current
    // menu holds a positive number.
    private fun checkIfArticoloVisible(bottoni: String?): Boolean {
        // With no current menu, no article is shown.
        if (mCurrentMenu == null) return false

        var isVisible = false
        val menuIdx: Int = mCurrentMenu!!.menuIdx - 1
        var blockStart = (if (menuIdx < 0) 0 else menuIdx) * 4
        if (bottoni != null) {
            if (bottoni.trim { it <= ' ' }.isEmpty()) return isVisible

            // Example: bottoni "00050000" gives "0005" for menu 1, which is visible, and "0000"
            // for menu 2, which is hidden. A block that does not parse is logged and counts as
            // hidden.
            var blockMenu = bottoni.substring(blockStart, blockStart + 4)
            if (blockMenu.trim { it <= ' ' }.length > 0) {
                try {
                    if (blockMenu.trim { it <= ' ' }.toInt() > 0) isVisible = true
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            Log.v(
                TAG, "-- flagBlock4Menu: " + mCurrentMenu!!.menuIdx + ":" + blockStart + " >" + blockMenu + "< " + bottoni +
                        " isArticoloVisible: " + isVisible
            )
        }
        return isVisible
    }

    /**
     * Only logs the received variazioni and item.
     */
    fun onVariazioneBack(variazioni: MutableMap<Int?, String?>?, articoli: ArticoliItem?) {
        Log.v(TAG, "++ onVariazioneBack: " + variazioni + " item: " + articoli)
    }

    fun onVariazionePulsanteRapido(variazioni: MutableMap<Int?, String?>?, articoli: ArticoliItem?) {
        Log.v(TAG, "++ onVariazioneBack: " + variazioni + " item: " + articoli)
    }

    /**
     * Inizializza e setta i listeners per i pulsanti nell'header view del fragment
     */
    private fun setHeaderButtons() {
        // Torna ai tavoli
        mBackBtn!!.setOnClickListener {
            val title = getString(R.string.title_comanda)
            val content = getString(R.string.msg_exit_order)
            val alert: MaterialDialog = MaterialDialog.Builder(
                requireActivity()
            )
                .title(title)
                .content(content)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog: MaterialDialog, which: DialogAction ->
                    requireActivity().finish()
                }
                .build()
            alert.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            alert.getActionButton(DialogAction.POSITIVE).setTextColor(-0x1)
            alert.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            alert.getActionButton(DialogAction.NEGATIVE).setTextColor(-0x1)
            val btnSNParams = alert.getActionButton(DialogAction.NEGATIVE).layoutParams
            btnSNParams.width = DeviceInfo.dpiToPx(120)
            alert.getActionButton(DialogAction.NEGATIVE).layoutParams = btnSNParams
            alert.show()
        }

        // Aggiungi un'annotazione/variante richiesta all'articolo
        mAddNoteBtn!!.setOnClickListener { v: View? ->

            if (iLivelloCam!! > 3){
                // Users with a level above 3 get an error snackbar instead of the panel.
                AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_livello_utente))
            } else {
                isLeftPanelOpen = true
                AnimationUtil.showLeftPanel(mLeftPanel!!)
                // Passing null opens the editor for an order note rather than for an article.
                mHandler.postDelayed({ prepareFragmentVariazioni(null) }, 100)
            }
        }

        // Cambio prezzo ad un articolo
        mAChgPriceBtn!!.setOnClickListener { v: View? ->
            if (iLivelloCam!! > 3){
                AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_livello_utente))
            } else {
                // Makes sure the current uscita has a map before the price flow removes a unit. A
                // newly created map is registered while mCurrentSelectedMap stays null, and
                // RemoveArticleSelected then registers a map of its own.
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
                if (mCurrentSelectedMap == null) articoliSelectedMap!![mCurrentUscita] =
                    HashMap<String?, ArticoliItem>()

                isLeftPanelOpen = true
                AnimationUtil.showLeftPanel(mLeftPanel!!)
                prepareFragmentVariazioniChangePrice("")
            }
        }

        // Bottone inserisci ordine (selezionati nel fragment)
        setAddToOrderBtn()

        // Seleziona menu predefinito
        val mListMenu = SessionManager.instance(activity)!!.listMenu
        val mListNumPosto = SessionManager.instance(activity)!!.listNumPosto
        val mListReparti = SessionManager.instance(activity)!!.listReparti
        val mConfig = SessionManager.instance(activity)!!.config

        // Controllo menu predefinito
        var mFinalMenuPredefinitoStr: String? = "0"
        var mMenuPredefinitoStr: String? = "0"
        var mMenuPredefinitoInt = 0
        // The default menu comes from config; for an asporto sala, menuPredAsporto is used when it
        // is above 0. A missing config counts as "0".
        mMenuPredefinitoStr = if (mConfig != null) mConfig.menuPredefinito else "0"
        val mSala = SessionManager.instance(activity)!!.currentSala!!
        if (!mSala.salaIsAsporto) {
            mFinalMenuPredefinitoStr = mMenuPredefinitoStr
        } else {
            val mMenuPredefinitoAspXKioskStr = if (mConfig != null) mConfig.menuPredAsporto else "0"
            if (mMenuPredefinitoAspXKioskStr!!.trim { it <= ' ' }.toInt() > 0) {
                mFinalMenuPredefinitoStr = mMenuPredefinitoAspXKioskStr
            } else {
                mFinalMenuPredefinitoStr = mMenuPredefinitoStr
            }
        }
        Log.v(TAG, "-- menuPredef ricevuto: $mFinalMenuPredefinitoStr")
        try {
            // Example: "3" gives index 2. "0" or a value that does not parse gives 0, and an index
            // past the end of the menu list falls back to 0 below.
            mMenuPredefinitoInt = mFinalMenuPredefinitoStr!!.trim { it <= ' ' }
                .toInt() - 1 // Il menu predefinito parte da 1, l'array da 0
            if (mMenuPredefinitoInt < 0) mMenuPredefinitoInt = 0
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
        Log.v(TAG, "-- menuPredef: $mMenuPredefinitoInt")
        if (mListMenu.size <= mMenuPredefinitoInt) mMenuPredefinitoInt = 0

        // Reset di default
        mCurrentMenu = null
        mCurrentReparto = null
        // Needs a non-empty posto list; its first entry is the default posto.
        mCurrentNumPosto = mListNumPosto[0]

        // Set defaults
        try {
            mCurrentMenu = if (mListMenu.size > 0) mListMenu.get(mMenuPredefinitoInt) else null
            mCurrentReparto = if (mListReparti.size > 0) mListReparti.get(0) else null

            val mCategoriaPredefinitaId = Util.getStringFromSharedPref(
                Constants.SHARED_CATPREDEFINITA,
                activity
            )
            val mMenuPredefinitoId = Util.getStringFromSharedPref(
                Constants.SHARED_MENUPREDEFINITO,
                activity
            )
            // Saved preferences can override the defaults. A missing or non-numeric value throws,
            // and the catch keeps whatever was already set. The saved numbers index the lists
            // directly, and 0 keeps the default.
            val mCategoriaPredefinita = mCategoriaPredefinitaId!!.toInt()
            val mMenuPredefinito = mMenuPredefinitoId!!.toInt()

            // Controllo e condiziono la selezione
            if (mCategoriaPredefinita > 0 && mCategoriaPredefinita <= mListReparti.size) mCurrentReparto =
                if (mListReparti.size > 0) mListReparti[mCategoriaPredefinita] else null
            if (mMenuPredefinito > 0) mCurrentMenu =
                if (mListMenu.size > 0) mListMenu[mMenuPredefinito] else null
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }


        // Imposta menu scelto sull'layout del fragm.
        if (mCurrentMenu != null) {
            mMenu!!.text = mCurrentMenu!!.descMenu!!.trim { it <= ' ' }
            setMenuAction(mBtnMenu, mMenu)
        }

        // Imposta reparto scelto sull'layout del fragm.
        if (mCurrentReparto != null) {
            mCategoria!!.text = mCurrentReparto!!.descReparto!!.trim { it <= ' ' }
            setRepartiAction(mBtnCategoria, mCategoria)
        }


        // Imposta uscita scelta sul layout
        mCurrentUscita = SessionManager.instance(activity)!!.currentUscita!!
        android.util.Log.i(
            TAG,
            "articoliSelectedMap: $articoliSelectedMap mCurrentUscita: $mCurrentUscita"
        )
        mCurrentSelectedMap = if (articoliSelectedMap == null) null else articoliSelectedMap!![mCurrentUscita]
        if (mCurrentSelectedMap == null) articoliSelectedMap!![mCurrentUscita] =
            HashMap<String?, ArticoliItem>()

        mUscita!!.text = "" + mCurrentUscita
        setUscitaAction(mBtnUscita)

        // Imposta num. posto scelto sull'layout del fragm.
        if (mCurrentNumPosto != null) setNumPostoAction(mBtnNumPosto, mNumPosto)
    }

    /**
     * Listener per il btn. di conferma che passa gli articoli selezionati al listener
     */
    private fun setAddToOrderBtn() {
        // Without a listener the click does nothing. With one, the button is disabled and nothing
        // in this class enables it again, so the selection goes out once. The listener receives
        // every uscita's selection in a single list.
        mAddToOrderBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (listener != null) {
                    mAddToOrderBtn!!.setEnabled(false) // Disabilita il bottone dopo il primo click
                    if (articoliSelectedMap != null) {
                        // OK
                        val selectedArticles = ArrayList<ArticoliItem>()
                        addAllSelectedItemsToOrder(selectedArticles)
                        listener!!.onArticoliSelected(selectedArticles)
                    } else {
                        // Non aggiunto nulla, ma conferma sul listener
                        listener!!.onArticoliSelected(ArrayList<ArticoliItem>())
                    }
                }
            }
        })
    }

    /**
     * Flattens all uscite into one list in articoliSelectedMap order and stamps every item with
     * the posto chosen at send time, whatever posto was shown when the item was selected. Empty
     * maps add nothing, and mCurrentNumPosto must be set.
     */
    private fun addAllSelectedItemsToOrder(articoliItems: ArrayList<ArticoliItem>) {
        val mapValues = articoliSelectedMap!!.values
        for (currentMap in mapValues) {
            Log.v(TAG, "-- addAllSelectedItemsToOrder: $currentMap")
            val collection = ArrayList(currentMap!!.values)
            for (i in collection.indices) {
                val item = collection[i]!!
                item.setNumPosto(mCurrentNumPosto!!.numPosto!!)
            }
            articoliItems.addAll(collection)
        }
    }

    /**
     * Imposta il numero di posto nella label della toolbar camerieri
     *
     * @param numposto Bottone da cliccare per popolare la lista dei numeri posto
     */
    private fun setNumPostoAction(numpostoBtn: View?, numposto: View?) {
        val mSessionManager = SessionManager.instance(activity)
        val mListNumPosto = mSessionManager!!.listNumPosto

        // Listener per cliccare sul bottone selezione numero posto
        val selectNumPostoListener = View.OnClickListener {
            MaterialDialog.Builder(requireActivity())
                .title(R.string.label_posto)
                .items(mListNumPosto)
                .dividerColor(-0xbbbbbc)
                .itemsCallback { dialog: MaterialDialog?, _view: View?, _position: Int, _text: CharSequence? ->
                    val sessionManager = SessionManager.instance(activity)
                    // The chosen position is read again from the session's posto list, and the
                    // article list is then reloaded.
                    mCurrentNumPosto = sessionManager!!.listNumPosto.get(_position)
                    mTextNumPosto!!.text = mCurrentNumPosto!!.descPosto!!.trim { it <= ' ' }
                    android.util.Log.v(TAG, "-- Selected mCurrentNumPosto: $mCurrentNumPosto")
                    reloadArticoli()
                }
                .show()
        }

        // Set listener
        numpostoBtn!!.setOnClickListener(selectNumPostoListener)
        numposto!!.setOnClickListener(selectNumPostoListener)
    }

    private fun setMenuAction(
        menuBtn: View?,
        menu: TextView?
    ) {

        val listMenu = SessionManager.instance(activity)!!.listMenu

        // Closes the accordion and any expanded row before the dialog opens. Choosing a menu
        // rebuilds the list, since visibility, hiding and ordering all depend on the menu.
        val x = View.OnClickListener { v ->
            mCambiaUscitaAccordion!!.collapse()

            collapseAllRowItemAndReloadAdapter(null)

            SessionManager.instance(activity)!!.listMenu
            MaterialDialog.Builder(requireActivity())
                .title(R.string.label_menu)
                .items(listMenu)
                .dividerColor(Color.DKGRAY)
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(
                        dialog: MaterialDialog,
                        itemView: View,
                        position: Int,
                        text: CharSequence
                    ) {

                        mCurrentMenu = SessionManager.instance(activity)!!
                            .listMenu[position] as MenuWrapper

                        mMenu!!.text = mCurrentMenu!!.descMenu!!.trim { it <= ' ' }

                        android.util.Log.v(TAG, "-- Selected mCurrentMenu: $mCurrentMenu")

                        reloadArticoli()
                    }
                })
                .show()
        }
        menuBtn!!.setOnClickListener(x)
        menu!!.setOnClickListener(x)


    }

    private fun setRepartiAction(
        repartoBtn: View?,
        reparto: TextView?
    ) {

        val listReparti = SessionManager.instance(activity)!!.listReparti
        // Choosing a reparto rebuilds the list from mArticoli for that reparto. Existing
        // selections stay in the map and show again when their article is listed.
        val x = View.OnClickListener { v ->
            mCambiaUscitaAccordion!!.collapse()

            collapseAllRowItemAndReloadAdapter(null)

            SessionManager.instance(activity)!!.listMenu
            MaterialDialog.Builder(requireActivity())
                .title(R.string.label_categorie)
                .items(listReparti)
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(
                        dialog: MaterialDialog,
                        itemView: View,
                        position: Int,
                        text: CharSequence
                    ) {

                        mCurrentReparto = SessionManager.instance(activity)!!
                            .listReparti[position] as RepartiWrapper

                        mCategoria!!.text = mCurrentReparto!!.descReparto!!.trim { it <= ' ' }

                        android.util.Log.v(TAG, "-- Selected mCurrentReparto: $mCurrentReparto")

                        reloadArticoli()
                    }
                })
                .show()
        }

        repartoBtn!!.setOnClickListener(x)
        reparto!!.setOnClickListener(x)
    }

    private fun setNumPostoAction(numPosto: View) {
        numPosto.setOnClickListener { v ->
            mAdapter!!.notifyDataSetChanged()
            if (mCambiaUscitaAccordion!!.isExpanded) {
                mCambiaUscitaAccordion!!.collapse()
            } else {
                collapseAllRowItemAndReloadAdapter(null)
                mCambiaUscitaAccordion!!.expand()
            }
        }
    }

    /**
     * Rebinds the rows, then toggles the uscita accordion; opening it first closes any expanded
     * row, so only one panel is open.
     */
    private fun setUscitaAction(uscita: View?) {
        uscita!!.setOnClickListener { v ->
            mAdapter!!.notifyDataSetChanged()
            if (mCambiaUscitaAccordion!!.isExpanded) {
                mCambiaUscitaAccordion!!.collapse()
            } else {
                collapseAllRowItemAndReloadAdapter(null)
                mCambiaUscitaAccordion!!.expand()
            }
        }
    }

    /**
     * Drops the listener so that selections are not sent to a host that has gone.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Works like buildListArticoliItems but matches the trimmed filter as a case-sensitive
     * substring of the trimmed EAN, so EAN "8001234" matches filter "1234". An article without an
     * EAN never matches a non-null filter.
     */
    private fun buildListArticoliItems_QRCODE(filter: String?): MutableList<ArticoliItem> {
        Log.v(TAG, "-- buildListArticoliItems_QRCODE: $filter")
        val currentMenu = if (mCurrentMenu != null) mCurrentMenu!!.menuIdx - 1 else 0
        Log.v(TAG, "--X buildListArticoliItems_QRCODE: currentMenu" + currentMenu.toString())
        val list: MutableList<ArticoliItem> = ArrayList()
        val trimmedFilter = filter?.trim { it <= ' ' }
        Log.v(TAG, "buildListArticoliItems_QRCODE: FILTER:$trimmedFilter")
        val articoliList = mArticoli
        if (articoliList != null && articoliList.size > 0) {
            for (articoli in articoliList) {
                articoli.isNota
                val disable = articoli.disable
                val visible = checkIfArticoloVisible(articoli.bottoni)
                val hidden4Menu = checkIsHidden4Menu(disable)
                // Reads as (no filter and another reparto) or not visible or hidden for the menu;
                // with a filter, every reparto is searched.
                if (filter == null && !isArticolo4Category(articoli) || !visible || hidden4Menu) {
                    continue
                }
                val deskArt = articoli.deskArt
                val barcode = articoli.codEAN?.trim { it <= ' ' } ?: ""
                if (trimmedFilter != null && !barcode.contains(trimmedFilter)) {
                    continue
                }
                Log.v(TAG, "buildListArticoliItems_QRCODE:--X $deskArt  Barcode:$barcode")
                val item = ArticoliItem(mCurrentUscita, articoli)
                // Each menu owns a block of four characters inside the bottoni string
                val start = currentMenu * 4
                val ordBottone = item.articolo!!.bottoni!!.substring(start, start + 4)
                item.articolo!!.ordBottone = ordBottone
                Log.i(TAG, "-- <SelezionaArticoliFragment>--X item added: $item")
                list.add(item)
            }
            // Always ordered by the menu ordering key, whatever ORDER_BY holds; a single match
            // needs no sort.
            if (list.size > 1) {
                SessionManager.instance(activity)!!.ORDER_BY
                Collections.sort(list) { o1, o2 ->
                    compareValues(o1.articolo!!.ordBottone, o2.articolo!!.ordBottone)
                }
            }
        }
        return list
    }

    fun onButtonPressed(operation: Int) {}

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }
}

private const val ARG_PARAM1 = "livello"

private const val ARG_PARAM2 = "param2"
