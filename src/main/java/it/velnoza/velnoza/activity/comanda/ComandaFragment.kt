/*
 * Shows and edits the order lines of one table, and sends to the server, through Retrofit calls,
 * the order itself, exit requests, chat messages, pre-bill and receipt prints and the table close.
 * initFragment reads the table, the existing order lines, a base message and a user level from the
 * fragment arguments. setListaComande then turns the lines into ComandaItem rows, inserts an exit
 * header row whenever the exit changes and folds variation lines into their article, and
 * ComandaListAdapter renders the rows. Newly picked articles arrive through doAddArticlesToComanda
 * or doAddComandeToComanda, which merge them into the adapter's list, re-sort it and recompute the
 * total. Each send fills a Rec_ReceiveComandaRequest, most of them with buildDataComanda
 * flattening rows and variations into one numbered list, and shows the overlay until a callback
 * runs. When SessionManager reports test mode the network calls become toasts, and logins starting
 * with "KDS_" get a reduced set of controls.
 */
package it.velnoza.velnoza.activity.comanda

import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.Functions
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.ListComande
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.bean.Tavolo
import java.util.ArrayList
import android.content.Context
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log
import java.util.Collections
import java.util.Comparator
import it.velnoza.velnoza.util.Util
import android.graphics.Color
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.util.DeviceInfo
import kotlin.jvm.JvmStatic
import it.velnoza.velnoza.QCException
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.util.BeanSerialiazer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.text.TextUtils
import it.velnoza.velnoza.activity.RangeTimePickerDialog
import it.velnoza.velnoza.bean.Sala
import it.velnoza.velnoza.util.VelnoZaUtil
import java.util.Locale
import android.view.Gravity
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import it.velnoza.velnoza.bean.Rec_SendRicercaElencoClientiResponse
import android.annotation.SuppressLint
import it.velnoza.velnoza.bean.Rec_MessageBase
import android.net.Uri
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import it.velnoza.velnoza.activity.comanda.SelezionaArticoliFragment.ArticoliItem.Variazione
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.server.TavoloInfo
import it.velnoza.velnoza.bean.ListComande_
import android.util.TypedValue

/**
 * View references are bound once in onCreateView and kept as fields, and most listeners read
 * mTavolo, the row lists and the session only when clicked, so they act on whatever table and list
 * are current at that moment rather than on values captured at setup.
 */
class ComandaFragment : Fragment() {

    val TAG: String = ComandaFragment::class.java.simpleName

    /**
     * Inflated root view, returned by onCreateView even when binding stops part way; every error
     * snackbar in this class is anchored on it, so it has to exist before any network callback
     * reports a failure.
     */
    @JvmField
    internal var mRootView: View? = null

    /**
     * Slide-up panel prepared by AnimationUtil.initBottomPanel; a tap on it hides it and brings
     * the floating button back, and KDS logins hide it entirely in setHeaderButtons.
     */
    @JvmField
    internal var mBottomPanel: View? = null

    private var mParam1: String? = null

    private var mParam2: String? = null

    var isBottomPanelVisible = false

    private var mListener: OnCompleteFragmentInteractionListener? = null

    /**
     * Counter for the idProg of variation rows: only buildComanda4Variazione touches it, using the
     * current value and then incrementing it. It is kept apart from maxIdProg, which numbers
     * article and free-text rows in buildDataComanda.
     */
    private var mMaxIdProg: Int = 0

    /**
     * Nine pre-bill printer buttons; enableOrdiniPrinters greys them all and removes their
     * listeners, then enables one button for each entry of mStampantiPreconto.
     */
    private var mOrdPrinter1: View? = null

    private var mOrdPrinter2: View? = null

    private var mOrdPrinter3: View? = null

    private var mOrdPrinter4: View? = null

    private var mOrdPrinter5: View? = null

    private var mOrdPrinter6: View? = null

    private var mOrdPrinter7: View? = null

    private var mOrdPrinter8: View? = null

    private var mOrdPrinter9: View? = null

    private lateinit var mPanelDelivery: RelativeLayout

    private var mIndirizzo: EditText? = null

    private lateinit var mMessaggio: EditText

    private var mNomeAttivita: EditText? = null

    private lateinit var mBtnChat: View

    private var mTitleChat: TextView? = null

    private var mChat_text: TextView? = null

    private var mMoreBtn: ImageView? = null

    private var mLessBtn: ImageView? = null

    private var mTavoloSala: TextView? = null

    private lateinit var mRicercaClientiBtn: TextView

    private var mNoteComanda: TextView? = null

    private lateinit var mDataCliente: TextView

    private var mNumCoperti: EditText? = null

    private var mRicercaFiltroClienteBtn: TextView? = null

    private lateinit var mFrameRicercaFiltroCliente: LinearLayout

    private lateinit var mFrameCoperti: LinearLayout

    private lateinit var mFrameTotale: LinearLayout

    private lateinit var mMenuAccordion: ExpandableLayout

    private lateinit var mOrdAccordion: ExpandableLayout

    private var mOrdAccordionBody: View? = null

    /**
     * Labels of the nine pre-bill buttons, each filled from mStampantiPreconto at the same index.
     */
    private var mOrdTextPrinter1: TextView? = null

    private var mOrdTextPrinter2: TextView? = null

    private var mOrdTextPrinter3: TextView? = null

    private var mOrdTextPrinter4: TextView? = null

    private var mOrdTextPrinter5: TextView? = null

    private var mOrdTextPrinter6: TextView? = null

    private var mOrdTextPrinter7: TextView? = null

    private var mOrdTextPrinter8: TextView? = null

    private var mOrdTextPrinter9: TextView? = null

    /**
     * Labels of the nine chat buttons; enablePrinters fills them from mStampanti by index, or for
     * KDS logins sets only the first one to the send caption.
     */
    private lateinit var mTextPrinter1: TextView

    private lateinit var mTextPrinter2: TextView

    private lateinit var mTextPrinter3: TextView

    private lateinit var mTextPrinter4: TextView

    private lateinit var mTextPrinter5: TextView

    private lateinit var mTextPrinter6: TextView

    private lateinit var mTextPrinter7: TextView

    private lateinit var mTextPrinter8: TextView

    private lateinit var mTextPrinter9: TextView

    /**
     * Nine exit-request buttons; enableUscite greys and disarms all of them each time the
     * accordion opens, then enables the ones that match mUscite, with button n calling
     * requestUscita(n).
     */
    private lateinit var mRichiediUscita1: View

    private lateinit var mRichiediUscita2: View

    private lateinit var mRichiediUscita3: View

    private lateinit var mRichiediUscita4: View

    private lateinit var mRichiediUscita5: View

    private lateinit var mRichiediUscita6: View

    private lateinit var mRichiediUscita7: View

    private lateinit var mRichiediUscita8: View

    private lateinit var mRichiediUscita9: View

    private lateinit var mRichiediAccordion: ExpandableLayout

    private var mRichiediUscitaAccordionBody: View? = null

    private lateinit var mStampaPreconto: View

    private lateinit var mStampaScontrino: View

    private lateinit var mInviaComanda: View

    private lateinit var mExtraMenuBtn: ImageView

    private lateinit var mExtraMenuBtnPanel: View

    private lateinit var mBtnAzzeraComanda: ImageView

    private lateinit var mChiudeTavolo: View

    lateinit var mChangePostoBtn: Button

    lateinit var mDuplicaBtn: Button

    lateinit var mBtnSpostaUscita: View

    /**
     * Accordion toggled by mBtnSpostaUscita in initSpostaUscita, with mBtnSpostaUscitaArrow
     * turning 180 degrees on each toggle.
     */
    var mSpostaUscitaAccordion: ExpandableLayout? = null

    lateinit var mBtnSpostaUscitaArrow: ImageView

    var mSpostaUscita1: View? = null

    var mSpostaUscita2: View? = null

    var mSpostaUscita3: View? = null

    var mSpostaUscita4: View? = null

    var mSpostaUscita5: View? = null

    var mSpostaUscita6: View? = null

    var mSpostaUscita7: View? = null

    var mSpostaUscita8: View? = null

    var mSpostaUscita9: View? = null

    private lateinit var mInviaNoStampa: View

    private lateinit var mBackArrow: ImageView

    lateinit var mTotale: TextView

    private var mList: RecyclerView? = null

    /**
     * Adapter over the displayed rows. Once setListaComande or rebuildAdapter has run, its
     * itemList is the same list object as ComandaItemList, so rows appended through the adapter
     * are also seen by the send checks and by buildDataComanda.
     */
    var mAdapter: it.velnoza.velnoza.activity.comanda.ComandaFragment.ComandaListAdapter? = null

    private var mLayoutManager: RecyclerView.LayoutManager? = null

    /**
     * Rows added by doAddArticlesToComanda since the list was last reset, exit headers included.
     * It lives across calls and is used to merge repeated picks. It is cleared when the order is
     * reset or the table is closed, and it is reordered together with the list when an exit is
     * inserted.
     */
    var lastItemsAdded: MutableList<ComandaItem> = mutableListOf()

    var mChangeQtaMore: ImageView? = null

    var mChangeQtaLess: ImageView? = null

    var mChangeQtaDesc: TextView? = null

    var mChangeQtaQta: TextView? = null

    var mChangeQtaDone: TextView? = null

    private var mChangeQtaPanel: View? = null

    /**
     * Table being edited, read from the "tavolo" argument. Nearly every request reads its idTable
     * and numTable with !!, and a successful table close sets it back to null.
     */
    @JvmField
    var mTavolo: Tavolo? = null

    private var mCurrentCliente: Clienti? = null

    /**
     * User level read from the "livello" argument; the receipt button only acts while it is below
     * 4.
     */
    var iLivelloCam: Int = 0

    /**
     * Order id given to new rows built from picked articles. It stays "-1" until
     * buildComandaItemList meets the first existing line that carries an idComanda, and later
     * lines do not change it.
     */
    private var mIdComanda: String = "-1"

    /**
     * Shows the delivery time as "HH:MM". The delivery panel's click parses the text back at fixed
     * positions, and both send buttons copy it into the table, so the text must keep that shape.
     */
    @JvmField
    var mDeliveryTime: TextView? = null

    /**
     * Exit numbers recorded while the list is built, one entry per header insert.
     * addUscitaRecordToItems appends without checking, so a number can appear more than once;
     * enableUscite only enables the same button again in that case.
     */
    var mUscite: ArrayList<Int> = ArrayList<Int>()

    /**
     * Chat printer names, reloaded from SessionManager each time enablePrinters runs; indices 0 to
     * 8 are read directly, so the list must hold at least nine entries.
     */
    private var mStampanti: ArrayList<String> = ArrayList<String>()

    /**
     * Pre-bill printer names, reloaded from SessionManager by enableOrdiniPrinters, which also
     * reads indices 0 to 8 directly and decides from the first two entries whether to print at
     * once.
     */
    private var mStampantiPreconto:ArrayList<String> = ArrayList<String>()

    /**
     * Host activity when it is a BaseActivity, set in onAttach; without one, hideFloatingButton
     * and showFloatingButton do nothing.
     */
    private var mParentBase: BaseActivity? = null

    var mComandaItemList: List<ComandaItem>? = null

    /**
     * Order lines from the "list_comande" argument. buildComandaItemList rebuilds the rows from
     * this list each time, so clearing the order returns to exactly these lines.
     */
    private var mListComande: ListComande? = null

    /**
     * Host that supplies the overlay view, set in onAttach when the activity implements
     * OverlayLoader; without it the overlay helpers do nothing.
     */
    private var mOvlLoader: OverlayLoader? = null

    private lateinit var mChatPrinter9: View

    private lateinit var mChatPrinter1: View

    private lateinit var mChatPrinter2: View

    private lateinit var mChatPrinter3: View

    private lateinit var mChatPrinter4: View

    private lateinit var mChatPrinter5: View

    private lateinit var mChatPrinter6: View

    private lateinit var mChatPrinter7: View

    private lateinit var mChatPrinter8: View

    private lateinit var mChatAccordion: ExpandableLayout

    private var mChatAccordionBody: View? = null

    /**
     * Base message from the "rec_responseimpegnablocca" argument. It supplies the chat text, the
     * order note and the client fields shown in the header, and initFragment dereferences it with
     * !!.
     */
    private var mMsgBase: Rec_ResponseImpegnaBlocca? = null

    /**
     * Handler() with no argument binds to the looper of the thread that constructs the fragment.
     * It delays the reveal of the accordion bodies and the adapter rebuild after an exit is
     * inserted.
     */
    private var mHandler: Handler = Handler()

    private lateinit var mTextRichiestaUscita: TextView

    private lateinit var mBtnRichiestaUscita: View

    private lateinit var mBtnRichiestaConto: View

    companion object {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private const val ARG_PARAM1 = "param1"

    private const val ARG_PARAM2 = "param2"

    private const val BARCODE_REQUEST = 11

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ComandaFragment.
     */
    @JvmStatic
    fun newInstance(param1: String?, param2: String?): ComandaFragment {
        // Only the two parameter keys are put here. initFragment also reads "tavolo",
        // "list_comande", "livello" and "rec_responseimpegnablocca" from this same bundle, so
        // whoever creates the fragment must add them before it is shown.
        val fragment = ComandaFragment()
        val args = Bundle()
        args.putString(ARG_PARAM1, param1)
        args.putString(ARG_PARAM2, param2)
        fragment.arguments = args
        return fragment
    }
    }

    /**
     * requireArguments cannot throw here, because the null check on arguments runs first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    interface OnCompleteFragmentInteractionListener {
    fun onCompleteFragmentInteraction(operation: Int)
    }

    /**
     * Both helpers forward to the hosting BaseActivity; with no such host they do nothing.
     */
    fun hideFloatingButton() { mParentBase?.let { it.hideFab() } }

    fun showFloatingButton() { mParentBase?.let { it.showFab(null) } }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Keeps typed references to the host when it implements OverlayLoader or is a BaseActivity. A
     * host that is neither leaves the overlay and floating-button helpers as no-ops rather than
     * failing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OverlayLoader) mOvlLoader = context
        if (context is BaseActivity) mParentBase = context
    }

    /**
     * Fades the host's overlay in or out over Constants.OVERLAY_FADE_TIME. Network calls show it
     * before enqueuing and hide it in both the response and the failure callback.
     */
    fun showOverlay() { mOvlLoader?.let { AnimationUtil.showOverlay(it.getOverlay(), Constants.OVERLAY_FADE_TIME) }}
    fun hideOverlay() { mOvlLoader?.let { AnimationUtil.hideOverlay(it.getOverlay(), Constants.OVERLAY_FADE_TIME) }}

    fun addArticlesToComanda(articoliList: List<SelezionaArticoliFragment.ArticoliItem>?) = doAddArticlesToComanda(articoliList)

    /**
     * Merges newly picked articles into the displayed rows in two passes. First each article
     * becomes a row in lastItemsAdded, preceded by an exit header when its exit differs from the
     * previous one; a repeat of an unprinted row there only raises that row's qta. Then each row
     * of lastItemsAdded is appended to the adapter list unless an equal row is already listed. A
     * null or empty input does nothing, and setListaComande must have run, because mAdapter is
     * dereferenced with !!.
     */
    fun doAddArticlesToComanda(articoliList: List<SelezionaArticoliFragment.ArticoliItem>?) {
        if (articoliList?.isNotEmpty() == true) {
            // The adapter's list is cast to MutableList so that rows are appended in place. It is
            // the same object as ComandaItemList, which is an ArrayList whether it was built by
            // buildComandaItemList or returned by reorderComanda.
            val itemList = mAdapter!!.itemList as MutableList<ComandaItem>?
            Collections.sort(itemList, ComandaItemComparator())
            // -1 stands for no previous exit, so the first article with a non-null exit always has
            // its header checked. Otherwise the last sorted row's exit is the starting point: with
            // the last row in exit 2 and a new article in exit 2, no header is built.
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
                // A header is built only when the exit changes from the last one seen in this
                // loop. Three articles in exit 3 after a row in exit 2 therefore bring a single
                // header for exit 3.
                if (comanda.uscita != null && comanda.uscita != lastUscita) {
                    lastUscita = comanda.uscita
                    val uscita = buildUscita(
                        lastUscita,
                        comanda.inviato,
                        comanda.isPrinted
                    )
                    val uscitaItem = ComandaItem().also { it.comanda = uscita }
                    // The header goes into lastItemsAdded, and the session's currentUscita moves
                    // to it, only when no equal row is in the displayed list yet. Equality comes
                    // from ComandaItem.equals, which compares the Comanda objects.
                    if (!itemList!!.contains(uscitaItem)) {
                        val sessionManager = SessionManager.instance(activity)!!
                        sessionManager.currentUscita = lastUscita
                        lastItemsAdded.add(uscitaItem)
                        Log.v(
                            TAG,
                            "-- <ComandaFragment> doAddArticlesToComanda Comanda: Uscita" + uscita.deskArticolo + " {" + uscita.uscita + "}"
                        )
                    }
                }
                // The picked variations are attached to the row itself; they turn into separate
                // rows only when buildDataComanda flattens the list for sending.
                comanda.addVariazioni(articoliItem.variazioni)
                val comandaItem = ComandaItem()
                comandaItem.reparto = articoliItem.articolo?.reparto
                comandaItem.comanda = comanda
                // The seat number is stored zero-padded to two digits, e.g. seat 3 becomes "03",
                // which is how onBindViewHolder later shows it after the "#".
                comandaItem.comanda!!.numPosto = "%02d".format(articoliItem.numposto)

                //non aggiungo comande uguali a livello di item
                val existentItem = checkIfNewItem2(lastItemsAdded, comandaItem)
                // checkIfNewItem2 finds an equal row in lastItemsAdded that is explicitly
                // unprinted. When there is one, the new article is folded into it by adding the
                // quantities, e.g. 1 already picked plus 2 now gives 3, and no new row is made; a
                // null qta on either side counts as 0.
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
                        val qta = (if (existentItem.comanda!!.qta != null) existentItem.comanda!!.qta!! else 0.0) + (if (comandaItem.comanda!!.qta != null) comandaItem.comanda!!.qta!! else 0.0)
                        existentItem.comanda!!.qta = qta
                        Log.v(
                            TAG,
                            "-- <ComandaFragment> doAddArticlesToComanda existentItem: " + (existentItem.comanda!!.deskArticolo) + " Uscita: " + (existentItem.comanda!!.uscita)
                        )
                }
            }

            // Second pass: a row with no equal in the displayed list is appended. A row whose
            // equal is already listed is skipped unless checkIfItemToAdd reports only printed
            // equals, in which case it is appended as a separate line. Rows from earlier calls are
            // the same objects that were appended then, so they are skipped and their raised qta
            // shows directly.
            for (lastItem in lastItemsAdded) {

                val existentItem = checkIfItemToAdd(itemList, lastItem)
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

            // Re-sorting puts appended rows and headers into key order before the total and the
            // view are refreshed.
            Collections.sort(itemList, ComandaItemComparator())
            updateViewComanda(itemList)
        }
    }

    /**
     * Merges ready-made rows straight into the displayed list. Rows flagged isToRemove are
     * ignored, a header is appended when the exit changes and no equal header is listed, and a row
     * equal to an unprinted listed row only adds its qta to that row. Unlike
     * doAddArticlesToComanda it leaves lastItemsAdded alone. The last listed row must have a
     * non-null exit, since it is read with !!.
     */
    fun doAddComandeToComanda(lastItems: List<ComandaItem>?) {
        Log.v(TAG, "-- doAddArticlesToComanda: " + lastItems)
        if (lastItems?.isNotEmpty() == true) {
            val itemList = mAdapter!!.itemList as MutableList<ComandaItem>?
            Collections.sort(itemList, ComandaItemComparator())
            var lastUscita: Int? = -1
            if (itemList != null && itemList.isNotEmpty()) {
                val comanda = itemList[itemList.size - 1].comanda
                lastUscita = comanda!!.uscita!!
            }
            for (lastItem in lastItems) {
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
                            itemList.add(uscitaItem)
                            Log.v(
                                TAG,
                                "-- Comanda: Uscita" + uscita.deskArticolo + " {" + uscita.uscita + "}"
                            )
                        }
                    }
                    // The duplicate search here runs over the whole displayed list, not over
                    // lastItemsAdded, so an unprinted row already on screen absorbs the quantity:
                    // 2 listed plus 1 incoming shows 3 on one line.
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
     * Returns the first row of items equal to comandaItem whose isPrinted is exactly false. A
     * match with isPrinted null or true does not count, so the caller gets null and adds a new
     * row. items must not be null.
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
     * Returns true only when items holds at least one row equal to comandaItem that is printed and
     * none that is explicitly unprinted. An equal unprinted row ends the scan with false at once,
     * and equal rows with a null isPrinted are ignored. Example: equal rows [printed] give true,
     * [printed, unprinted] give false, and no equal row gives false.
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

    /**
     * Recomputes the total before notifying the adapter. The list passed in should be the one the
     * adapter holds, since only a full data-set refresh is sent.
     */
    fun updateViewComanda(items: MutableList<ComandaItem>?) {
        updatePrice(items)
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Sums every row whose code is non-null and does not start with "===", and writes the sum
     * through R.string.tot_currency into mDataTotComanda; a null or empty list shows 0.0. Rows
     * with a null qta or price add nothing. Example: qta 2, price 3.50 and one variation at 0.50
     * add (3.50 + 0.50) × 2 = 8.00.
     */
    private fun updatePrice(ComandaItems: List<ComandaItem>?) {
        var total = 0.0
        if (ComandaItems?.isNotEmpty() == true) {

            for (comandaItem in ComandaItems) {
                if ((comandaItem.comanda!!.codArticolo != null && !comandaItem.comanda!!
                        .codArticolo!!.startsWith("==="))
                ) {
                    val comandaQTA = comandaItem.comanda!!.qta
                    val comandaPrezzo = comandaItem.comanda!!.prezzo
                    // A line counts its price and its variations' prices times qta, as they are
                    // sent; a correction's negative qta takes it off. Each line is rounded to
                    // cents before it is added, so 2.345 × 1 adds 2.35 rather than 2.345.
                    if (comandaQTA != null && comandaPrezzo != null)
                        total += Math.round((comandaPrezzo + getPrezziVariazioni(comandaItem)) * comandaQTA * 100.0) / 100.0
                }
            }
        }
        mDataTotComanda?.text = getString(R.string.tot_currency, total)
    }

    /**
     * Sum of the non-null prices among one row's variations, e.g. 0.50 and 1.00 give 1.50; a row
     * without variations gives 0.0.
     */
    private fun getPrezziVariazioni(comandaItem: ComandaItem): Double {
        var totale = 0.0
        val variazioni = comandaItem.comanda!!.variazioni
        if (variazioni != null) {
            for (variazione in variazioni) {
                if (variazione?.prezzo != null) {
                    // Each variation price is added once; the caller multiplies by the item's qta.
                    totale += variazione?.prezzo!!
                }
            }
        }
        return totale
    }

    /**
     * Orders rows by the key from Comanda.buildInternalKey, so where headers, articles and exits
     * end up in the list comes entirely from that key. A row with a null comanda throws during the
     * sort.
     */
    inner class ComandaItemComparator : Comparator<ComandaItem> {
    override fun compare(o1: ComandaItem, o2: ComandaItem): Int {
        return (o1.comanda!!.buildInternalKey().compareTo(o2.comanda!!.buildInternalKey()))
    }
    }

    // Looks up the layout's views; a missing required view ends in the error snackbar
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        android.util.Log.v(TAG, "-- init fragment called")

        try {
            mRootView = inflater.inflate(R.layout.comanda_fragment, container, false)

            mRicercaClientiBtn = mRootView?.findViewById<View>(R.id.frag_ricerca_clienti_btn) as TextView
            mRicercaFiltroClienteBtn = mRootView?.findViewById<View>(R.id.frag_comanda_RicercaCliente) as TextView
            mFrameRicercaFiltroCliente = mRootView?.findViewById<View>(R.id.frag_frame_RicercaCliente) as LinearLayout
            mTitleChat = mRootView?.findViewById<View>(R.id.title_messages) as TextView
            mChat_text = mRootView?.findViewById<View>(R.id.chat_text) as TextView
            mDataCliente = mRootView?.findViewById<View>(R.id.frag_comanda_Desk_Cliente) as TextView
            mNoteComanda = mRootView?.findViewById<View>(R.id.frag_comanda_Note) as TextView
            mBottomPanel = mRootView?.findViewById(R.id.frag_comanda_bottom_panel)
            mChangeQtaPanel = mRootView?.findViewById(R.id.frag_comanda_change_qta_panel)
            mList = mRootView?.findViewById<View>(R.id.frag_comanda_list_comanda) as RecyclerView
            mTavoloSala = mRootView?.findViewById<View>(R.id.frag_comanda_tavolo_sala) as TextView
            mDeliveryTime = mRootView?.findViewById<View>(R.id.editTextDeliveryTimeComanda) as TextView
            mPanelDelivery = mRootView?.findViewById<View>(R.id.panelScheduleDelivery) as RelativeLayout
            mBackArrow = mRootView?.findViewById<View>(R.id.frag_comanda_back_arrow) as ImageView
            // The barcode button casts the host to ComandaActivity at click time and calls its
            // btnQrcode.
            mRootView!!.findViewById<View>(R.id.frag_comanda_barcode).setOnClickListener { (activity as ComandaActivity).btnQrcode() }
            mInviaComanda = mRootView!!.findViewById(R.id.frag_comanda_invia_comanda)
            mStampaPreconto = mRootView?.findViewById<View>(R.id.frag_comanda_stampapreconto_cmd) as LinearLayout
            mStampaScontrino = mRootView?.findViewById<View>(R.id.frag_comanda_stampascontrino_cmd) as LinearLayout
            mChiudeTavolo = mRootView?.findViewById<View>(R.id.frag_comanda_chiudetavolo_cmd) as LinearLayout
            mInviaNoStampa = mRootView?.findViewById<View>(R.id.frag_comanda_nostampaordine_cmd) as LinearLayout
            mExtraMenuBtnPanel = mRootView!!.findViewById(R.id.frag_comanda_open_extra_cmd_panel)
            mExtraMenuBtn = mRootView?.findViewById<View>(R.id.frag_comanda_open_extra_cmd) as ImageView
            mMenuAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_extra_cmd_accordion) as ExpandableLayout
            mTextRichiestaUscita = mRootView?.findViewById<View>(R.id.txt_comanda_richiesta_uscita) as TextView
            mBtnRichiestaUscita = mRootView!!.findViewById(R.id.frag_comanda_richiesta_uscita)
            mBtnRichiestaConto = mRootView!!.findViewById(R.id.frag_comanda_richiesta_conto)
            mBtnChat = mRootView!!.findViewById(R.id.frag_comanda_chat)
            mBtnAzzeraComanda = mRootView?.findViewById<View>(R.id.frag_comanda_extra_cmd_2) as ImageView
            mLessBtn = mRootView?.findViewById<View>(R.id.frag_comanda_less_btn) as ImageView
            mNumCoperti = mRootView?.findViewById<View>(R.id.frag_comanda_coperti) as EditText
            mFrameCoperti = mRootView?.findViewById<View>(R.id.frag_comanda_frame_coperti) as LinearLayout
            mFrameTotale = mRootView?.findViewById<View>(R.id.frag_comanda_Frame_totale) as LinearLayout
            mMoreBtn = mRootView?.findViewById<View>(R.id.frag_comanda_more_btn) as ImageView
            mTotale = mRootView?.findViewById<View>(R.id.frag_comanda_totale) as TextView
            // The total label doubles as mDataTotComanda, the field updatePrice writes to, so a
            // computed total replaces whatever setHeaderInfo put there.
            mDataTotComanda = mTotale
            mChangeQtaLess = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_less) as ImageView
            mChangeQtaMore = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_more) as ImageView
            mChangeQtaDesc = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_desc) as TextView
            mChangeQtaQta = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_qta) as TextView
            mChangeQtaDone = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_done) as TextView
            mDuplicaBtn = mRootView!!.findViewById(R.id.frag_comanda_duplica)
            mChangePostoBtn = mRootView!!.findViewById(R.id.frag_comanda_change_posto)
            mBtnSpostaUscita = mRootView!!.findViewById(R.id.frag_comanda_sposta_uscita_btn)
            mBtnSpostaUscitaArrow = mRootView?.findViewById<View>(R.id.frag_comanda_sposta_uscita_btn_arrow) as ImageView
            mSpostaUscitaAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_sposta_uscita_accordion) as ExpandableLayout
            mSpostaUscita1 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_1)
            mSpostaUscita2 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_2)
            mSpostaUscita3 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_3)
            mSpostaUscita4 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_4)
            mSpostaUscita5 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_5)
            mSpostaUscita6 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_6)
            mSpostaUscita7 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_7)
            mSpostaUscita8 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_8)
            mSpostaUscita9 = mRootView?.findViewById(R.id.frag_comanda_change_uscita_9)

            mChatAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_chat_accordion) as ExpandableLayout
            mChatAccordionBody = mRootView?.findViewById(R.id.frag_comanda_chat_accordion_body)
            mMessaggio = mRootView!!.findViewById(R.id.frag_comanda_Messaggio)

            mChatPrinter1 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_1)
            mChatPrinter2 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_2)
            mChatPrinter3 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_3)
            mChatPrinter4 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_4)
            mChatPrinter5 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_5)
            mChatPrinter6 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_6)
            mChatPrinter7 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_7)
            mChatPrinter8 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_8)
            mChatPrinter9 = mRootView!!.findViewById(R.id.frag_comanda_chatprinter_9)

            mTextPrinter1 = mRootView!!.findViewById(R.id.text_chatprinter_1)
            mTextPrinter2 = mRootView!!.findViewById(R.id.text_chatprinter_2)
            mTextPrinter3 = mRootView!!.findViewById(R.id.text_chatprinter_3)
            mTextPrinter4 = mRootView!!.findViewById(R.id.text_chatprinter_4)
            mTextPrinter5 = mRootView!!.findViewById(R.id.text_chatprinter_5)
            mTextPrinter6 = mRootView!!.findViewById(R.id.text_chatprinter_6)
            mTextPrinter7 = mRootView!!.findViewById(R.id.text_chatprinter_7)
            mTextPrinter8 = mRootView!!.findViewById(R.id.text_chatprinter_8)
            mTextPrinter9 = mRootView!!.findViewById(R.id.text_chatprinter_9)

            mRichiediAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_richiedi_uscita_accordion) as ExpandableLayout
            mRichiediUscitaAccordionBody = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_accordion_body)
            mRichiediUscita1 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_1)
            mRichiediUscita2 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_2)
            mRichiediUscita3 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_3)
            mRichiediUscita4 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_4)
            mRichiediUscita5 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_5)
            mRichiediUscita6 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_6)
            mRichiediUscita7 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_7)
            mRichiediUscita8 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_8)
            mRichiediUscita9 = mRootView!!.findViewById(R.id.frag_comanda_richiedi_uscita_9)

            mOrdAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_ord_accordion) as ExpandableLayout
            mOrdAccordionBody = mRootView?.findViewById(R.id.frag_comanda_ord_accordion_body)
            mOrdPrinter1 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_1)
            mOrdPrinter2 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_2)
            mOrdPrinter3 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_3)
            mOrdPrinter4 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_4)
            mOrdPrinter5 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_5)
            mOrdPrinter6 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_6)
            mOrdPrinter7 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_7)
            mOrdPrinter8 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_8)
            mOrdPrinter9 = mRootView?.findViewById(R.id.frag_comanda_ordprinter_9)

            mOrdTextPrinter1 = mRootView?.findViewById(R.id.text_ordprinter_1)
            mOrdTextPrinter2 = mRootView?.findViewById(R.id.text_ordprinter_2)
            mOrdTextPrinter3 = mRootView?.findViewById(R.id.text_ordprinter_3)
            mOrdTextPrinter4 = mRootView?.findViewById(R.id.text_ordprinter_4)
            mOrdTextPrinter5 = mRootView?.findViewById(R.id.text_ordprinter_5)
            mOrdTextPrinter6 = mRootView?.findViewById(R.id.text_ordprinter_6)
            mOrdTextPrinter7 = mRootView?.findViewById(R.id.text_ordprinter_7)
            mOrdTextPrinter8 = mRootView?.findViewById(R.id.text_ordprinter_8)
            mOrdTextPrinter9 = mRootView?.findViewById(R.id.text_ordprinter_9)

            // Setup that reads arguments and session data runs only while the host activity is
            // alive; otherwise the bound but unfilled view is returned.
            if (Util.isActivityAlive(activity)) {
                initFragment(savedInstanceState)
            }
        }
        catch (ex: Exception) {
            AnimationUtil.showErrorSnackBar(mRootView, "ERROR ###")
        }

        return mRootView
    }

    /**
     * Order matters here: header buttons are wired first, since they need only the bound views,
     * then the arguments are read, then setHeaderInfo and setListaComande fill the header and the
     * rows. Any exception, such as a missing "livello" argument cast to Int or a null base
     * message, stops the rest and shows the error snackbar.
     */
    private fun initFragment(savedInstanceState: Bundle?) {
        try {
            setHeaderButtons()
            // The values come from the fragment arguments, which a recreated fragment keeps; its
            // saved state bundle holds none of them.
            val args = requireArguments()
            mMsgBase = args.getSerializable("rec_responseimpegnablocca") as Rec_ResponseImpegnaBlocca?
            mTavolo = args.getSerializable("tavolo") as Tavolo?
            mListComande = args.getSerializable("list_comande") as ListComande?
            iLivelloCam = args.getSerializable("livello") as Int
            // A blank client is created up front so that setHeaderInfo can fill its fields and
            // sendReceiveComandaFromNetwork can always read a client code.
            mCurrentCliente = Clienti()
            mTitleChat!!.setText(R.string.text_messages)

            Log.v(TAG, "-- ComandaActivity (Tavolo): $mTavolo")
            Log.v(TAG, "-- ComandaActivity (ListComande): $mListComande")

            if (mMsgBase!!.extra1 != null) {
                mChat_text!!.text = mMsgBase!!.extra1
            }
            // Without a table neither header nor rows are built and only the error is shown; the
            // panels below are still initialised.
            if (mTavolo != null) {
                setHeaderInfo()
                // setListaComande runs after setHeaderInfo, so its updatePrice overwrites the
                // table total shown by setHeaderInfo with the total computed from the rows.
                setListaComande()
            } else {
                val errMsg = getString(R.string.err_generic_error)
                AnimationUtil.showErrorSnackBar(
                    mRootView,
                    errMsg
                )
            }
            initBottomPanel()
            initRichiediUscitaPanel()
            initChatPanel()

            // Make the accordion bodies visible after a short delay
            mHandler!!.postDelayed({
                mChatAccordionBody!!.setVisibility(View.VISIBLE)
                mRichiediUscitaAccordionBody!!.setVisibility(View.VISIBLE)
                mOrdAccordionBody!!.setVisibility(View.VISIBLE)
            }, 100)
        } catch (e: Exception) {
            AnimationUtil.showErrorSnackBar(
                mRootView,
                "ERROR ###"
            )
        }
    }

    /**
     * The empty listener makes the change-quantity panel clickable, so taps on it are consumed
     * there instead of reaching its parent's listener.
     */
    private fun initBottomPanel() {
        AnimationUtil.initBottomPanel(mBottomPanel!!)
        mBottomPanel!!.setOnClickListener { hideBottomPanel() }
        mChangeQtaPanel!!.setOnClickListener { }
        initSpostaUscita()
    }

    /**
     * Each tap rotates the arrow by a further 180 degrees and flips the accordion, so the arrow
     * alternates between its two directions in step with the open state.
     */
    private fun initSpostaUscita() {
        mBtnSpostaUscita!!.setOnClickListener(View.OnClickListener {
            if (mSpostaUscitaAccordion!!.isExpanded) {
                mBtnSpostaUscitaArrow!!.animate().rotationBy(180f).setDuration(200)
                mSpostaUscitaAccordion!!.collapse()
            } else {
                mBtnSpostaUscitaArrow!!.animate().rotationBy(180f).setDuration(200)
                mSpostaUscitaAccordion!!.expand()
            }
        })
    }

    /**
     * Brings the floating button back before sliding the panel away, the reverse of what opening
     * the panel does.
     */
    fun hideBottomPanel() {
        showFloatingButton()
        AnimationUtil.hideBottomPanel(mBottomPanel!!)

    }

    /**
     * Wires the header and command buttons. It runs before the arguments are read, so the
     * listeners read mTavolo, the row list and the levels only when clicked. For KDS logins most
     * commands and the client, covers, total and delivery areas are hidden, and three of them also
     * get height 0 so they take no room.
     */
    private fun setHeaderButtons() {
        val loggedUser = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        // Kitchen display (KDS) logins get a reduced header
        if (loggedUser != null && loggedUser.startsWith("KDS_")) {
            hideFloatingButton()
            mTextRichiestaUscita.setText(R.string.btnUscitaPronta)
            mInviaNoStampa.visibility = View.GONE
            mBtnRichiestaConto.visibility = View.GONE
            mDuplicaBtn.visibility = View.GONE
            mChangePostoBtn.visibility = View.GONE
            mBtnAzzeraComanda.visibility = View.GONE
            mBottomPanel!!.visibility = View.GONE
            mBtnSpostaUscita.visibility = View.GONE
            mBtnSpostaUscitaArrow.visibility = View.GONE
            mExtraMenuBtn.visibility = View.GONE
            mExtraMenuBtnPanel.visibility = View.GONE
            mChiudeTavolo.visibility = View.GONE
            mStampaPreconto.visibility = View.GONE
            mStampaScontrino.visibility = View.GONE
            mInviaComanda.visibility = View.GONE
            mInviaNoStampa.visibility = View.GONE
            mRicercaClientiBtn.visibility = View.GONE
            mDataCliente.visibility = View.GONE
            mFrameRicercaFiltroCliente.visibility = View.GONE
            mTotale.visibility = View.GONE
            mFrameCoperti.visibility = View.GONE
            mFrameTotale.visibility = View.GONE
            mPanelDelivery.visibility = View.GONE
            mPanelDelivery.layoutParams.height = 0
            mFrameRicercaFiltroCliente.layoutParams.height = 0
            mFrameCoperti.layoutParams.height = 0
        }
        // With rows still unsent, the host's goBack handles leaving; with nothing pending, the
        // table is released on the server through disimpegnaTavoloFromNetwork and the activity
        // finishes.
        mBackArrow.setOnClickListener {
            if (checkIfComandaToSend() && activity is ComandaActivity) {
                val cActivity : ComandaActivity = activity as ComandaActivity
                cActivity.goBack()
            } else {
                val cActivity: ComandaActivity = activity as ComandaActivity
                cActivity.disimpegnaTavoloFromNetwork(mTavolo)
                requireActivity().finish()
            }
        }
        // The delivery time text is copied into the table before sending, so the request's dataOra
        // carries what was picked; "NO" selects the no-print receive command.
        mInviaNoStampa.setOnClickListener {
            try {
                mTavolo!!.setTimeDelivery(mDeliveryTime!!.text.toString())
                sendReceiveComanda("NO")
            }
            catch (th: Throwable) {
                th.printStackTrace()
            }
        }
        mStampaPreconto.setOnClickListener {
            try {
                sendStampaPreconto()
            }
            catch (th: Throwable) {
                th.printStackTrace()
            }
        }
        mStampaScontrino.setOnClickListener {
            try {
                // A receipt needs a level below 4. "COMANDA" makes the payment dialog resend the
                // whole order with the receipt command instead of asking for a receipt on its own.
                if (iLivelloCam < 4) {
                    sendStampaScontrino("COMANDA")
                }
                else {
                    AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_livello_utente))
                }
            }
            catch (th: Throwable) {
                th.printStackTrace()
            }
        }
        mChiudeTavolo.setOnClickListener {
            // This check uses the session's level rather than iLivelloCam: 4 and above are
            // refused, and a missing level lets the close go ahead.
            val livelloCam: Int? = SessionManager.instance(requireContext())?.livelloCam
            Log.i(TAG, "livelloCam: $livelloCam")
            if (livelloCam != null && livelloCam >= 4){
                Util.catchedToastMessage(requireContext(), getString(R.string.err_livello_utente), Toast.LENGTH_SHORT)
            } else {
                val title = getString(R.string.title_chiudetavolo)
                val message = getString(R.string.msg_chiudetavolo)
                val dialog = MaterialDialog.Builder(requireActivity())
                        .title(title)
                        .content(message)
                        .positiveText(R.string.btn_ok)
                        .negativeText(R.string.btn_cancel)
                        .onPositive { _, _ ->
                            lastItemsAdded.clear()
                            // lastItemsAdded has just been emptied, so a later add starts a fresh
                            // merge instead of reusing rows from the closed order.
                            sendChiudeTavolo()
                        }
                        .onNegative { _, _ ->
                        }
                        .build()
                // The dialog is built before it is shown so its action buttons can be restyled;
                // the cancel button is widened to 120 dp through DeviceInfo.dpiToPx.
                dialog.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
                dialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
                dialog.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
                dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)
                val layoutParams = dialog.getActionButton(DialogAction.NEGATIVE).layoutParams
                layoutParams.width = DeviceInfo.dpiToPx(120)
                dialog.getActionButton(DialogAction.NEGATIVE).layoutParams = layoutParams
                dialog.show()
            }
        }
        // Same flow as the no-print button, but "SI" selects the plain receive command in
        // sendReceiveComandaFromNetwork.
        mInviaComanda.setOnClickListener {
            try {
                mTavolo!!.setTimeDelivery(mDeliveryTime!!.text.toString())
                sendReceiveComanda("SI")
            }
            catch (th: Throwable) {
                th.printStackTrace()
            }
        }
        // The pre-bill printer accordion is closed first, so that panel and the extra menu are
        // never open together; the arrow turns 180 degrees on each toggle. The panel around the
        // button runs the same code below.
        mExtraMenuBtn.setOnClickListener {
            mOrdAccordion.collapse()
            if (mMenuAccordion.isExpanded) {
                Log.v(TAG, "-- mMenuAccordion expanded")
                mMenuAccordion.collapse()
                mExtraMenuBtn.animate().rotationBy(180.0f).duration = 200
            } else {
                Log.v(TAG, "-- mMenuAccordion collapsed")
                mExtraMenuBtn.animate().rotationBy(180.0f).duration = 200
                mMenuAccordion.expand()
            }
        }
        mExtraMenuBtnPanel.setOnClickListener {
            mOrdAccordion.collapse()
            if (mMenuAccordion.isExpanded) {
                Log.v(TAG, "-- mMenuAccordion expanded")
                mMenuAccordion.collapse()
                mExtraMenuBtn.animate().rotationBy(180.0f).duration = 200
            } else {
                Log.v(TAG, "-- mMenuAccordion collapsed")
                mExtraMenuBtn.animate().rotationBy(180.0f).duration = 200
                mMenuAccordion.expand()
            }
        }
        // On confirm the picks since loading are dropped and the rows are rebuilt from
        // mListComande through setListaComande, so every line added but not sent disappears from
        // the list.
        mBtnAzzeraComanda.setOnClickListener {
            val title = getString(R.string.title_azzera_comanda)
            val message = getString(R.string.msg_azzera_comanda)
            val dialog = MaterialDialog.Builder(requireActivity())
                    .title(title)
                    .content(message)
                    .positiveText(R.string.btn_ok)
                    .negativeText(R.string.btn_cancel)
                    .onPositive { _, _ ->
                        lastItemsAdded.clear()
                        setListaComande()
                    }
                    .onNegative { _, _ ->
                    }
                    .build()
            dialog.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
            dialog.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)
            val layoutParams = dialog.getActionButton(DialogAction.NEGATIVE).layoutParams
            layoutParams.width = DeviceInfo.dpiToPx(120)
            dialog.getActionButton(DialogAction.NEGATIVE).layoutParams = layoutParams
            dialog.show()
        }
        // The exit buttons are refreshed from mUscite each time the accordion opens, so exits
        // recorded since the last opening appear enabled.
        mBtnRichiestaUscita.setOnClickListener {
            if (mRichiediAccordion.isExpanded) {
                mRichiediAccordion.collapse()
            } else {
                enableUscite()
                mRichiediAccordion.expand()
            }
        }
        // The chat buttons are rebuilt from the session's printer list each time the accordion
        // opens.
        mBtnChat.setOnClickListener {
            if (mChatAccordion.isExpanded) {
                mChatAccordion.collapse()
            } else {
                enablePrinters()
                mChatAccordion.expand()
            }
        }
        mBtnRichiestaConto.setOnClickListener {
            // The bill request is offered only when the table's sIdComanda parses to a positive
            // integer; "-1", a non-numeric id or a missing table lead to the not-available toast
            // instead.
            var idComanda: Int? = null
            if (mTavolo != null && mTavolo?.sIdComanda != null) {
                idComanda = mTavolo?.sIdComanda?.toIntOrNull()
            }
            if (idComanda != null && idComanda > 0) {
                val dialog = MaterialDialog.Builder(requireActivity())
                        .title(R.string.title_richiesta_conto)
                        .content(R.string.msg_richiesta_conto)
                        .positiveText(R.string.btn_ok)
                        .negativeText(R.string.btn_cancel)
                        .onPositive { _, _ ->
                            requestConto()
                        }
                        .build()
                dialog.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
                dialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
                dialog.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
                dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)
                val layoutParams = dialog.getActionButton(DialogAction.NEGATIVE).layoutParams
                layoutParams.width = DeviceInfo.dpiToPx(120)
                dialog.getActionButton(DialogAction.NEGATIVE).layoutParams = layoutParams
                dialog.show()
            } else {
                val err = getString(R.string.err_funzione_nodisponibile)
                Util.catchedToastMessage(activity, err, Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * For KDS logins a single button sends to "KDS" with code "*KDS_", and the other eight are
     * hidden. Otherwise all nine are greyed and stripped of listeners, labelled from mStampanti by
     * index, and each index present in the list enables its button to call sendMessaggio with the
     * name at that index and a printer code from "1" to "9".
     */
    private fun enablePrinters() {
        val loggedUser = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        if (loggedUser != null && loggedUser.startsWith("KDS_")) {
            mTextPrinter1.setText(R.string.btnSendMessaggio)
            mChatPrinter1.setOnClickListener {
                sendMessaggio("KDS", "*KDS_", mMessaggio.text.toString())
            }
            mChatPrinter2.visibility = View.GONE
            mChatPrinter3.visibility = View.GONE
            mChatPrinter4.visibility = View.GONE
            mChatPrinter5.visibility = View.GONE
            mChatPrinter6.visibility = View.GONE
            mChatPrinter7.visibility = View.GONE
            mChatPrinter8.visibility = View.GONE
            mChatPrinter9.visibility = View.GONE
        } else {
            mChatPrinter1.setBackgroundColor(Color.DKGRAY)
            mChatPrinter1.setOnClickListener(null)
            mChatPrinter2.setBackgroundColor(Color.DKGRAY)
            mChatPrinter2.setOnClickListener(null)
            mChatPrinter3.setBackgroundColor(Color.DKGRAY)
            mChatPrinter3.setOnClickListener(null)
            mChatPrinter4.setBackgroundColor(Color.DKGRAY)
            mChatPrinter4.setOnClickListener(null)
            mChatPrinter5.setBackgroundColor(Color.DKGRAY)
            mChatPrinter5.setOnClickListener(null)
            mChatPrinter6.setBackgroundColor(Color.DKGRAY)
            mChatPrinter6.setOnClickListener(null)
            mChatPrinter7.setBackgroundColor(Color.DKGRAY)
            mChatPrinter7.setOnClickListener(null)
            mChatPrinter8.setBackgroundColor(Color.DKGRAY)
            mChatPrinter8.setOnClickListener(null)
            mChatPrinter9.setBackgroundColor(Color.DKGRAY)
            mChatPrinter9.setOnClickListener(null)
            // Both lists are reloaded from the session on every opening, so a changed printer
            // setup shows up without recreating the fragment.
            mStampanti = SessionManager.instance(activity)!!.listStampanti
            mStampantiPreconto = SessionManager.instance(activity)!!.listStampantiPreconto
            mTextPrinter1.text = mStampanti!![0]
            mTextPrinter2.text = mStampanti!![1]
            mTextPrinter3.text = mStampanti!![2]
            mTextPrinter4.text = mStampanti!![3]
            mTextPrinter5.text = mStampanti!![4]
            mTextPrinter6.text = mStampanti!![5]
            mTextPrinter7.text = mStampanti!![6]
            mTextPrinter8.text = mStampanti!![7]
            mTextPrinter9.text = mStampanti!![8]
            // The loop goes over every index, so with nine or more names all nine buttons are
            // enabled, including any whose name is empty.
            for (i in mStampanti!!.indices) {
                if (i == 0) {
                    mChatPrinter1.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter1.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter1.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![0],
                            "1",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 1) {
                    mChatPrinter2.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter2.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter2.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![1],
                            "2",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 2) {
                    mChatPrinter3.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter3.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter3.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![2],
                            "3",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 3) {
                    mChatPrinter4.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter4.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter4.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![3],
                            "4",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 4) {
                    mChatPrinter5.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter5.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter5.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![4],
                            "5",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 5) {
                    mChatPrinter6.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter6.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter6.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![5],
                            "6",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 6) {
                    mChatPrinter7.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter7.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter7.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![6],
                            "7",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 7) {
                    mChatPrinter8.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter8.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter8.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![7],
                            "8",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 8) {
                    mChatPrinter9.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter9.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter9.setOnClickListener {
                        sendMessaggio(
                            mStampanti!![8],
                            "9",
                            mMessaggio.text.toString()
                        )
                    }
                }
            }
        }
    }

    /**
     * Greys and disarms all nine exit buttons, then enables the button for each entry of mUscite;
     * numbers outside 1 to 9 enable nothing. For KDS logins the caption changes and positions
     * replace the stored numbers, e.g. mUscite [2, 5] enables buttons 1 and 2 rather than 2 and 5.
     */
    private fun enableUscite() {
        var keepNumeroUsciteCatgorie = false
        val loggedUser = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        if (loggedUser != null && loggedUser.startsWith("KDS_")) {
            keepNumeroUsciteCatgorie = true
            mTextRichiestaUscita.setText(R.string.btnUscitaPronta)
        }

        mRichiediUscita1.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita1.setOnClickListener(null)
        mRichiediUscita2.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita2.setOnClickListener(null)
        mRichiediUscita3.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita3.setOnClickListener(null)
        mRichiediUscita4.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita4.setOnClickListener(null)
        mRichiediUscita5.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita5.setOnClickListener(null)
        mRichiediUscita6.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita6.setOnClickListener(null)
        mRichiediUscita7.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita7.setOnClickListener(null)
        mRichiediUscita8.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita8.setOnClickListener(null)
        mRichiediUscita9.setBackgroundColor(Color.DKGRAY)
        mRichiediUscita9.setOnClickListener(null)
        val size = mUscite.size
        for (i in 0 until size) {
            var numeroUscita: Int = mUscite[i]
            // KDS logins number the exits by position
            if (keepNumeroUsciteCatgorie) numeroUscita = i+1
            if (numeroUscita == 1) {
                mRichiediUscita1.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita1.setOnClickListener { requestUscita(1) }
            } else if (numeroUscita == 2) {
                mRichiediUscita2.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita2.setOnClickListener { requestUscita(2) }
            } else if (numeroUscita == 3) {
                mRichiediUscita3.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita3.setOnClickListener { requestUscita(3) }
            } else if (numeroUscita == 4) {
                mRichiediUscita4.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita4.setOnClickListener { requestUscita(4) }
            } else if (numeroUscita == 5) {
                mRichiediUscita5.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita5.setOnClickListener { requestUscita(5) }
            } else if (numeroUscita == 6) {
                mRichiediUscita6.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita6.setOnClickListener { requestUscita(6) }
            } else if (numeroUscita == 7) {
                mRichiediUscita7.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita7.setOnClickListener { requestUscita(7) }
            } else if (numeroUscita == 8) {
                mRichiediUscita8.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita8.setOnClickListener { requestUscita(8) }
            } else if (numeroUscita == 9) {
                mRichiediUscita9.setBackgroundResource(R.drawable.bg_button_light)
                mRichiediUscita9.setOnClickListener { requestUscita(9) }
            }
        }
    }

    /* Richiede una uscita. Prende un argomento e comunica al server che le pietanze di quella uscita sono richieste */
    fun requestUscita(uscita: Int) {
        val isTest = SessionManager.instance(activity)!!.isTest
        if (!isTest)
            requestUscitaFromNetwork(uscita)
        else
            requestUscitaFromAssets(uscita)
    }

    /*** Richiede una uscita in modalità test  */
    fun requestUscitaFromAssets(uscita: Int) {
        val msg = getString(R.string.msg_richiesta_uscita) + " " + uscita
        Util.catchedToastMessage(activity, msg, Toast.LENGTH_SHORT)
        mRichiediAccordion!!.collapse()
    }

    /*** Richiede una uscita in modalità standard e manda la richiesta al server  */
    fun requestUscitaFromNetwork(uscita: Int) {
        // Sends CMD_REQUEST_USCITA for the current table. On success a toast names the exit as
        // numbered on the button, with the ready wording for KDS logins, and the accordion closes;
        // a server error text or a failed call ends in the error snackbar.
        val userName = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        val bProxyKds = userName!=null && userName.startsWith("KDS_")
        // Buttons count exits from 1 while the request carries them counted from 0, e.g. button 3
        // sends uscita "2".
        val sUscita = (uscita - 1).toString() + ""

        checkIfComandaToSend()
        showOverlay()

        // Manda la richiesta al server
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val language = SessionManager.instance(activity)!!.getCurLang()
        val request = Rec_ReceiveComandaRequest()

        request.comando = Constants.CMD_REQUEST_USCITA
        request.login = "NOLOGIN" // Nessun login
        request.password = password
        request.language = language

        val sala = SessionManager.instance(activity)!!.currentSala
        // For KDS logins the room id sent is the table's own, written onto the session's current
        // room before the request reads it.
        if( bProxyKds) {
            sala!!.idSala = mTavolo!!.idSala?.toInt()
        }
        request.sala = sala!!.idSala.toString() // Manda la sala corrente
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        // Covers are sent as the text typed in the field, not as the value stored in the table.
        request.coperti = mNumCoperti!!.text.toString()
        request.uscita = sUscita
        request.totale = ""
        request.baby = SessionManager.instance(activity)!!.currentSegmenti.toString()

        // When no API service can be built, the overlay is hidden again and nothing is sent.
        val apiService = ServerApi.Factory.create(activity)
        if (apiService == null) {
            hideOverlay()
            return
        }

        val call = apiService.requestUscita(request)
        call?.enqueue(object : Callback<Rec_Response?> {
            override fun onResponse(call: Call<Rec_Response?>?, response: Response<Rec_Response?>?) {
                try {
                    hideOverlay()

                    val responseObj = response?.body()
                    val mResponse = responseObj?.risposta

                    Log.v(TAG,"-- requestUscita (Rec_Response): " + printJson(responseObj))

                    // A null result from Util.checkResponseIfErrMsg is treated as success; any
                    // other value is appended to the generic error text in the snackbar.
                    val err = Util.checkResponseIfErrMsg(mResponse)
                    Log.v(TAG,"-- errMessage: >$err<")
                    if (err == null) {
                        var msg = getString(R.string.msg_richiesta_uscita) + " " + uscita
                        val currentUserName = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
                        if (currentUserName!=null && currentUserName.startsWith("KDS_")) {
                            msg = getString(R.string.btnUscitaPronta) + " " + uscita
                        }
                        Util.catchedToastMessage(activity, msg, Toast.LENGTH_SHORT)
                        mRichiediAccordion!!.collapse()
                    } else {
                        val errMessage = getString(R.string.err_generic_error) + ": " + err
                        AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            // Serialises the response for the log through BeanSerialiazer; it is declared to throw
            // QCException, which the try around its call site catches.
            @Throws(QCException::class)
            private fun printJson(ret: Rec_Response?): String {
                return BeanSerialiazer.bean2JsonString("json", ret)
            }

            // A failed call only hides the overlay and shows the generic error; the exit accordion
            // stays open.
            override fun onFailure(call: Call<Rec_Response?>?, t: Throwable?) {
                try {
                    t?.printStackTrace()
                    hideOverlay()
                    val errMessage = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

            }
        })
    }

    /*** Prende il tavolo corrente e comunica al server che il conto è stato chiesto */
    fun requestConto() {
        val isTest = SessionManager.instance(activity)!!.isTest
        if (!isTest)
            requestContoFromNetwork()
        else
            requestContoFromAssets()
    }

    /*** Richiesta del conto in modalità test. Termina l'activity  */
    fun requestContoFromAssets() {
        // Avvisa che la comanda è stata ricevuta
        Util.catchedToastMessage(activity, getString(R.string.msg_send_comanda_ok), Toast.LENGTH_SHORT)
        // Termina l'activity
        requireActivity().finish()
    }

    fun requestContoFromNetwork() {
        InviaRichiestaConto()
    }

    /*
    =====================================================
    InviaRichiestaConto
    =====================================================
    */

    fun InviaRichiestaConto() {
        // Sends CMD_REQUEST_CONTO for the current table. On success it confirms with a toast and
        // asks a ComandaActivity host to release the table through disimpegnaTavolo. mTavolo and
        // the session's current room must be set, as both are read with !!.
        checkIfComandaToSend()
        showOverlay()

        // Manda la richiesta al server
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val language = SessionManager.instance(activity)!!.getCurLang()
        val request = Rec_ReceiveComandaRequest()

        request.comando = Constants.CMD_REQUEST_CONTO
        request.login = "NOLOGIN" // Nessun login
        request.password = password
        request.language = language
        val sala = SessionManager.instance(activity)!!.currentSala
        request.sala = sala!!.idSala.toString()// Manda la sala corrente
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        request.totale = ""
        val baby = SessionManager.instance(activity)!!.currentSegmenti.toString()
        request.baby = baby

        val apiService = ServerApi.Factory.create(activity)
        if (apiService == null) {
            hideOverlay()
            return
        }
        val call = apiService.requestConto(request)
        call?.enqueue(object : Callback<Rec_Response?> {
            override fun onResponse(call: Call<Rec_Response?>?, response: Response<Rec_Response?>?) {
                try {
                    hideOverlay()

                    val responseObj = response?.body()
                    val mResponse = responseObj?.risposta

                    Log.v(TAG,"-- InviaRichiestaConto response (Rec_Response): " + Util.printJson(responseObj))

                    val err = Util.checkResponseIfErrMsg(mResponse)
                    Log.v(TAG,"-- errMessage: >$err<")
                    if (err == null) {
                        // Avvisa e basta che la comanda è stata ricevuta
                        Util.catchedToastMessage(activity, getString(R.string.msg_send_comanda_ok), Toast.LENGTH_SHORT)

                        if (activity is ComandaActivity) {
                            val mActivity = activity as ComandaActivity?
                            mActivity!!.disimpegnaTavolo(mTavolo)
                        }

                    } else {
                        val errMessage = getString(R.string.err_generic_error) + ": " + err
                        AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response?>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    hideOverlay()
                    val errMessage = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /*** Prende il messaggio corrente e comunica al server che il messaggio deve essere inviato ad una postazione  */
    fun sendMessaggio(sNomePrinter: String, sPrinter: String, sMessaggio: String) {
        // The check uses the trimmed field text, so a message of only spaces is refused with a
        // toast, while the text sent is the one the caller read. The field is emptied right after
        // the request is queued, before any answer arrives.
        val editMsg = mMessaggio!!.text.toString().trim { it <= ' ' }
        if (editMsg.isNotEmpty()) {
            // il metodo di invio dipende dalla modalità test
            val isTest = SessionManager.instance(activity)!!.isTest
            if (!isTest)
                chatFromNetwork(sNomePrinter, sPrinter, sMessaggio)
            else
                chatFromAssets(sNomePrinter, sPrinter, sMessaggio)
            mMessaggio!!.setText("")
        } else {
            // Non si tenta neanche un invio
            val errMessage = getString(R.string.label_digit_mex)
            Util.catchedToastMessage(activity, errMessage, Toast.LENGTH_SHORT)
        }
    }

    /*** Modalità test  */
    fun chatFromAssets(sNomePrinter: String?, sPrinter: String, sMessaggio: String) {
        Util.catchedToastMessage(activity, sPrinter+" - "+sMessaggio, Toast.LENGTH_SHORT)
        mChatAccordion!!.collapse()
    }

    /*** Modalità standard  */
    fun chatFromNetwork(sNomePrinter: String, sPrinter: String, sMessaggio: String?) {
        // Sends CMD_SEND_CHAT through the requestUscita call, with extra1 holding the printer
        // code, extra2 the printer name and note the message. uscita is "KDS" when the code starts
        // with "KDS" or the name with "*KDS", otherwise empty. Success shows a done toast and
        // closes the chat accordion.
        checkIfComandaToSend()

        val bProxyKds = sPrinter.startsWith("KDS") || sNomePrinter.startsWith("*KDS")

        showOverlay()

        // Manda la richiesta al server
        val userName = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val language = SessionManager.instance(activity)!!.getCurLang()
        val request = Rec_ReceiveComandaRequest()

        request.comando = Constants.CMD_SEND_CHAT
        request.login = "NOLOGIN" // Nessun login
        request.password = password
        request.language = language
        val sala = SessionManager.instance(activity)!!.currentSala
        request.sala = sala!!.idSala.toString() // Manda la sala corrente
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        request.language = userName
        request.uscita = ""
        if (bProxyKds) {
            request.uscita = "KDS"
        }
        request.extra1 = sPrinter // è utilizzato come postazione
        request.extra2 = sNomePrinter // è utilizzato come nome postazione
        request.note = sMessaggio  // il messaggio vero e proprio richiedibile dall'utente
        request.totale = ""
        SessionManager.instance(activity)!!.currentSegmenti.toString()

        val apiService = ServerApi.Factory.create(activity)
        if (apiService == null) {
            hideOverlay()
            return
        }
        val call = apiService.requestUscita(request)
        call?.enqueue(object : Callback<Rec_Response?> {
            override fun onResponse(call: Call<Rec_Response?>?, response: Response<Rec_Response?>?) {
                try {
                    hideOverlay()

                    val responseObj = response?.body()
                    val mResponse = responseObj?.risposta

                    Log.v(TAG,"-- requestUscita: " + responseObj)

                    val err = Util.checkResponseIfErrMsg(mResponse)
                    Log.v(TAG,"-- errMessage: >$err<")
                    if (err == null) {
                        val msg = getString(R.string.btn_done)
                        Util.catchedToastMessage(activity, msg, Toast.LENGTH_SHORT)
                        mChatAccordion!!.collapse()
                    } else {
                        val errMessage = getString(R.string.err_generic_error) + ": " + err
                        AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response?>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    hideOverlay()
                    val errMessage = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Fills the header from mMsgBase, the session's room and mTavolo, then wires the client
     * search, delivery time and covers controls. Any exception is only printed, which leaves every
     * control after the failing step unwired.
     */
    private fun setHeaderInfo() {
        try {
            mRicercaFiltroClienteBtn!!.text = ""
            mDataCliente!!.text = ""

            mNoteComanda!!.text = mMsgBase!!.note

            // The client block runs unless the trimmed code equals the empty string; a null code
            // also enters it, since null?.trim gives null and null differs from "".
            if (mMsgBase!!.codCliente?.trim { it <= ' ' } != "") {
                mCurrentCliente!!.setcodCliente(mMsgBase!!.codCliente)
                mCurrentCliente!!.setdescrizione(mMsgBase!!.deskCliente)
                mCurrentCliente!!.settelefono(mMsgBase!!.telefono)

                mDataCliente!!.text = mCurrentCliente!!.getdescrizione()
                // The phone is appended after a ✆ sign only when its trimmed value is not the
                // empty string, giving text such as description, ✆ and phone on one line.
                if (mCurrentCliente!!.gettelefono()?.trim { it <= ' ' } != "") {
                    mDataCliente!!.text = mCurrentCliente!!.getdescrizione().toString() + " ✆ " +
                            mCurrentCliente!!.gettelefono()
                }
            }

            val sManager: SessionManager = SessionManager.instance(activity)!!
            val msSala: Sala? = sManager.currentSala
            // The table number shown comes from VelnoZaUtil.getNumTable for the current room and
            // table.
            val nTavolo: String = VelnoZaUtil.getNumTable(msSala, mTavolo!!)
            var txtTavolo: String = getString(R.string.label_sala).uppercase(Locale.getDefault()) + ": " + msSala.toString() +
                    "    " + getString(R.string.label_tavolo).uppercase(Locale.getDefault()) + ": " + nTavolo

            // Rooms flagged salaIsAsporto show the room name followed by "#table#" and the order
            // id, which is left out when it contains "-1", and the delivery panel appears; other
            // rooms hide it. Example: table 12 with id 345 gives "#12#   345" after the name.
            if (msSala != null && msSala.salaIsAsporto) {
                var sIdComanda:String = "#" + nTavolo + "#  "
                if (mTavolo!!.sIdComanda != null) {
                    if (mTavolo!!.sIdComanda?.contains("-1") == false) {
                        sIdComanda = sIdComanda + " " + mTavolo!!.sIdComanda
                    }
                }

                // The room name is cut to at most 20 characters
                val nomeSala: String? = msSala.nomeSala
                txtTavolo = nomeSala?.substring(0, Math.min(nomeSala.length, 20)) + " -  " + sIdComanda

                mPanelDelivery!!.visibility = View.VISIBLE

            } else {
                mPanelDelivery!!.visibility = View.GONE
            }
            mDeliveryTime!!.text = mTavolo!!.getTimeDelivery()

            mTavoloSala!!.text = txtTavolo


            // The search button is hidden while a search runs and shown again by the response
            // handlers; the filter field is emptied once its text has been read.
            mRicercaClientiBtn!!.setOnClickListener {
                mRicercaClientiBtn!!.visibility = View.GONE

                var sCliente : String = mRicercaFiltroClienteBtn!!.text.toString().trim { it <= ' ' }
                var sTelefono : String = ""

                // A purely numeric filter is searched as a phone number
                if (TextUtils.isDigitsOnly(sCliente)) {
                    sTelefono = sCliente
                    sCliente = ""
                }
                mRicercaFiltroClienteBtn!!.text = ""

                sendRicercaElencoClientiFromNetwork(sCliente, sTelefono)

            }


            // A tap on the time text fires the panel's listener, so both open the same picker.
            mDeliveryTime!!.setOnClickListener { mPanelDelivery!!.performClick() }


            mPanelDelivery!!.setOnClickListener {
                try {

                    // The time is read at fixed positions: the first two characters are the hours
                    // and everything from the fourth on the minutes, e.g. "19:05" gives 19 and 5.
                    // Text in any other shape throws, is only printed, and no picker opens.
                    val nOre = Integer.parseInt(mDeliveryTime!!.text.toString().substring(0,2))
                    val nMin = Integer.parseInt(mDeliveryTime!!.text.toString().substring(3))

                    // The picker opens at the parsed time; its callback writes the time back with
                    // hours and minutes zero-padded below 10, e.g. 9 and 5 give "09:05", and 14
                    // and 30 give "14:30".
                    val mRTPD = RangeTimePickerDialog(
                        requireActivity(),
                        2,
                        { view, newHour, newMinute ->
                            if (newHour < 10 && newMinute < 10) {
                                mDeliveryTime!!.text = "0" + newHour + ":0" + newMinute
                            } else if (newHour < 10 && newMinute > 9) {
                                mDeliveryTime!!.text = "0" + newHour + ":" + newMinute
                            } else if (newHour > 9 && newMinute < 10) {
                                mDeliveryTime!!.text = newHour.toString() + ":0" + newMinute
                            } else {
                                mDeliveryTime!!.text = newHour.toString() + ":" + newMinute
                            }
                        },
                        nOre,
                        nMin,
                        true
                    )


                    mRTPD.setTitle("Select Time")
                    mRTPD.show()

                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            // Covers start from the table's value. The minus and plus buttons parse the field,
            // step by one and write the result back; a non-numeric field throws inside the try, is
            // printed and leaves the text as it was.
            mNumCoperti!!.setText(mTavolo!!.coperti)


            mLessBtn!!.setOnClickListener {

                try {

                    var nCoperti = Integer.parseInt(mNumCoperti!!.getText().toString())

                    nCoperti = nCoperti - 1
                    mNumCoperti!!.setText(nCoperti.toString())
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            mMoreBtn!!.setOnClickListener {

                try {

                    var nCoperti = Integer.parseInt(mNumCoperti!!.getText().toString())

                    nCoperti = nCoperti + 1
                    mNumCoperti!!.setText(nCoperti.toString())

                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }


            // The table's total is shown as given, or "0.0" when missing; setListaComande replaces
            // it later with the total computed from the rows.
            val sTotale: String = if (mTavolo!!.getTotale() != null) {
                 mTavolo!!.getTotale().toString()
            } else {
                 "0.0"
            }

            mTotale!!.text = sTotale

        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Test mode skips the network, shows the success toast and finishes the activity; otherwise
     * the order is sent with an empty payment type.
     */
    fun sendReceiveComanda(strStampare: String) {
        val sManager: SessionManager = SessionManager.instance(activity)!!
        if (!sManager.isTest) {
            sendReceiveComandaFromNetwork(strStampare, "")
        } else {
            sendReceiveComandaFromAssets()
        }
    }

    /**
     * A pre-bill is refused while any row is unsent. Otherwise the pre-bill printer accordion
     * toggles, and opening it runs enableOrdiniPrinters, which may print at once when a single
     * printer is configured. In test mode nothing happens.
     */
    fun sendStampaPreconto() {
        val sManager: SessionManager = SessionManager.instance(activity)!!
        if (!sManager.isTest) {
            if (checkIfComandaToSend()) {
                val sError: String = getString(R.string.err_comanda_product_da_inviare)
                AnimationUtil.showErrorSnackBar(mRootView, sError)
                return
            }
            if (mOrdAccordion!!.isExpanded) {
                mOrdAccordion!!.collapse()
            } else {
                enableOrdiniPrinters()
                mOrdAccordion!!.expand()
            }

        }
    }

    /**
     * Only an empty command checks for unsent rows; the button passes "COMANDA", which skips that
     * check and goes straight to the payment dialog. In test mode nothing happens.
     */
    fun sendStampaScontrino(strComando: String?) {
        val sManager: SessionManager = SessionManager.instance(activity)!!
        if (!sManager.isTest) {
            if (strComando == "") {
                if (checkIfComandaToSend()) {
                    val sError: String = getString(R.string.err_comanda_product_da_inviare)
                    AnimationUtil.showErrorSnackBar(mRootView, sError)
                    return
                }
            }

            showCustomMaterialDialog(requireContext(), strComando)
        }
    }

    /**
     * Builds a payment dialog from two text views inside a scroll view. A tap dismisses the dialog
     * and maps the position to a key: 0 to "CONTANTI" and 1 to "BANCOMAT", so the "PAGAMENTO
     * ELETTRONICO" label sends "BANCOMAT". An empty strComando sends the receipt alone; any other
     * value resends the whole order with "SCONTRINO" and the key as payment type.
     */
    fun showCustomMaterialDialog(context: Context, strComando: String?) {
        val strings = arrayOf("CONTANTI", "PAGAMENTO ELETTRONICO")

        val customTitle = TextView(context).apply {
            text = "STAMPA SCONTRINO"
            textSize = 20f
            setTextColor(Color.WHITE)
            setGravity(Gravity.CENTER)
            setPadding(20,40,20,40)
        }

        val layoutInner = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }

        val builder = MaterialAlertDialogBuilder(context).apply {
            setCustomTitle(customTitle)
        }

        // Declared before the buttons so their listeners can dismiss it; create() assigns it
        // before show(), so no tap can reach it unassigned.
        lateinit var dialog: AlertDialog

        for (i in strings.indices){
            val button = TextView(context).apply {
                text = strings[i]
                textSize = 24f
                setTextColor(Color.BLACK)
                gravity = Gravity.START
                setBackgroundColor(Color.WHITE)
                setPadding(32,52,32,52)
                setOnClickListener {
                    dialog.dismiss()
                    val key = when (i){
                        0 -> "CONTANTI"
                        1 -> "BANCOMAT"
                        2 -> "CARTA CREDITO"
                        else -> ""
                    }
                    if (key != "") {
                        if (strComando == "") {
                            sendScontrinoFromNetwork(key)
                        } else {
                            sendReceiveComandaFromNetwork("SCONTRINO", key)
                        }
                    }
                }
            }

            layoutInner.addView(button)
            // A 24-pixel spacer goes between two buttons but not after the last one.
            if (i < strings.lastIndex) {
                // Aggiungi spazio tra i pulsanti
                val spacer = TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        24
                    )
                }
                layoutInner.addView(spacer)
            }
        }

        val scrollView = ScrollView(context).apply {
            addView(layoutInner)
        }

        builder.setView(scrollView)

        // Pulsante Annulla
        builder.setNegativeButton("ANNULLA", null)

        dialog = builder.create()

        // The negative button of an AlertDialog exists only once the dialog is shown, so it is
        // styled in the show listener.
        dialog.setOnShowListener { dialogInterface ->
            val cancelButton = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
            cancelButton.setTextColor(Color.BLACK)
            cancelButton.setBackgroundColor(Color.WHITE)  // o altro colore
            val layoutParams = cancelButton.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = 20
            cancelButton.layoutParams = layoutParams
        }

        dialog.show()

        dialog.window?.decorView?.setBackgroundColor(Color.parseColor("#530000"))
    }

    /**
     * Greys and disarms all nine pre-bill buttons, labels them from mStampantiPreconto by index,
     * then either prints at once or enables buttons. With a non-empty first name and an empty
     * second one, sendStampaPrecontoFromNetwork runs immediately with the first name and no button
     * is enabled. The list must hold at least nine entries.
     */
    private fun enableOrdiniPrinters() {

        Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        mOrdPrinter1!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter2!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter3!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter4!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter5!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter6!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter7!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter8!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter9!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }

        val session = SessionManager.instance(activity)

        mStampantiPreconto = session!!.listStampantiPreconto
        mOrdTextPrinter1!!.text = mStampantiPreconto!![0]
        mOrdTextPrinter2!!.text = mStampantiPreconto!![1]
        mOrdTextPrinter3!!.text = mStampantiPreconto!![2]
        mOrdTextPrinter4!!.text = mStampantiPreconto!![3]
        mOrdTextPrinter5!!.text = mStampantiPreconto!![4]
        mOrdTextPrinter6!!.text = mStampantiPreconto!![5]
        mOrdTextPrinter7!!.text = mStampantiPreconto!![6]
        mOrdTextPrinter8!!.text = mStampantiPreconto!![7]
        mOrdTextPrinter9!!.text = mStampantiPreconto!![8]

        // Se ho 1 solo item, simulo che l'utente abbia cliccato subito quello
        if (mStampantiPreconto!![0].isNotEmpty() && mStampantiPreconto!![1].isEmpty()) {
            sendStampaPrecontoFromNetwork(mStampantiPreconto!![0])
        } else {
            // Otherwise each index in the list enables its button, whatever its name, and that
            // button prints on the printer named at the same index.
            for (i in 0..<mStampantiPreconto!!.size) {
                when (i) {
                    0 -> {
                        mOrdPrinter1!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter1!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter1!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![0])
                        }
                    }

                    1 -> {
                        mOrdPrinter2!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter2!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter2!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![1])
                        }
                    }

                    2 -> {
                        mOrdPrinter3!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter3!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter3!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![2])
                        }
                    }

                    3 -> {
                        mOrdPrinter4!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter4!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter4!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![3])
                        }
                    }

                    4 -> {
                        mOrdPrinter5!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter5!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter5!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![4])
                        }
                    }

                    5 -> {
                        mOrdPrinter6!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter6!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter6!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![5])
                        }
                    }

                    6 -> {
                        mOrdPrinter7!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter7!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter7!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![6])
                        }
                    }

                    7 -> {
                        mOrdPrinter8!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter8!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter8!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![7])
                        }
                    }

                    8 -> {
                        mOrdPrinter9!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter9!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter9!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![8])
                        }
                    }
                }
            }
        }

    }

    /**
     * Invia un comando di chiusura del tavolo attualmente attivo
     */
    fun sendChiudeTavolo() {

        val sm = SessionManager.instance(activity)!!
        // In modalita' test non viene inviato nulla
        if (!sm.isTest) {
            sendChiudiTavoloFromNetwork()
        }
    }

    /**
     * Mostra il messaggio di conferma dell'invio della comanda
     */
    fun sendReceiveComandaFromAssets() {

        val sMessaggio = getString(R.string.msg_send_comanda_ok)
        Util.catchedToastMessage(activity, sMessaggio, Toast.LENGTH_SHORT)

        // Nel caso, chiudo questa activity
        requireActivity().finish()
    }

    /**
     * Sends CMD_SEND_CHIUDITAVOLO through receiveComanda with the row list from buildDataComanda.
     * The close button stays disabled until one of the callbacks enables it again. On success a
     * toast confirms and, for a ComandaActivity host, mTavolo and mMsgBase are set to null before
     * the host's disimpegnaTavoloFromNetwork is called.
     */
    fun sendChiudiTavoloFromNetwork() {

        mChiudeTavolo!!.isEnabled = false

        showOverlay()

        val sp: String? = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val sLang = SessionManager.instance(activity)!!.getCurLang()

        val rdr = Rec_ReceiveComandaRequest()
        rdr.comando = Constants.CMD_SEND_CHIUDITAVOLO
        rdr.login = "NOLOGIN"
        rdr.password = sp
        rdr.language = sLang
        rdr.sala = SessionManager.instance(activity)!!.currentSala!!.idSala.toString()
        rdr.idTable = mTavolo!!.idTable
        rdr.tavolo = mTavolo!!.numTable
        rdr.coperti = mNumCoperti!!.text.toString()
        rdr.totale = ""
        rdr.baby = SessionManager.instance(activity)!!.currentSegmenti.toString()
        // buildDataComanda pads codes and renumbers idProg on the rows it reads, so every send
        // rewrites the rows held in ComandaItemList.
        rdr.dataCmd = buildDataComanda()

        // The elvis with run hides the overlay and returns when no API service can be built.
        val sa = ServerApi.Factory.create(activity) ?: return run { hideOverlay() }
        val call: Call<Rec_Response>? = sa.receiveComanda(rdr)

        call?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {

                try {
                    mChiudeTavolo!!.isEnabled = true

                    hideOverlay()

                    val rr: Rec_Response? = response?.body()

                    var sRisposta: String? = rr?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $rr")

                    val sErrMsg = Util.checkResponseIfErrMsg(sRisposta)

                    Log.v(TAG, "-- errMessage: >$sErrMsg<")

                    if (sErrMsg == null) {
                        val sMessaggio = getString(R.string.msg_send_command_ok)
                        Util.catchedToastMessage(activity, sMessaggio, Toast.LENGTH_SHORT)

                        if (activity is ComandaActivity) {
                            mTavolo = null
                            mMsgBase = null
                            (activity as ComandaActivity?)!!.disimpegnaTavoloFromNetwork(mTavolo)
                        }
                    }
                    else {
                        sRisposta = getString(R.string.err_generic_error) + ": " + sErrMsg
                        AnimationUtil.showErrorSnackBar(mRootView, sRisposta)
                    }

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {

                try {
                    t.printStackTrace()

                    mChiudeTavolo!!.isEnabled = true

                    hideOverlay()

                    val sMessaggio = getString(R.string.err_generic_error)

                    AnimationUtil.showErrorSnackBar(mRootView, sMessaggio)

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Sends CMD_SEND_STAMPASCONTRINO with the row list; the receipt button stays disabled until a
     * callback runs. On success no toast is shown here: the table close is sent next through
     * sendChiudeTavolo, whose own toast confirms it.
     */
    fun sendScontrinoFromNetwork(strTipoPagamento:String?) {

        mStampaScontrino!!.isEnabled = false

        showOverlay()

        val sLogin: String = "NOLOGIN"
        var sPwd: String? = ""
        try {
            sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val sLang = SessionManager.instance(activity)!!.getCurLang()

        val rdr = Rec_ReceiveComandaRequest()
        rdr.comando = Constants.CMD_SEND_STAMPASCONTRINO
        rdr.login = sLogin
        rdr.password = sPwd
        rdr.language = sLang
        rdr.sala = SessionManager.instance(activity)!!.currentSala!!.idSala.toString()
        rdr.idTable = mTavolo!!.idTable
        rdr.tavolo = mTavolo!!.numTable

        rdr.coperti = mNumCoperti!!.text.toString()

        // The payment key picked in the dialog travels in extra1.
        rdr.extra1 = strTipoPagamento

        rdr.totale = ""

        val sNoteComanda = mNoteComanda!!.text.toString()
        rdr.language = sNoteComanda

        val sBaby: String = SessionManager.instance(activity)!!.currentSegmenti.toString()
        rdr.baby = ""
        rdr.dataCmd = buildDataComanda()

        val sa = ServerApi.Factory.create(activity) ?: return run { hideOverlay() }
        val call: Call<Rec_Response>? = sa.receiveComanda(rdr)

        call?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {

                try {
                    mStampaScontrino!!.isEnabled = true

                    hideOverlay()
                    var sRisposta: String? = null

                    val rr: Rec_Response? = response?.body()

                    sRisposta = rr?.risposta

                    Log.v(TAG, "-- sendScontrinoFromNetwork: $rr")

                    var sErrMsg = Util.checkResponseIfErrMsg(sRisposta)

                    Log.v(TAG, "-- errMessage: >$sErrMsg<")

                    if (sErrMsg == null) {
                        val sMessaggio = getString(R.string.btn_print_done)

                        // Dopo la stampa dello scontrino chiudo il tavolo
                        sendChiudeTavolo()
                    }
                    else {
                        sRisposta = getString(R.string.err_generic_error) + ": " + sErrMsg
                        AnimationUtil.showErrorSnackBar(mRootView, sRisposta)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {

                try {
                    t.printStackTrace()

                    mStampaScontrino!!.isEnabled = true

                    hideOverlay();
                    val sMessaggio = getString(R.string.err_generic_error)

                    AnimationUtil.showErrorSnackBar(mRootView, sMessaggio);
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Sends CMD_SEND_STAMPAPRECONTO with the chosen printer name in extra1 and the row list; the
     * pre-bill button stays disabled until a callback runs. On success it confirms with a toast
     * and asks a ComandaActivity host to release the table with disimpegnaTavolo.
     */
    fun sendStampaPrecontoFromNetwork(strNomeStampante:String?) {

        mStampaPreconto!!.isEnabled = false

        showOverlay()

        val sLogin: String = "NOLOGIN"
        var sPwd: String? = ""
        try {
            sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val sLang = SessionManager.instance(activity)!!.getCurLang()

        val rdr = Rec_ReceiveComandaRequest()
        rdr.comando = Constants.CMD_SEND_STAMPAPRECONTO
        rdr.login = sLogin
        rdr.password = sPwd
        rdr.language = sLang
        rdr.sala = SessionManager.instance(activity)!!.currentSala!!.idSala.toString()
        rdr.idTable = mTavolo!!.idTable
        rdr.tavolo = mTavolo!!.numTable

        rdr.coperti = mNumCoperti!!.text.toString()

        rdr.extra1 = strNomeStampante

        rdr.totale = ""

        val sNoteComanda = mNoteComanda!!.text.toString()
        rdr.language = sNoteComanda

        rdr.baby = SessionManager.instance(activity)!!.currentSegmenti.toString()
        rdr.dataCmd = buildDataComanda()

        val sa = ServerApi.Factory.create(activity) ?: return run { hideOverlay() }
        val call: Call<Rec_Response>? = sa.receiveComanda(rdr)

        call?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {

                try {
                    mStampaPreconto!!.isEnabled = true

                    hideOverlay()
                    var sRisposta: String? = null

                    val rr: Rec_Response? = response?.body()

                    sRisposta = rr?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $rr")

                    val sErrMsg = Util.checkResponseIfErrMsg(sRisposta)

                    Log.v(TAG, "-- errMessage: >$sErrMsg<")

                    if (sErrMsg == null) {
                        val sMessaggio = getString(R.string.msg_send_comanda_ok)
                        Util.catchedToastMessage(activity, sMessaggio, Toast.LENGTH_SHORT)

                        if(activity is ComandaActivity) {
                            (activity as ComandaActivity?)!!.disimpegnaTavolo(mTavolo)
                        }
                    }
                    else {
                        sRisposta = getString(R.string.err_generic_error) + ": " + sErrMsg
                        AnimationUtil.showErrorSnackBar(mRootView, sRisposta)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {

                try {
                    t.printStackTrace()

                    mStampaPreconto!!.isEnabled = true

                    hideOverlay();
                    val sMessaggio = getString(R.string.err_generic_error)

                    AnimationUtil.showErrorSnackBar(mRootView, sMessaggio);
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Test-mode search: reads a fixed JSON asset and ignores the filter. A null or empty client
     * list shows the generic error; otherwise the response is stored in the session and the client
     * chooser opens.
     */
    fun sendRicercaElencoClientiFromAssets() {
        val ASSETS_RICERCACLIENTI_JSON = "RicercaElencoClienti_allPOSITIVE.json"

        val mJsonSendRicercaElencoClientiResponse = Util.readStringFromFile(activity, ASSETS_RICERCACLIENTI_JSON)

        val response = BeanSerialiazer.json2Bean("json", mJsonSendRicercaElencoClientiResponse, Rec_SendRicercaElencoClientiResponse::class.java) as Rec_SendRicercaElencoClientiResponse
        val clienti = response.clienti

        if (clienti == null || clienti.size == 0) {
            val strErr = getString(R.string.err_generic_error)
            AnimationUtil.showErrorSnackBar(mRootView, strErr)
            Log.v(TAG, "-- <ComandaFragment> SendRicercaElencoClienti error")
        } else {
            Log.v(TAG, "-- <ComandaFragment> SendRicercaElencoClienti ok: $response")

            SessionManager.instance(activity!!)!!.clienti = response
            onsendRicercaElencoClientiLoaded(response)
        }
    }

    private var mOverlayRootView: View? = null

    private val mCliente: String? = null

    val isOverlayVisible: Boolean
        get() = if (mOverlayRootView != null && mOverlayRootView!!.visibility == View.VISIBLE) true else false

    /**
     * Searches clients on the server, with the name filter carried in the message's sala field and
     * the phone in tavolo. A null body or null list shows the generic error, and an empty list the
     * not-found message. A non-empty list is stored in the session and, for a ComandaActivity
     * host, opened in the chooser. Both callbacks show the search button again when they run to
     * the end.
     */
    fun sendRicercaElencoClientiFromNetwork(sCliente: String?, sTelefono: String?) {
        if (SessionManager.instance(activity)!!.isTest) {
            sendRicercaElencoClientiFromAssets()
            mRicercaClientiBtn!!.visibility = View.VISIBLE
            return
        }

        android.util.Log.v(TAG, "-- sendRicercaElencoClientiFromNetwork")
        showOverlay()

        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val language = SessionManager.instance(activity)!!.getCurLang()

        val serverApi = ServerApi.Factory.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }

        val request = Rec_MessageBase()
        request.comando = Constants.CMD_SEND_RICERCAELENCOCLIENTI
        request.login = "NOLOGIN"
        request.password = password
        request.language = language
        request.sala = sCliente
        request.tavolo = sTelefono
        request.uID = Util.getStringFromSharedPref(Constants.SHARED_UUID, activity)

        val call = serverApi.sendRicercaElencoClienti(request)

        call?.enqueue(object : Callback<Rec_SendRicercaElencoClientiResponse?> {
            override fun onResponse(call: Call<Rec_SendRicercaElencoClientiResponse?>, response: Response<Rec_SendRicercaElencoClientiResponse?>) {

                try {
                    hideOverlay()
                    val body = response.body()

                    if (body == null) {
                        hideOverlay()
                        val strErr = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(mRootView, strErr)
                        android.util.Log.v(TAG, "-- <ComandaFragment>  SendRicercaElencoClientiResponse error")
                    } else {
                        val clienti = body.clienti
                        printClienti(body!!)
                        if (clienti == null || clienti.size == 0) {
                            if (clienti != null && clienti.size == 0) {
                                val strErr = getString(R.string.label_not_found)
                                AnimationUtil.showErrorSnackBar(mRootView, strErr)
                            } else {
                                val strErr = getString(R.string.err_generic_error)
                                AnimationUtil.showErrorSnackBar(mRootView, strErr)
                                android.util.Log.v(TAG, "-- <MainActivity> SendRicercaElencoClienti error")
                            }
                        } else {
                            android.util.Log.v(TAG, "-- <MainActivity> SendRicercaElencoClienti ok: $response")

                            SessionManager.instance(activity)!!.clienti = body

                            if (activity is ComandaActivity) {
                                onsendRicercaElencoClientiLoaded(body)
                            }
                        }
                    }

                    mRicercaClientiBtn!!.visibility = View.VISIBLE
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }

            // Writes the serialised response to standard output.
            private fun printClienti(msg: Rec_SendRicercaElencoClientiResponse) {
                val mJsonSendRicercaElencoClientiResponse = BeanSerialiazer.bean2JsonString("json", msg)
                val str = "Rec_SendRicercaElencoClientiResponse: $mJsonSendRicercaElencoClientiResponse"

                System.out.print(str)
            }

            override fun onFailure(call: Call<Rec_SendRicercaElencoClientiResponse?>, t: Throwable) {
                try {
                    hideOverlay()

                    val strErr = getString(R.string.err_connection_error)
                    AnimationUtil.showErrorSnackBar(mRootView, strErr)
                    Log.v(TAG, "-- SendRicercaElencoClienti response failure")

                    mRicercaClientiBtn!!.visibility = View.VISIBLE
                } catch (t2: Throwable) {
                    t2.printStackTrace()
                }

            }
        })
    }

    /**
     * Sends the order; unless strStampare is "SCONTRINO", it refuses when no row is unsent or
     * unprinted. The send button stays disabled until a callback runs.
     */
    fun sendReceiveComandaFromNetwork(strStampare: String, strTipoPagamento: String) {
        val comandaToSend = checkIfComandaToSend()
        val comandaToPrint = checkIfComandaToPrint()
        if (!comandaToSend && !comandaToPrint && strStampare !== "SCONTRINO") {
            val strErr = getString(R.string.err_no_comanda_da_inviare)
            AnimationUtil.showErrorSnackBar(mRootView, strErr)
            return
        }

        mInviaComanda!!.isEnabled = false
        showOverlay()

        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val language = SessionManager.instance(activity)!!.getCurLang()

        val request = Rec_ReceiveComandaRequest()
        // The command follows strStampare: "NO" the no-print variant, "SB" standby, "SCONTRINO"
        // the receipt variant, and anything else, such as "SI" from the send button, the plain
        // receive.
        if (strStampare === "NO") {
            request.comando = Constants.CMD_RECEIVE_COMANDA_NOPRINT
        } else {
            if (strStampare === "SB") {
                request.comando = Constants.CMD_RECEIVE_COMANDA_STANDBY
            } else {
                if (strStampare === "SCONTRINO") {
                    request.comando = Constants.CMD_RECEIVE_COMANDA_SCONTRINO
                } else {
                    request.comando = Constants.CMD_RECEIVE_COMANDA
                }
            }
        }
        request.login = "NOLOGIN"
        request.password = password
        request.language = language
        request.sala = SessionManager.instance(activity)!!.currentSala!!.idSala.toString() + ""
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        // Delivery date and time are joined with '#', so a time of "19:30" ends the value with
        // "#19:30".
        request.dataOra = mTavolo!!.getDtDelivery() + "#" + mTavolo!!.getTimeDelivery()
        // The client code comes from mCurrentCliente, which stays blank until a client is picked
        // in the chooser.
        request.codCliente = mCurrentCliente!!.getcodCliente()
        request.note = mNoteComanda!!.text.toString()
        request.baby = SessionManager.instance(activity)!!.currentSegmenti.toString() + ""
        val mDataComanda = buildDataComanda()
        Log.v(TAG, "-- <ComandaFragment> dataComanda: $mDataComanda")
        request.dataCmd = mDataComanda
        request.extra1 = strTipoPagamento

        val serverApi = ServerApi.Factory.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }

        val call = serverApi.receiveComanda(request)

        call?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    mInviaComanda!!.isEnabled = true
                    hideOverlay()

                    val body = response?.body()
                    val response_risposta = body?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $body")

                    val errMessage = Util.checkResponseIfErrMsg(response_risposta)

                    Log.v(TAG, "-- errMessage: >$errMessage<")

                    if (errMessage == null) {

                        val strTestMessage = getString(R.string.msg_send_comanda_ok)
                        Util.catchedToastMessage(activity, strTestMessage, Toast.LENGTH_SHORT)

                        if (activity is ComandaActivity) {
                            val mActivity = activity as ComandaActivity?

                            if (strStampare === "SCONTRINO") {
                                // After a receipt order the host is marked as already released and
                                // finishes directly, without disimpegnaTavolo; every other command
                                // releases the table through disimpegnaTavolo.
                                mActivity?.isDisimpegnaCalled = true
                                hideOverlay()
                                mActivity?.finish()

                                return
                            }

                            mActivity!!.disimpegnaTavolo(mTavolo)
                        }
                    } else {
                        val strErr = getString(R.string.err_generic_error) + ": " + errMessage
                        AnimationUtil.showErrorSnackBar(mRootView, strErr)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t.printStackTrace()

                    mInviaComanda!!.isEnabled = true
                    hideOverlay()

                    val strErr = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, strErr)
                } catch (t2: Throwable) {
                    t2.printStackTrace()
                }

            }
        })
    }

    /**
     * Lists the clients by description and stores the response in the session, then clears the
     * shown client before opening the chooser, so cancelling leaves no client selected. Labels are
     * built in list order, so the chosen position picks the client at the same index.
     */
    fun onsendRicercaElencoClientiLoaded(clienti: Rec_SendRicercaElencoClientiResponse) {
        val items = ArrayList<Any>()
        val mClienti = clienti.clienti
        val mStringClienti = ArrayList<String>()
        mStringClienti.clear()

        if (clienti.clienti != null) {
            for (cliente in clienti.clienti!!) {
                val strTelefono = cliente.gettelefono()?.trim { it <= ' ' }

                // The phone number is shown next to the name only when present
                if (strTelefono != "") {
                    mStringClienti.add(cliente.getdescrizione()?.trim { it <= ' ' } + " \u2706 " + cliente.gettelefono()?.trim { it <= ' ' })
                } else {
                    mStringClienti.add(cliente.getdescrizione()!!.trim { it <= ' ' })
                }
            }
        }

        SessionManager.instance(activity)!!.clienti = clienti

        mDataCliente!!.text = ""

        if (mCurrentCliente != null) {
            mCurrentCliente!!.setdescrizione("")
            mCurrentCliente!!.settelefono("")
            mCurrentCliente!!.setcodCliente("")
        }

        MaterialDialog.Builder(requireActivity())
            .title(R.string.label_Clienti)
            .items(mStringClienti)
            .itemsCallback { dialog, view, which, text ->
                val selectedCliente = mClienti!![which]

                mDataCliente!!.text = text
                mCurrentCliente = selectedCliente

                val manager = SessionManager.instance(activity)!!

                // For session slot 0 the code goes onto the session's current table; any other
                // slot goes through setCodiceCliente with the slot number.
                if (manager.slot == 0) {
                    manager.mCurrentTavolo?.codiceCliente = selectedCliente.getcodCliente()
                } else {
                    manager.setCodiceCliente(selectedCliente.getcodCliente(), manager.slot)
                }
            }
            .show()

    }

    /**
     * Label written by updatePrice; onCreateView points it at mTotale.
     */
    private var mDataTotComanda: TextView? = null

    /**
     * Rows last set by setListaComande or rebuildAdapter and shared with the adapter; the send
     * checks and buildDataComanda read it.
     */
    private var ComandaItemList: List<ComandaItem>? = null

    private var currentCliente: Clienti? = null

    private var currentTavolo: TavoloInfo? = null

    /**
     * Counter that buildDataComanda resets from the highest idProg present and then advances for
     * each article or free-text row it emits.
     */
    private var maxIdProg = 0

    /**
     * Turns the argument order lines into display rows in input order, then sorts them. An exit
     * header is inserted when the exit changes from the last one read, exit 0 or below counting as
     * 1; exits 1, 1, 2 give header 1, two rows, header 2, one row. Lines with a null or blank code
     * or a code starting with "===" add no row, though they can still bring a header. The first
     * non-null idComanda becomes mIdComanda.
     */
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
                if (mUscite.size == 0 || numUscita == null || mLastUsciteRead != numUscita) {
                    val num: Int
                    if (comandaInput.uscita!! > 0) {
                        num = comandaInput.uscita!!
                    } else {
                        num = 1
                        // Uscita 1
                    }
                    lastComanda = addUscitaRecordToItems(items, num, comandaInput)
                    mLastUsciteRead = num
                }
                if (comandaInput.codArticolo == null) continue
                var codArticoloCut = comandaInput.codArticolo
                if (codArticoloCut!!.trim { it <= ' ' }.length > 0) {
                    if (codArticoloCut.trim { it <= ' ' }.startsWith("===")) {
                        continue
                    } else {
                        val idComanda = comandaInput.idComanda
                        if (idComanda != null) {
                            if (mIdComanda.trim { it <= ' ' }.equals("-1", ignoreCase = true)) {
                                mIdComanda = idComanda
                            }
                        }
                        // Codes longer than three characters lose their first two, so "05---X"
                        // becomes "---X"; a remainder starting with "---" is a variation line.
                        if (codArticoloCut != null && codArticoloCut.length > 3) {
                            codArticoloCut = codArticoloCut.substring(2)
                        }
                        var reparto = 0
                        if (comandaInput.reparto != null) {
                            reparto = comandaInput.reparto!!
                        }
                        if (codArticoloCut != null &&
                                codArticoloCut.startsWith("---")) {
                            // variazione
                            val variazioni = buildVariazioneFromArticle(comandaInput)
                            // A variation goes onto the last article read, or onto the exit header
                            // when no article has come since that header.
                            lastComanda?.addVariazioni(variazioni.toMutableList())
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
        Collections.sort(items, ComandaItemComparator())
        Log.v(TAG, "-- buildComandaItemList: $items")
        return items
    }

    /**
     * Starts from 1, so an empty list, or one whose idProg values are all below 1, gives 1; idProg
     * 4, 9 and 2 give 9. The list must not be null.
     */
    private fun findMaxIdProg(ComandaItemList: List<ComandaItem>?): Int {
        var maxIdProg = 1
        for (comandaItem in ComandaItemList!!) {
            val idProg = comandaItem.comanda!!.idProg
            if (idProg != null && idProg > maxIdProg) maxIdProg = idProg
        }
        return maxIdProg
    }

    /**
     * Builds a new adapter and layout manager over freshly built rows, replacing any previous
     * list, and recomputes the total; this is also the reset used by the clear-order dialog.
     */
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

    /**
     * Same as setListaComande but over a list supplied by the caller, used after an exit is
     * inserted; the new list becomes ComandaItemList.
     */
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
        // Skips rows coded "===" and returns true at the first remaining row with inviato null or
        // false; rows sent, sent, unsent give true. An empty or missing list gives false.
        var checkComandaEnv = false
        if (ComandaItemList?.isNotEmpty() == true) {

            for (comandaItem in ComandaItemList!!) {
                val comanda = comandaItem.comanda
                Log.v(
                    TAG, "-- Comanda inviata: " + comanda!!.deskArticolo + " --> " + comanda.inviato +
                            " [" + comanda.codArticolo + "]"
                )
                if (comanda.codArticolo != null && comanda.codArticolo!!.startsWith("===")) continue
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
        // Same scan as checkIfComandaToSend but on isPrinted: true at the first row not coded
        // "===" that is printed null or false.
        var checkComandaPrint = false
        if (ComandaItemList?.isNotEmpty() == true) {

            for (comandaItem in ComandaItemList!!) {
                val comanda = comandaItem.comanda
                Log.v(
                    TAG, "-- Comanda inviata: " + comanda!!.deskArticolo + " --> " + comanda.inviato +
                            " [" + comanda.codArticolo + "]"
                )
                if (comanda.codArticolo != null && comanda.codArticolo!!.startsWith("===")) continue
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

    /**
     * Flattens the displayed rows into the list sent to the server. Each row gets a fresh idProg
     * from maxIdProg, a free note or free description with line breaks becomes one row per line,
     * and each row's variations follow it as separate rows. With idProg 1, 2, 3 present the
     * maximum is 3 and three plain rows are renumbered 3, 4, 5 in list order.
     */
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
                // The code is padded with spaces and cut to 13 characters, e.g. "05ABC" becomes
                // "05ABC" plus 8 spaces, and the padded code is written back into the row itself.
                comandaItem.comanda!!.codArticolo = artCode
                val artDesk = comandaItem.comanda!!.deskArticolo
                var isArticoloFree = false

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
                    // The first line keeps the original price and code. Later lines get price 0,
                    // the first line's idProg as idAbbina, and a code made of the first two
                    // characters plus XXX_FREEDESK, so only the first line carries the price;
                    // "A\nB" gives two rows with B linked to A.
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
                    isArticoloFree = true
                }

                // add standard article
                if (!isArticoloFree) {
                    comandaItem.comanda!!.idProg = maxIdProg++
                    listaComande.add(comandaItem.comanda!!)
                }

                // get variazioni
                val mVariazioni = comandaItem.comanda!!.variazioni
                // Variation rows are appended after the row or its last free-text line, each
                // linked through idAbbina to the parent's idProg.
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
        // Appends one row per variation, in list order, after the parent; a null variation list
        // adds nothing.
        if (variazioneItems != null) {
            for (variazione in variazioneItems) {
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
    /**
     * The order line shown by this row; most code here dereferences it with !!, so a row without
     * one fails on first use.
     */
    var comanda: Comanda? = null

    /**
     * Department number copied from the picked article; buildDataComanda passes it on to the
     * variation rows, where it prefixes their code.
     */
    var reparto: Int? = null

    /**
     * Copies the order line through Comanda.clone, but reparto and isToRemove keep their defaults
     * in the copy.
     */
    public override fun clone(): Any {
        val comandaItem = ComandaItem()
        comandaItem.comanda = (comanda!!.clone() as Comanda)
        return comandaItem
    }

    /**
     * Rows flagged here are skipped by doAddComandeToComanda.
     */
    var isToRemove: Boolean = false

    /**
     * Rows are equal when both carry a non-null Comanda and those compare equal, so list contains
     * and every duplicate check in this class follow Comanda.equals.
     */
    override fun equals(other: Any?): Boolean {
        return other is ComandaItem &&
                comanda != null &&
                other.comanda != null &&
                comanda == other.comanda
    }

    override fun toString(): String {
        return "ComandaItem{" +
                "comanda=" + comanda +
                ", reparto=" + reparto +
                '}'
    }
    }

    /**
     * Renders rows from itemList, the list the fragment also appends to; the fragment calls
     * notifyDataSetChanged after changing it.
     */
    inner class ComandaListAdapter(private val mContext: Context, val itemList: List<ComandaItem>?) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View

        view = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_comanda, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Binds one row: quantity as the raw Double text, e.g. 2.0; price as qta times unit price with
     * two decimals, variation prices left out; variations as "(a,b)" without line breaks; the seat
     * as "#" plus numPosto, or "#1" when missing. It also picks colours and long-press behaviour
     * from the row's kind and state, and every tap goes to ComandaItemClickListener.
     */
    override fun onBindViewHolder(customViewHolder: ViewHolder, pos: Int) {
        val item = itemList!![pos]
        val qta = "${item.comanda!!.qta}"
        val desc = item.comanda!!.deskArticolo
        val prezzo = if (item.comanda!!.qta != null && item.comanda!!.prezzo != null) item.comanda!!.qta!! * item.comanda!!.prezzo!! else 0.0
        var variazioni: String? = ""
        val vars = item.comanda!!.variazioni
        Log.v(TAG,"-- variazioni: "+vars)
        if (vars != null && vars!!.size > 0) {
            variazioni += "("
            for(a in 0..(vars.size - 1)) {
                variazioni += vars.get(a)!!.variazione
                if (a < (vars.size - 1)) variazioni += ","
            }
            variazioni += ")"
            variazioni = variazioni!!.replace("\n","")
        }
        val numposto = "#" + (if(item.comanda!!.numPosto == null) "1" else "${item.comanda!!.numPosto}")
        val isPrinted = item.comanda!!.isPrinted
        val isInviato = if (item.comanda!!.inviato != null) {
            item.comanda!!.inviato
        } else false

        Log.i(TAG,"-- <ComandaFragment> isPrinted: "+isPrinted + " isInviato: "+isInviato)
        var pannelliUscita:Boolean = false
        // A row is an exit header when its code starts with XXX_CODICE_USCITA and its text with
        // XXX_USCITA, as buildUscita produces. Only headers neither printed nor sent get the
        // add-exit long press; every other row gets ComandaItemLongClickListener.
        if (item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA) && item.comanda!!.deskArticolo!!.startsWith(Constants.XXX_USCITA)) {
            pannelliUscita = true;
            if ((isPrinted == null || isPrinted == false) && isInviato == false) {
                setUscitaLongClick(customViewHolder, item)
            }
        } else {
            customViewHolder.itemView.setOnLongClickListener(ComandaItemLongClickListener(item, this@ComandaFragment, customViewHolder))
        }
        // Gestione KDS
        val kdsMode = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, this@ComandaFragment.activity)
        var isKDSMode = false
        // KDS logins get 16sp text and no price or seat column.
        if (kdsMode != null && kdsMode.startsWith("KDS_")) {
            var cDesc = customViewHolder.desc!!.textSize
            customViewHolder.qta!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            customViewHolder.desc!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            customViewHolder.prezzoPanel!!.setVisibility(View.GONE)
            customViewHolder.numpostoPanel!!.setVisibility(View.GONE)
            isKDSMode = true
        }
        Log.i(TAG, "-- <ComandaFragment> onBindViewHolder item: " + item.comanda!!.codArticolo)
        // Imposta i colori in base allo stato
        customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaNotPrinted))
        customViewHolder.qta!!.setTextColor(Color.BLACK)
        customViewHolder.desc!!.setTextColor(Color.BLACK)
        customViewHolder.prezzo!!.setTextColor(Color.BLACK)
        customViewHolder.numposto!!.setTextColor(Color.BLACK)
        if (!pannelliUscita && (isPrinted == null || isPrinted == false)) {
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaNotPrinted))
            customViewHolder.qta!!.setTextColor(Color.BLACK)
            customViewHolder.desc!!.setTextColor(Color.BLACK)
            customViewHolder.prezzo!!.setTextColor(Color.BLACK)
            customViewHolder.numposto!!.setTextColor(Color.BLACK)
        } else if (pannelliUscita) {
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaUscita))
            customViewHolder.qta!!.setTextColor(Color.WHITE)
            customViewHolder.desc!!.setTextColor(Color.WHITE)
            customViewHolder.prezzo!!.setTextColor(Color.WHITE)
            customViewHolder.numposto!!.setTextColor(Color.WHITE)
        } else if (item.comanda!!.qta!! < 0.0) {
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgRettifica))
            customViewHolder.qta!!.setTextColor(Color.LTGRAY)
            customViewHolder.desc!!.setTextColor(Color.LTGRAY)
            customViewHolder.prezzo!!.setTextColor(Color.LTGRAY)
            customViewHolder.numposto!!.setTextColor(Color.LTGRAY)
        } else if (!isKDSMode) {
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaPrinted))
            customViewHolder.qta!!.setTextColor(Color.BLACK)
            customViewHolder.desc!!.setTextColor(Color.BLACK)
            customViewHolder.prezzo!!.setTextColor(Color.BLACK)
            customViewHolder.numposto!!.setTextColor(Color.BLACK)
        }
        // Imposta i valori da visualizzare
        customViewHolder.qta!!.text = qta
        customViewHolder.desc!!.text = desc
        customViewHolder.prezzo!!.text = String.format("%.02f", prezzo)
        customViewHolder.variazioni!!.text = variazioni
        customViewHolder.numposto!!.text = numposto
        customViewHolder.itemView.setOnClickListener( ComandaItemClickListener(this@ComandaFragment, item, customViewHolder) )
    }

    override fun getItemCount(): Int {
        return itemList?.size ?: 0
    }

    private var mCardPostion = 0

    fun getItemAtPosition(position: Int): ComandaItem? {
        return itemList?.get(position)
    }

    // Counts the groups of consecutive items with the same exit; true once 8 are reached
    private fun checkMaxNumberUscite(): Boolean {
        if (itemList != null && itemList.size > 0) {
            var uscita: Int? = 0
            var numUscite = 0
            for (item in itemList) {
                // A group starts whenever the exit differs from the previous row's, e.g. exits 1,
                // 1, 2, 3 count as three groups.
                if (uscita == 0 || uscita != item.comanda!!.uscita) {
                    uscita = item.comanda!!.uscita
                    numUscite++
                    Log.i(TAG, "-- <ComandaFragment> checkMaxNumberUscite uscita: " + numUscite)
                    if (numUscite >= 8) return true
                }
            }
        }
        return false
    }

    /**
     * A long press on an unsent header offers to insert an exit at that point, refused with an
     * error once eight exit groups exist. On confirm both the displayed list and lastItemsAdded
     * are replaced by reordered copies, and the adapter is rebuilt 300 ms later behind the
     * overlay.
     */
    private fun setUscitaLongClick(customViewHolder: ViewHolder, item: ComandaItem) {
        customViewHolder.itemView.setOnLongClickListener {
            val fragment = this@ComandaFragment
            if (!checkMaxNumberUscite()) {
                MaterialDialog.Builder(context!!)
                        .title(R.string.title_aggiungi_uscita)
                        .content(R.string.msg_vuoi_aggiungere)
                        .positiveText("OK")
                        .negativeText("NO")
                        .onPositive(object:MaterialDialog.SingleButtonCallback{
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                fragment.showOverlay()
                                val newlist:List<ComandaItem> = reorderComanda(itemList, item)
                                fragment.lastItemsAdded = reorderComanda(fragment.lastItemsAdded, item)
                                fragment.mHandler.postDelayed({
                                    fragment.rebuildAdapter(newlist)
                                    fragment.hideOverlay()
                                }, 300)
                            }
                        })
                        .build()
                        .show()
            } else {
                val message = getString(R.string.err_max_num_uscite)
                AnimationUtil.showErrorSnackBar(mRootView, message)
            }
            true
        }
    }

    /**
     * Logs the code, text and exit of each row.
     */
    private fun printAllItems(itemList: List<ComandaItem>) {
        for (item in itemList) {
            Log.i(TAG, "-- <ComandaFragment> item in list: ${item.comanda!!.codArticolo} ${item.comanda!!.deskArticolo} ${item.comanda!!.uscita}")
        }
    }

    // Returns copies of the items, moving every course from curitem's onwards one course forward
    private fun reorderComanda(itemList : List<ComandaItem>?, curitem : ComandaItem): MutableList<ComandaItem> {
        // Each row is copied through Comanda.cloneComanda, so the result holds new objects in the
        // input order. Every row at or after curitem's exit moves up by one, and a moved header
        // gets its code and text renumbered: inserting at exit 2 with rows in exits 1, 2, 3 gives
        // 1, 3, 4, header 2 becoming header 3. Every row needs a non-null exit.
        val itemListCurrentUscita: MutableList<ComandaItem> = ArrayList()

        val curUscita = curitem.comanda!!.uscita

        for (comandaItem in itemList!!) {
            val clonedComanda = Comanda()
            comandaItem.comanda!!.cloneComanda(clonedComanda)
            val item = ComandaItem()
            item.comanda = clonedComanda
            item.reparto = comandaItem.reparto
            val itemUscita = item.comanda!!.uscita!!

            if (itemUscita < curUscita!!) {
                Log.i(TAG, "-- <ComandaFragment> uscita precedente: " + item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita);
                itemListCurrentUscita.add(item)

            } else if (curUscita == itemUscita && item.comanda!!.codArticolo?.startsWith("===") == true) {
                item.comanda!!.uscita = item.comanda!!.uscita!! + 1
                if (item.comanda!!.codArticolo?.startsWith(Constants.XXX_CODICE_USCITA) == true) {
                    val value = getString(R.string.label_uscita)
                    item.comanda!!.codArticolo = Constants.XXX_CODICE_USCITA + (itemUscita + 1)
                    item.comanda!!.deskArticolo = Constants.XXX_USCITA + value + " " + (itemUscita + 1)
                }
                Log.i(TAG, "-- <ComandaFragment> uscita corrente: " + item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita);
                itemListCurrentUscita.add(item)

            } else if (item.comanda!!.uscita!! >= curUscita) {
                item.comanda!!.uscita = item.comanda!!.uscita!! + 1
                if (item.comanda!!.codArticolo?.startsWith(Constants.XXX_CODICE_USCITA) == true) {
                    val value = getString(R.string.label_uscita)
                    item.comanda!!.codArticolo = Constants.XXX_CODICE_USCITA + (itemUscita + 1)
                    item.comanda!!.deskArticolo = Constants.XXX_USCITA + value + " " + (itemUscita + 1)
                }
                Log.i(TAG, "-- <ComandaFragment> uscita successiva: " + item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita);
                itemListCurrentUscita.add(item)
            }
        }
        printAllItems(itemListCurrentUscita)

        return itemListCurrentUscita
    }
    }

    // callback for the selection of a cliente from the loaded list
    private fun onsendRicercaElencoClientiLoaded(list: List<Clienti>?) =
        { dialog: MaterialDialog, _: View, position: Int, _: CharSequence ->
            currentCliente = if (list != null) list[position] else null
            if (mDataCliente != null) {
                mDataCliente!!.text = "${currentCliente?.getdescrizione()}${if (currentCliente?.gettelefono()?.trim() { it <= ' ' } != "") " \u2706 " else ""}${currentCliente?.gettelefono()}"
            }
            SessionManager.instance(activity)!!.currentCliente = currentCliente
            Log.v(TAG, "-- Selected Cliente: " + if (currentCliente != null) currentCliente?.getdescrizione()  else null)
        }

    init {
        // Required empty public constructor
    }

    private fun evaluateItem(items: List<ComandaItem>, newItem: ComandaItem) {
    }

    private fun initChatPanel() {
    }

    private fun initRichiediUscitaPanel() {
    }

    /**
     * Wraps one variation line into a single Variazione carrying that line's text and price.
     */
    private fun buildVariazioneFromArticle(comandaInput: ListComande_): List<SelezionaArticoliFragment.ArticoliItem.Variazione> {
        val variazioni = ArrayList<SelezionaArticoliFragment.ArticoliItem.Variazione>()

        val variazione = SelezionaArticoliFragment.ArticoliItem.Variazione()
        variazione.variazione = comandaInput.deskArticolo
        variazione.prezzo = comandaInput.prezzo
        variazioni.add(variazione)
        return variazioni
    }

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

    /**
     * Appends a header for numUscita unless an equal one is already in items, but records the
     * number in mUscite and as the session's currentUscita either way. The header is returned so
     * variations that come before any article of that exit can attach to it.
     */
    private fun addUscitaRecordToItems(
            items: MutableList<ComandaItem>,
            numUscita: Int,
            comandaInput: ListComande_): Comanda {
        val uscita = buildUscita(numUscita, comandaInput.inviato, comandaInput.isPrinted)
        val uscitaItem = ComandaItem()
        uscitaItem.comanda = uscita
        if (!items.contains(uscitaItem)) {
            items.add(uscitaItem)
            Log.v(TAG, "-- Comanda: Uscita" + uscitaItem.comanda!!.deskArticolo + " {" + uscitaItem.comanda!!.uscita + "}")
        }
        mUscite.add(numUscita)
        SessionManager.instance(activity)!!.currentUscita = numUscita
        return uscita
    }

    /**
     * Skeleton row with order id "-1", the first catalog article's code when the session holds
     * articles, and the current room and table; the table number must be numeric, since it is
     * converted with toInt.
     */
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
        comanda.numTavolo = mTavolo!!.numTable!!.toInt()
        Log.v(TAG, "-- Comanda: buildComanda 4" + mTavolo!!.numTable!!.toInt())
        return comanda
    }

    /**
     * Makes a new row, not yet sent and not yet printed, from a picked article: price, text, code,
     * quantity, exit and note flag come from the article, room and table from the session and
     * mTavolo. idProg and variations are set by later steps.
     */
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

        comanda.isNota = articoloItem.articolo?.isNota
        return comanda
    }

    fun buildComanda4Variazione(
            parentComanda: Comanda?,
            reparto: Int?,
            variazione: String?,
            variazione1: SelezionaArticoliFragment.ArticoliItem.Variazione): Comanda {
        // Builds the row sent for one variation: order id, sent and printed flags, exit and qta
        // come from the parent, price and text from the Variazione. The code is XXX_VAR_CON_PREZZO
        // when the price is above 0, else XXX_FREEDESK, prefixed with the two-digit department,
        // e.g. "03" for department 3, and cut to 13 characters. idProg comes from mMaxIdProg, and
        // idAbbina links to the parent's idProg.
        val comanda = Comanda()
        comanda.idComanda = parentComanda!!.idComanda
        comanda.prezzo = variazione1.prezzo
        comanda.inviato = parentComanda.inviato
        comanda.isPrinted = parentComanda.isPrinted
        comanda.uscita = parentComanda.uscita
        comanda.deskArticolo = variazione1.variazione
        comanda.qta = parentComanda.qta
        var codArticolo = Constants.XXX_FREEDESK
        if (variazione1 != null
                && variazione1.prezzo != null && variazione1.prezzo!! > 0.0) {
            codArticolo = Constants.XXX_VAR_CON_PREZZO
        }
        if (reparto != null) {
            codArticolo = String.format("%02d", reparto) + codArticolo
        }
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

        comanda.idProg = mMaxIdProg++
        comanda.idAbbina = parentComanda.idProg
        return comanda
    }

    /**
     * Builds an exit header row: code XXX_CODICE_USCITA plus the number, text XXX_USCITA plus the
     * localised label and number, zero qta and price, seat "01", department and idAbbina 0. Its
     * sent and printed flags are copied from the line that triggered it, and onBindViewHolder uses
     * them to decide whether the header gets the add-exit long press.
     */
    fun buildUscita(numUsicita: Int?, inviato: Boolean?, isPrinted: Boolean?): Comanda {
        val uscita = Comanda()
        uscita.idComanda = "-1"
        val sala = SessionManager.instance(activity)!!.currentSala
        uscita.numSala = sala!!.idSala
        uscita.numTavolo = mTavolo!!.numTable?.toInt()
        uscita.codArticolo = Constants.XXX_CODICE_USCITA + numUsicita
        uscita.deskArticolo = Constants.XXX_USCITA + getString(R.string.label_uscita) + " " + numUsicita
        uscita.qta = 0.0
        uscita.prezzo = 0.0
        uscita.inviato = inviato
        uscita.uscita = numUsicita
        uscita.reparto = 0
        uscita.numPosto = "01"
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

    /**
     * Looks up the row's views once per holder; onBindViewHolder only reads these fields.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var qtaPanel: RelativeLayout
        var qta: TextView
        var descPanel: LinearLayout
        var desc: TextView
        var variazioni: TextView
        var prezzoPanel: RelativeLayout
        var numpostoPanel: RelativeLayout
        var prezzo: TextView
        var numposto: TextView

        init {
            qtaPanel = view.findViewById<View>(R.id.row_comanda_qta_panel) as RelativeLayout
            qta = view.findViewById<View>(R.id.row_comanda_qta) as TextView
            descPanel = view.findViewById<View>(R.id.row_comanda_desc_panel) as LinearLayout
            desc = view.findViewById<View>(R.id.row_comanda_desc) as TextView
            variazioni = view.findViewById<View>(R.id.row_comanda_variazioni) as TextView
            prezzoPanel = view.findViewById<View>(R.id.row_comanda_prezzo_panel) as RelativeLayout
            numpostoPanel = view.findViewById<View>(R.id.row_comanda_numposto_panel) as RelativeLayout

            prezzo = view.findViewById<View>(R.id.row_comanda_prezzo) as TextView
            numposto = view.findViewById<View>(R.id.row_comanda_numposto) as TextView
        }
    }
}
