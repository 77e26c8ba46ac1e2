package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.ListComande
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.bean.Tavolo
import android.content.Context
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.util.AnimationUtil
import android.app.Activity
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.MainActivity
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log
import java.util.Collections
import java.util.Comparator
import it.velnoza.velnoza.util.Util
import android.graphics.Color
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.util.DeviceInfo
import android.widget.Toast
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_Response
import kotlin.text.startsWith
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.app.AlertDialog
import android.text.TextUtils
import it.velnoza.velnoza.activity.RangeTimePickerDialog
import it.velnoza.velnoza.util.VelnoZaUtil
import java.util.Locale
import kotlin.math.min
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_SendRicercaElencoClientiResponse
import kotlin.jvm.JvmStatic
import androidx.recyclerview.widget.LinearLayoutManager
import it.velnoza.velnoza.bean.ListComande_
import java.util.ArrayList
import android.util.TypedValue
import android.graphics.Paint
import android.widget.CheckBox
import androidx.core.content.ContextCompat

class ComandaFragment_KDS : Fragment() {

    @JvmField
    var mRootView: View? = null

    /**
     * Log tag taken from ComandaActivity_KDS, so this fragment's log lines appear under the
     * activity's tag.
     */
    internal val TAG = ComandaActivity_KDS::class.java.simpleName

    /**
     * Host callback: onButtonPressed forwards to it only when it is non-null, and onDetach clears
     * it.
     */
    private var mListener: OnCompleteFragmentInteractionListener? = null

    /**
     * Filled from the "param1" argument in onCreate; mParam2 below comes from "param2" the same
     * way.
     */
    private var mParam1: String? = null

    private var mParam2: String? = null

    /**
     * Table being shown, read from the "tavolo" argument. The request builders, buildUscita and
     * buildComandaFromArticle dereference it with !!, and a successful close-table sets it to
     * null, so those paths need it set.
     */
    @JvmField
    var mTavolo: Tavolo? = null

    /**
     * Rows behind the current adapter. setListaComande and rebuildAdapter replace it together with
     * mAdapter, and checkIfComandaToSend, checkIfComandaToPrint and buildDataComanda read it, so
     * ticks made in the list reach the server only through this reference.
     */
    private var mComandaItemList: MutableList<ComandaItem>? = null

    /**
     * Rows added by doAddArticlesToComanda in this session, kept apart so that repeated adds of
     * the same unprinted article merge into one row before being copied into the adapter list. The
     * close-table and clear confirmations empty it, and setUscitaLongClick replaces it with
     * renumbered copies.
     */
    private var lastItemsAdded: MutableList<ComandaItem> = mutableListOf()

    /**
     * Assigned only by setListaComande and rebuildAdapter; because it is lateinit, reading it
     * before initFragment has built the list throws UninitializedPropertyAccessException.
     */
    lateinit var mAdapter: ComandaListAdapter

    private lateinit var mLayoutManager: RecyclerView.LayoutManager

    /**
     * Source order lines from the "list_comande" argument. buildComandaItemList reads it, and the
     * prepared-checkbox handler overwrites it with a snapshot of the ticked rows, so a later
     * rebuild starts from that state.
     */
    private var mListComande: ListComande? = null

    /**
     * Lock response from the "rec_responseimpegnablocca" argument; it supplies the chat text
     * (extra1), the order note and the customer data shown in the header.
     */
    private var mMsgBase: Rec_ResponseImpegnaBlocca? = null

    private var mList: RecyclerView? = null

    private var mFrameTotale: LinearLayout? = null

    private var mFrameRicercaFiltroCliente: LinearLayout? = null

    private var mTextRichiestaUscita: TextView? = null

    private var mBtnChat: View? = null

    private var mPanelDelivery: RelativeLayout? = null

    private var mIndirizzo: EditText? = null

    private var mMessaggio: EditText? = null

    private var mNomeAttivita: EditText? = null

    private var mTotale: TextView? = null

    private var mChat_text: TextView? = null

    private var mNoteComanda: TextView? = null

    private var mTavoloSala: TextView? = null

    @JvmField
    var mDeliveryTime: TextView? = null

    private var mStampaPreconto: View? = null

    private var mStampaScontrino: View? = null

    private var mInviaNoStampa: View? = null

    private var mInviaComanda: View? = null

    private var mNumCoperti: EditText? = null

    private var mFrameCoperti: LinearLayout? = null

    private var mSpostaUscita1: View? = null

    private var mSpostaUscita2: View? = null

    private var mSpostaUscita3: View? = null

    private var mSpostaUscita4: View? = null

    private var mSpostaUscita5: View? = null

    private var mSpostaUscita6: View? = null

    private var mSpostaUscita7: View? = null

    private var mSpostaUscita8: View? = null

    private var mSpostaUscita9: View? = null

    var mSpostaUscitaAccordion: ExpandableLayout? = null

    private var mTitleChat: TextView? = null

    private var mOrdPrinter1: View? = null

    private var mOrdPrinter2: View? = null

    private var mOrdPrinter3: View? = null

    private var mOrdPrinter4: View? = null

    private var mOrdTextPrinter1: TextView? = null

    private var mOrdTextPrinter2: TextView? = null

    private var mOrdTextPrinter3: TextView? = null

    private var mOrdTextPrinter4: TextView? = null

    //Accordion Ordinazioni
    private var mOrdAccordion: ExpandableLayout? = null

    // associa tutti i componenti grafici a degli oggetti Java
    private var mRicercaClientiBtn: TextView? = null // Clienti

    private var mDataCliente: TextView? = null

    private var mChiudeTavolo: View? = null

    private var mCurrentCliente : Clienti? = null

    private var mTextPrinter1: TextView? = null

    private var mTextPrinter2: TextView? = null

    private var mTextPrinter3: TextView? = null

    private var mTextPrinter4: TextView? = null

    private var mTextPrinter5: TextView? = null

    private var mTextPrinter6: TextView? = null

    private var mTextPrinter7: TextView? = null

    private var mTextPrinter8: TextView? = null

    private var mTextPrinter9: TextView? = null

    private var mOrdPrinter5: View? = null

    private var mOrdPrinter6: View? = null

    private var mOrdPrinter7: View? = null

    private var mOrdPrinter8: View? = null

    private var mOrdPrinter9: View? = null

    private var mOrdTextPrinter5: TextView? = null

    private var mOrdTextPrinter6: TextView? = null

    private var mOrdTextPrinter7: TextView? = null

    private var mOrdTextPrinter8: TextView? = null

    private var mOrdTextPrinter9: TextView? = null

    private var mOrdAccordionBody: View? = null

    private var mBackArrow: ImageView? = null

    private var mRicercaFiltroClienteBtn: TextView? = null

    var mDuplicaBtn: Button? = null

    private var mRichiediUscita1: View? = null

    private var mRichiediUscita2: View? = null

    private var mRichiediUscita3: View? = null

    private var mRichiediUscita4: View? = null

    private var mRichiediUscita5: View? = null

    private var mRichiediUscita6: View? = null

    private var mRichiediUscita7: View? = null

    private var mRichiediUscita8: View? = null

    private var mRichiediUscita9: View? = null

    private var mRichiediUscitaAccordionBody: View? = null

    var mRichiediAccordion : ExpandableLayout? = null

    private var mChatStdMessage1 : View? = null

    private var mChatStdMessage2 : View? = null

    private var mChatStdMessage3 : View? = null

    private var mTextStdChat1: TextView? = null

    private var mTextStdChat2: TextView? = null

    private var mTextStdChat3: TextView? = null

    private var mChatAccordion: ExpandableLayout? = null

    private var mChatAccordionBody: View? = null

    internal var mBottomPanel: View? = null

    private var mMoreBtn: ImageView? = null

    private var mLessBtn: ImageView? = null

    var mChangeQtaDesc: TextView? = null

    var mChangeQtaQta: TextView? = null

    var mChangeQtaMore: ImageView? = null

    var mChangeQtaLess: ImageView? = null

    private var mChangeQtaPanel  : View? = null

    var mChangeQtaDone: TextView? = null

    private var mBtnReset : View? = null

    /**
     * Counter for the idProg values given to rows that go to the server. buildDataComanda resets
     * it from the highest existing idProg, and each new row takes its value before it is
     * incremented.
     */
    private var mMaxIdProg : Int = 0

    var isBottomPanelVisible : Boolean = false

    private var mBtnAzzeraComanda: ImageView? = null

    private var mExtraMenuBtn: ImageView? = null

    private var mExtraMenuBtnPanel: View? = null

    //Accordion Menu
    private var mMenuAccordion: ExpandableLayout? = null

    /**
     * Raised while onBindViewHolder sets checkbox state and while a checkbox handler runs. The
     * change listener left on a recycled holder by an earlier bind then ignores programmatic
     * isChecked changes instead of rebuilding the list.
     */
    private var prvIsWorking = false // sincronizza stato chksource

    /**
     * Handler() without a looper argument posts to the looper of the thread that created the
     * fragment. It runs the delayed rebuild after a course insert and the delayed reveal of the
     * accordion bodies.
     */
    private var mHandler: Handler = Handler()

    /**
     * Host activity when it implements OverlayLoader; otherwise null, which turns showOverlay and
     * hideOverlay into no-ops.
     */
    private var mOvlLoader: OverlayLoader? = null

    var mBtnSpostaUscita: View? = null

    var mBtnSpostaUscitaArrow: ImageView? = null

    /**
     * lateinit, assigned in onAttach only when the host is a BaseActivity.
     */
    private lateinit var mParentBase : BaseActivity

    /**
     * Course numbers recorded by addUscitaRecordToItems, one per header created while building the
     * rows; enableUscite turns each entry into an active course-ready button.
     */
    private var mUscite: ArrayList<Int> = ArrayList()

    /**
     * Printer names for chat messages, loaded from the session by the chat panel's enablePrinters;
     * being lateinit, it cannot be read before that runs.
     */
    lateinit var mStampanti: ArrayList<String>

    /**
     * Pre-bill printer names. enableOrdiniPrinters reads indices 0 to 8 directly, so the session
     * list needs at least nine entries.
     */
    private var mStampantiPreconto: ArrayList<String> = ArrayList()

    private var mBtnUscitaPronta: View? = null

    private var currentWidth = 250f

    private var mChatPrinter1: View? = null

    private var mChatPrinter2: View? = null

    private var mChatPrinter3: View? = null

    private var mChatPrinter4: View? = null

    private var mChatPrinter5: View? = null

    private var mChatPrinter6: View? = null

    private var mChatPrinter7: View? = null

    private var mChatPrinter8: View? = null

    private var mChatPrinter9: View? = null

    /**
     * Order id for new rows. It stays "-1" until buildComandaItemList sees the first order line
     * with an idComanda, and buildComandaFromArticle stamps it on each article added.
     */
    private var mIdComanda: String = "-1"

    /**
     * Callback a host can implement to learn which operation finished; onButtonPressed is its only
     * caller here.
     */
    interface OnCompleteFragmentInteractionListener {
    fun onCompleteFragmentInteraction(operation: Int)
    }

    companion object {
    private const val ARG_PARAM1 = "param1"

    private const val ARG_PARAM2 = "param2"

    private val BARCODE_REQUEST = 11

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
        val fragment = ComandaFragment_KDS()
        val args = Bundle()
        args.putString(ARG_PARAM1, param1)
        args.putString(ARG_PARAM2, param2)
        // The values travel in the fragment arguments, which Android keeps when it recreates the
        // fragment; onCreate reads them back under the same "param1" and "param2" keys.
        fragment.setArguments(args)
        return fragment
    }
    }

    /**
     * Needs the host to be a BaseActivity: mParentBase is lateinit, so if onAttach did not assign
     * it the read throws instead of skipping.
     */
    fun hideFloatingButton() {
        if (mParentBase != null) {
            mParentBase!!.hideFab()
        }
    }

    fun showFloatingButton() {
        if (mParentBase != null) {
            mParentBase!!.showFab(null)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()

    }

    /**
     * The host may play two roles: as an OverlayLoader it gives the overlay shown during network
     * calls, and as a BaseActivity it gives control of the floating button. A host matching
     * neither leaves the overlay calls as no-ops and mParentBase unset.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OverlayLoader) {
            mOvlLoader = context
        }
        if (context is BaseActivity) {
            mParentBase = context
        }
    }

    /**
     * Fades in the host's overlay over Constants.OVERLAY_FADE_TIME; the network senders call it
     * before enqueuing a request and call hideOverlay in their callbacks.
     */
    fun showOverlay() {
        if (mOvlLoader != null) {
            AnimationUtil.showOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    /**
     * Counterpart of showOverlay; it does nothing when the host gave no overlay.
     */
    fun hideOverlay() {
        if (mOvlLoader != null) {
            AnimationUtil.hideOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
        }
    }

    /**
     * Public entry for a batch of ArticoliItem; it delegates unchanged.
     */
    fun addArticlesToComanda(articoliList: List<SelezionaArticoliFragment.ArticoliItem>) {
        doAddArticlesToComanda(articoliList)
    }

    /**
     * Merges a batch of articles into the displayed rows. The adapter list is sorted, its last row
     * gives the starting course, and each article becomes a Comanda. A course change queues a
     * header row, and a repeat of an unprinted article already queued in lastItemsAdded adds to
     * that row's quantity instead of making a new row. The queue is then copied into the adapter
     * list, which is re-sorted before the total and rows refresh. A null or empty batch changes
     * nothing.
     */
    fun doAddArticlesToComanda(articoliList: List<SelezionaArticoliFragment.ArticoliItem>?) {
        if (articoliList != null && articoliList.size > 0) {
            // The adapter was built on mComandaItemList, a mutable list, so this cast and the adds
            // below change the very list that mComandaItemList and the adapter share; only a
            // notify is needed afterwards, not a new adapter.
            val items = mAdapter!!.itemList as MutableList<ComandaItem>?
            Collections.sort(items,
                ComandaItemComparator() as Comparator<in ComandaItem>?
            )

            // -1 stands for "no course yet", so the first article with a course set starts a
            // header check.
            var currentUscita = -1
            if (items!!.size > 0) {
                // Relies on the sort above, which puts the row with the highest internal key last.
                // A last row with no course throws here.
                currentUscita = items[items!!.size - 1]!!.comanda!!.uscita!!
            }

            for (item in articoliList) {
                val comanda = buildComandaFromArticle(mIdComanda, item)
                Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda Comanda: " + comanda.deskArticolo + ">" + comanda.uscita + "<")
                // Example: the list ends in course 2 and the batch holds articles for courses 2, 2
                // and 3. The first two match the current course and skip this block; the third
                // opens course 3 and queues a header for it.
                if (comanda.uscita != null && comanda.uscita!! != currentUscita) {
                    currentUscita = comanda.uscita!!
                    val comandaUscita = buildUscita(comanda.uscita,
                        comanda.inviato!!,
                        comanda.isPrinted,
                        comanda.isOldPreparazione)
                    val comandaItem = ComandaItem()
                    comandaItem.comanda = comandaUscita
                    // contains goes through ComandaItem.equals, which compares the wrapped Comanda
                    // objects, so an existing header for this course prevents a second one only as
                    // far as Comanda.equals counts the two as equal.
                    if (!items!!.contains(comandaItem)) {
                        val sm = SessionManager.instance(activity)!!
                        // The session remembers the last course opened here;
                        // addUscitaRecordToItems writes the same session value when rows are
                        // rebuilt.
                        sm.currentUscita = currentUscita
                        lastItemsAdded.add(comandaItem)
                        Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda Comanda: Uscita" + comandaUscita.deskArticolo + " {" + comandaUscita.uscita + "}")
                    }
                }
                comanda.addVariazioni(item.variazioni)
                val comandaItem = ComandaItem()
                comandaItem.reparto = item.articolo?.reparto
                comandaItem.comanda = comanda
                // Seat number padded to two digits; seat 3 is stored as "03".
                comandaItem.comanda!!.numPosto = String.format("%02d", item.numposto)

                // check per nuovo articolo MA i nuovi articoli possono a loro volta essere
                // articoli che erano già stati ordinati i precedenza e che rappresentano
                // una versione uguale all'artigolo che il cameriere sta ordinando ORA;
                val existentItem = checkIfNewItem2(this.lastItemsAdded, comandaItem)
                // Matches are searched only in lastItemsAdded, so only rows added in this session
                // and still unprinted absorb the new quantity; rows loaded from the server are
                // left as they are.
                if (existentItem == null) {
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda Comanda new: " + comandaItem.toString() + " variazioni: " + item.variazioni.toString() + " {" + comandaItem.comanda!!.uscita + "}")
                    this.lastItemsAdded.add(comandaItem)
                } else {
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda Comanda exist: " + comandaItem.toString() + " variazioni: " + item.variazioni.toString() + " {" + comandaItem.comanda!!.uscita + "}")
                    // A null quantity counts as 0.0 on either side. An existing 2.0 plus a new 1.0
                    // gives 3.0, and an existing null plus a new 1.0 gives 1.0.
                    existentItem.comanda!!.qta = (if (existentItem.comanda!!.qta != null) existentItem.comanda!!.qta else 0.0)!! + (if (comandaItem.comanda!!.qta != null) comandaItem.comanda!!.qta else 0.0)!!
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda existentItem: " + existentItem.comanda!!.deskArticolo + " Uscita: " + existentItem.comanda!!.uscita)
                }
            }

            // elenco delle comande appena preinserite;
            for (aLastItemsAdded in lastItemsAdded) {
                // The whole queue is walked on each call, so rows queued by an earlier call are
                // checked again; the contains test below keeps them from being added twice.
                val newItem = aLastItemsAdded
                val addItem = checkIfItemToAdd(items!!, newItem)
                // A queued row is added when the list lacks it, or when the list holds only
                // printed rows equal to it. Example: the list holds a printed row equal to the
                // queued one and no unprinted one, so checkIfItemToAdd returns true and the queued
                // row is added as a separate row.
                if (!items!!.contains(newItem) || addItem) {
                    items.add(newItem)
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda ComandaItem aggiunto: " + newItem.comanda!!.deskArticolo + " Uscita: " + newItem.comanda!!.uscita)
                } else {
                    Log.v(TAG, "-- <ComandaFragment_KDS> doAddArticlesToComanda ComandaItem non aggiunto: " + newItem.comanda!!.deskArticolo + " Uscita: " + newItem.comanda!!.uscita)
                }
            }
            // Sorting again places the new headers and articles among the existing rows by
            // buildInternalKey.
            Collections.sort(items,
                ComandaItemComparator() as Comparator<in ComandaItem>?
            )
            updateViewComanda(items!!)
        }
    }

    /**
     * Same merge as doAddArticlesToComanda, for input that is already ComandaItem rows. Rows
     * flagged isToRemove are skipped, course headers go straight into the list, and a row equal to
     * an unprinted row anywhere in the list adds its quantity there instead of making a new row.
     */
    fun doAddComandeToComanda(lastItems: List<ComandaItem>?) {
        Log.v(TAG, "-- doAddArticlesToComanda: $lastItems")
        if (lastItems != null && lastItems.size > 0) {
            val items = mAdapter!!.itemList as MutableList<ComandaItem>?
            Collections.sort(items,
                ComandaItemComparator() as Comparator<in ComandaItem>?
            )

            var currentUscita = -1
            if (items!!.size > 0) {
                currentUscita = items[items!!.size - 1]!!.comanda!!.uscita!!
            }

            for (i in lastItems.indices) {
                val comandaItem = lastItems[i]
                if (comandaItem.isToRemove) {
                    continue
                }
                val comanda = comandaItem.comanda
                Log.v(TAG, "-- Comanda: " + comanda!!.deskArticolo + ">" + comanda.uscita + "<")
                if (comanda.uscita != null && comanda.uscita != currentUscita) {
                    currentUscita = comanda.uscita!!
                    val comandaUscita = buildUscita(comanda.uscita,
                        comanda.inviato!!,
                        comanda.isPrinted,
                        comanda.isOldPreparazione)
                    val uscitaItem = ComandaItem()
                    uscitaItem.comanda = comandaUscita
                    if (!items!!.contains(uscitaItem)) {
                        val sm = SessionManager.instance(activity)!!
                        sm.currentUscita = currentUscita
                        items.add(uscitaItem)
                        Log.v(TAG, "-- Comanda: Uscita" + comandaUscita.deskArticolo + " {" + comandaUscita.uscita + "}")
                    }
                }

                // check per nuovo articolo: i nuovi articoli possono a loro volta essere
                // articoli che erano già stati ordinati i precedenza e che rappresentano
                // una versione uguale all'artigolo che il cameriere sta ordinando ORA;
                val existentItem = checkIfNewItem2(items!!, comandaItem)
                // Unlike doAddArticlesToComanda, the search covers the whole adapter list, so an
                // unprinted row loaded from the server can absorb the quantity too.
                if (existentItem == null) {
                    items.add(comandaItem)
                } else {
                    existentItem.comanda!!.qta =
                        (if (existentItem.comanda!!.qta != null) existentItem.comanda!!.qta else 0.0)!! + (if (comandaItem.comanda!!.qta != null) comandaItem.comanda!!.qta else 0.0)!!
                    Log.v(TAG, "-- existentItem: $existentItem")
                }
            }
            Collections.sort(items,
                ComandaItemComparator() as Comparator<in ComandaItem>?
            )
            updateViewComanda(items!!)
        }
    }

    /**
     * Returns the row an article should merge into, or null. An input that has variations never
     * merges. Otherwise the result is the first row that is equal to the input, in the same course
     * and explicitly unprinted, and that either has no variations or has a normalised variation
     * string matching the input's after trimming, ignoring case.
     */
    private fun checkIfNewItem(items: List<ComandaItem>, comandaItem: ComandaItem): ComandaItem? {
        Log.v(TAG, "-- checkIfNewItem: $comandaItem")
        if (comandaItem.comanda!!.variazioni != null && comandaItem.comanda!!.variazioni!!.size > 0) {
            return null
        }
        return if (items.contains(comandaItem)) {

            // check on variations;
            for (item in items) {
                val comandaItemVariazioni = item.comanda!!.variazioniNorm
                val existsEquals = item == comandaItem
                val uscitaComandaEquals = if (comandaItem.comanda!!.uscita != null && item.comanda!!.uscita != null
                    && comandaItem.comanda!!.uscita == item.comanda!!.uscita) true else false
                if (!existsEquals || !uscitaComandaEquals) {
                    continue
                }
                // A null isPrinted counts as printed here, so only rows known to be unprinted can
                // merge.
                if (item.comanda!!.isPrinted == null || item.comanda!!.isPrinted!!) {
                    continue
                }
                Log.v(TAG, "-- checkIfNewItem item: $item")
                if (item.comanda!!.variazioni == null || item.comanda!!.variazioni!!.size == 0) {
                    // found same object without variations;
                    return item
                }
                val itemVariazioni = comandaItem.comanda!!.variazioniNorm
                Log.v(TAG, "-- variazioniNormInput: $itemVariazioni variazioniNorm: $comandaItemVariazioni")
                if (comandaItemVariazioni != null && itemVariazioni != null) {
                    // trim { it <= ' ' } strips spaces and control characters at both ends, like
                    // Java's String.trim.
                    if (comandaItemVariazioni.trim { it <= ' ' }
                            .equals(itemVariazioni.trim { it <= ' ' }, ignoreCase = true)) {
                        // found same object same variations;
                        return item
                    }
                }
            }
            null
        } else {
            null
        }
    }

    // check per nuovo articolo: i nuovi articoli possono a loro volta essere
    // articoli che erano già stati ordinati i precedenza e che rappresentano
    // una versione uguale all'artigolo che il cameriere sta ordinando ORA;
    private fun checkIfNewItem2(items: List<ComandaItem>, comandaItem: ComandaItem): ComandaItem? {
        // Only an explicit isPrinted == false counts, so a row with isPrinted null is passed over;
        // the first match in list order is returned.
        for (item in items) {
            if (item == comandaItem && item.comanda?.isPrinted != null && item.comanda?.isPrinted == false) {
                // found same object not printed;
                Log.v(TAG, "-- checkIfNewItem item: $item")
                Log.v(TAG, "-- <checkIfNewItem2> Old item found")
                return item
            }
        }
        return null
    }

    /**
     * True when at least one equal row is printed and none is unprinted; the first unprinted match
     * ends the loop with false. [printed A] gives true, [printed A, unprinted A] gives false, and
     * a list without A gives false.
     */
    private fun checkIfItemToAdd(items: List<ComandaItem>, comandaItem: ComandaItem): Boolean {
        var addItem = false
        for (item in items) {
            if (item == comandaItem && item.comanda?.isPrinted != null && item.comanda?.isPrinted == false) {
                // found same object not printed;
                addItem = false
                break
            }
            if (item == comandaItem && item.comanda?.isPrinted != null && item.comanda?.isPrinted == true) {
                // found same object printed;
                addItem = true
            }
        }
        return addItem
    }

    /**
     * Recomputes the total first, then calls notifyDataSetChanged, which rebinds every visible
     * row.
     */
    fun updateViewComanda(items: List<ComandaItem>) {
        updatePrice(items)
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Adds qta × prezzo for each row, skipping the product when either value is null, and adds the
     * row's variation prices once rather than per unit. Example: qta 2, prezzo 3.50 and one 0.50
     * variation give 7.50. Each row needs a non-null variazioni list, since getPrezziVariazioni
     * dereferences it. String.format uses the default locale, so the decimal separator follows the
     * device.
     */
    private fun updatePrice(items: List<ComandaItem>) {
        var tot = 0.0
        for (item in items) {
            tot = tot + (if (item.comanda!!.qta != null && item.comanda!!.prezzo != null
            ) item.comanda!!.qta!! * item.comanda!!.prezzo!! else 0.0) + getPrezziVariazioni(
                item
            )
        }
        mTotale!!.text = "" + String.format("%.2f", tot)
    }

    /**
     * Sums the prices of the row's variations, ignoring null prices; 0.50, null and 1.00 give
     * 1.50. It throws when the variation list is null.
     */
    private fun getPrezziVariazioni(comandaItem: ComandaItem): Double {
        val varItems = comandaItem.comanda!!.variazioni
        var prezzo = 0.0
        for (varItem in varItems!!) {
            if (varItem!!.prezzo != null) {
                prezzo = prezzo + varItem.prezzo!!
            }
        }
        return prezzo
    }

    /**
     * generic class that is used to bind the structured data into a list view
     * (called internally)
     */
    inner class ComandaListAdapter(private val mContext: Context, val itemList: List<ComandaItem>?) :
        RecyclerView.Adapter<ViewHolder>() {
    /**
     * Inflates one row without attaching it to the parent, as RecyclerView expects; the ViewHolder
     * then looks up the child views once.
     */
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

    /**
     * Fills one row, then settles three things: checkbox state and listener from the preparation
     * flags, long-press behaviour from the row type, and visibility and font size from the article
     * groups in shared preferences. Holders are recycled, so colours, text sizes and paint flags
     * are set again here rather than inherited from an earlier row.
     */
    override fun onBindViewHolder(customViewHolder: ViewHolder, pos: Int) {

        // Recuperiamo il login dell'operatore e i gruppi articoli
        var comanda: Comanda?

        val sID_Login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        // The article-group setting is a comma-separated list, and a trailing empty entry is
        // dropped by dropLastWhile. Entries are matched by their leading characters against the
        // article code further down.
        val sGruppoArticoli = Util.getStringFromSharedPref(Constants.SHARED_GRUPPIARTICOLI, activity)
        val listaGruppiArticoli: Array<String>? = if ("" !== sGruppoArticoli!!.trim({ it <= ' ' }))
                sGruppoArticoli.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()  // ritorna gruppi articoli
            else
                null

        var line: String

        val item = itemList!![pos]
        comanda = item.comanda
        var codice = "" + comanda!!.codArticolo
        var table = "" + comanda.numPosto
        // Seat label: "#" followed by the seat, or "#1" when the seat is null, so "03" shows as
        // "#03".
        var postazion = "#" + if (comanda.numPosto == null) "1" else table
        // Quantity is shown as the Double's text, so 2.0 shows as "2.0".
        var qta = "" + comanda.qta
        var desc = comanda.deskArticolo

        var prezzo = 0.0
        if (comanda.qta != null && comanda.prezzo != null)
            prezzo = comanda.qta!! * comanda.prezzo!!

        var textvariazioni = ""
        var variazioni: List<*>? = comanda.variazioni
        Log.v(TAG, "-- variazioni: $variazioni")
        // Variation texts are joined inside brackets with commas, with newlines removed: "no salt"
        // and "well done" show as "(no salt,well done)". Each entry is cast to Variazione.
        if (variazioni != null && variazioni.isNotEmpty()) {
            line = "("
            for (i in variazioni.indices) {
                line = line + (variazioni[i] as SelezionaArticoliFragment.ArticoliItem.Variazione).variazione
                if (i < variazioni.size - 1)
                    line += ","
            }
            line += ")"
            textvariazioni = line.replace("\n", "")
        }

        // fill in some basic styling parameters
        customViewHolder.qta!!.text = qta
        customViewHolder.desc!!.text = desc!!.trim({ it <= ' ' })
        customViewHolder.prezzo!!.text = String.format("%.02f", prezzo)
        customViewHolder.variazioni!!.text = textvariazioni
        customViewHolder.numposto!!.text = postazion

        var skip: Int

        var isPrinted = comanda.isPrinted
        // The checkbox is first made clickable and checked, with the guard raised so a leftover
        // listener on this recycled holder ignores the change; the branches below then uncheck it
        // or lock it.
        customViewHolder.chkPreparato!!.isClickable = true

        prvIsWorking = true
        val mEnable = true
        customViewHolder.chkPreparato!!.isChecked = mEnable
        skip = 0

        try {

            // Null flags count as false.
            val isPreparato = comanda.isPreparato ?: false
            val isOldPreparazione = comanda.isOldPreparazione ?: false

            // Outcomes by flags: prepared and current gives checked and clickable; prepared and
            // old gives checked and locked; not prepared and old gives unchecked and locked;
            // neither gives unchecked and clickable. skip only records which branch ran, for the
            // log in the catch.
            if (isOldPreparazione || isPreparato) {
                // se la comanda non e' preparata toglie la spunta
                if (!isPreparato) {
                    skip = 2
                    customViewHolder.chkPreparato!!.isChecked = false
                }
                if (isOldPreparazione) {
                    // comanda di una preparazione precedente: la spunta non e' modificabile
                    skip = 3
                    customViewHolder.chkPreparato!!.isClickable = false
                }
            } else {
                skip = 4
                customViewHolder.chkPreparato!!.isChecked = false
            }

            // il listener si imposta solo se la comanda non e' di una preparazione precedente
            if (!isOldPreparazione) {
                skip = 5

                // Handler for a tick on a current row. It reads the row position at click time,
                // because rows may have moved since bind. A course header spreads the tick to each
                // current row of its course, while any other row changes only its own flag.
                // setListaComande then runs, mListComande becomes a snapshot of these rows, and
                // rebuildAdapter installs a fresh adapter on a copy of this list, so the ticked
                // state survives later rebuilds. prvIsWorking blocks nested calls while it runs.
                customViewHolder.chkPreparato!!.setOnCheckedChangeListener listener@{ buttonView, isChecked ->
                    if (!prvIsWorking) {
                        prvIsWorking = true

                        try {

                            // recupero del modello
                            val pos = customViewHolder.layoutPosition
                            val item = itemList!![pos]

                            // A row whose code starts with the course marker is a course header.
                            if (item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA.trim({ it <= ' ' }))) {

                                val iUsciteRiga = item.comanda!!.uscita
                                setTuttiItemUscitaPronti(pos, iUsciteRiga!!, isChecked)

                                // aggiorna mLista comande da quanto disegnato sulla lista corrente
                                setListaComande()
                                mListComande = creaItemComanda(itemList)
                                rebuildAdapter(itemList!!.toMutableList())

                            } else {
                                itemList!![pos].comanda?.isPreparato = isChecked
                                setListaComande()
                                mListComande = creaItemComanda(itemList)
                                rebuildAdapter(itemList!!.toMutableList())
                            }

                            prvIsWorking = false
                            // mAdapter now refers to the adapter that rebuildAdapter just
                            // installed.
                            mAdapter!!.notifyDataSetChanged()

                        } catch (e: Exception) {
                            Log.v(TAG, "-- <HomeFragment> onCheckedChanged error ")
                        }

                    }
                }
            }
        } catch (ex: Exception) {
            Log.v(TAG, "-- <ComandaFragment_KDS> OnBidenViewHolder$skip" + ex.message)
        }

        // The guard is lowered once the checkbox state and listener are in place, so user taps are
        // handled again.
        prvIsWorking = false

        val isInviato = comanda.inviato ?: false
        Log.i(TAG, "-- <ComandaFragment_KDS> isPrinted: $isPrinted isInviato: $isInviato")

        // iTypeUscita 1 marks a real course header, whose code and description both carry the
        // course markers. Only such a header that is neither printed nor sent gets the long press
        // that inserts a course; rows that are not real headers get BindLongClickListener.
        var iTypeUscita = 0
        if (comanda.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA)) {
            if (comanda.deskArticolo!!.startsWith(Constants.XXX_USCITA)) {
                iTypeUscita = 1
                if ((isPrinted == null || !isPrinted) && !isInviato) setUscitaLongClick(customViewHolder, item)
            } else {
                customViewHolder.itemView.setOnLongClickListener(BindLongClickListener(item, this@ComandaFragment_KDS, customViewHolder))
            }
        } else {
            customViewHolder.itemView.setOnLongClickListener(BindLongClickListener(item, this@ComandaFragment_KDS, customViewHolder))
        }

        var isSpNormal: Boolean
        // Price and seat columns are hidden on this display. The base 16 sp size is converted to
        // pixels and set in pixel units, which gives the same size as setting it in sp.
        customViewHolder.prezzoPanel!!.visibility = View.GONE
        customViewHolder.numpostoPanel!!.visibility = View.GONE
        customViewHolder.desc!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResponsiveFontSize(customViewHolder.itemView.context, 16f))
        customViewHolder.qta!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResponsiveFontSize(customViewHolder.itemView.context, 16f))
        customViewHolder.desc!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResponsiveFontSize(customViewHolder.itemView.context, 16f))

        // A row stays visible only if its code starts with "====" or its first two characters
        // begin one of the configured group entries; otherwise isSpNormal stays true and the row
        // is collapsed below. An empty group list collapses the row.
        isSpNormal = true
        var iFindFontSize = -1

        if (listaGruppiArticoli!!.isNotEmpty()) {
            for (i in listaGruppiArticoli.indices) {
                if (codice.startsWith("====")) {
                    isSpNormal = false
                    break
                }
                // Example: with entries ["12:#20", "30"] and code "12PASTA", the first entry
                // starts with "12", so the row stays visible. The text from the fourth character
                // on, "#20" without "#", gives a font size of 20. Code "45X" matches nothing and
                // its row collapses.
                if (listaGruppiArticoli[i].startsWith(codice.substring(0, 2))) {
                    isSpNormal = false
                    line = listaGruppiArticoli[i].substring(3).replace("#", "")
                    if ("" != line.trim({ it <= ' ' })) {
                        try {
                            iFindFontSize = Integer.parseInt(line.trim({ it <= ' ' }))
                            // A size that is not a positive number falls back to -1, which keeps
                            // the default size.
                            if (iFindFontSize <= 0)
                                iFindFontSize = -1
                        } catch (ex: Exception) {
                            iFindFontSize = -1
                        }

                    }
                    break
                }
            }
        } else {
            isSpNormal = true
        }

        // Collapsing needs both steps: the zero height removes the space and GONE hides the
        // content.
        if (isSpNormal) {
            val params: ViewGroup.LayoutParams
            // al esegue una impostazione predefinita, cosi da collassare il panel
            params = customViewHolder.rowPanel!!.layoutParams
            // imposta altezza a zero in modo che panel si chiuda
            params.height = 0
            customViewHolder.rowPanel!!.layoutParams = params
            customViewHolder.rowPanel!!.visibility = View.GONE
        }

        // A configured size overrides the default, in sp, for the text columns.
        if (iFindFontSize > 0) {
            customViewHolder.qta!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
            customViewHolder.desc!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
            customViewHolder.prezzo!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
            customViewHolder.numposto!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
            customViewHolder.variazioni!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
        }

        Log.i(TAG, "-- <ComandaFragment_KDS> onBindViewHolder item: " + item.comanda!!.codArticolo)

        // switch backgound colorImage depending on currently selected item
        customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaNotPrinted))

        // Defaults first, with no strike-through, since a recycled holder may carry another row's
        // styling.
        customViewHolder.qta!!.setTextColor(Color.BLACK)
        customViewHolder.desc!!.setTextColor(Color.BLACK)
        customViewHolder.prezzo!!.setTextColor(Color.BLACK)
        customViewHolder.numposto!!.setTextColor(Color.BLACK)
        customViewHolder.desc!!.paintFlags = 0


        // Colour choice: an unprinted article row keeps the default look. A course header gets the
        // course colour with white text. A printed article with a negative quantity, which is a
        // correction, gets the correction colour with light grey text. Printed rows with positive
        // quantities keep the defaults.
        if (iTypeUscita == 0 && (isPrinted == null || !isPrinted)) {
            // elementi non stampati, tranne le uscite
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaNotPrinted))
            customViewHolder.qta!!.setTextColor(Color.BLACK)
            customViewHolder.desc!!.setTextColor(Color.BLACK)
            customViewHolder.prezzo!!.setTextColor(Color.BLACK)
            customViewHolder.numposto!!.setTextColor(Color.BLACK)
        } else if (iTypeUscita == 1) {
            // uscita
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaUscita))
            customViewHolder.qta!!.setTextColor(Color.WHITE)
            customViewHolder.desc!!.setTextColor(Color.WHITE)
            customViewHolder.prezzo!!.setTextColor(Color.WHITE)
            customViewHolder.numposto!!.setTextColor(Color.WHITE)
        } else {
            if (comanda.qta!! < 0.0) {
                // comanda e' di rettifica
                customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgRettifica))
                customViewHolder.qta!!.setTextColor(Color.LTGRAY)
                customViewHolder.desc!!.setTextColor(Color.LTGRAY)
                customViewHolder.prezzo!!.setTextColor(Color.LTGRAY)
                customViewHolder.numposto!!.setTextColor(Color.LTGRAY)
            }
        }

        var isOldPreparazione: Boolean? = false
        if (comanda.isOldPreparazione != null)
            isOldPreparazione = comanda.isOldPreparazione

        // Applied last, so old-preparation rows end grey and struck through whatever colour the
        // branch above chose.
        if (isOldPreparazione == true) {
            // colora in grigio e barra il testo
            customViewHolder.desc!!.setTextColor(Color.GRAY)
            customViewHolder.desc!!.paintFlags = customViewHolder.desc!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            customViewHolder.qta!!.setTextColor(Color.GRAY)
            customViewHolder.chkPreparato!!.setTextColor(Color.GRAY)
        }

    }

    /**
     * Throws when the list is null; setListaComande and rebuildAdapter pass a non-null list.
     */
    override fun getItemCount(): Int {
        return itemList!!.size
    }

    private var mCardPostion = 0

    /**
     * Returns null only when the adapter has no list; an index out of range throws.
     */
    fun getItemAtPosition(position: Int): ComandaItem? {
        return itemList?.get(position)
    }

    /**
     * Converts sp to pixels with the device's display metrics; 16 sp on a screen with a scale
     * factor of 2.0 gives 32 px.
     */
    fun getResponsiveFontSize(context: Context, baseSize: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, baseSize, context.resources.displayMetrics)
    }

    /**
     * Applies a course tick to each row of course iUscita whose isOldPreparazione is exactly
     * false. Rows with that flag null or true, and rows with no course, keep their state. Header
     * and article rows get the same flag, since both branches do the same.
     */
    private fun setTuttiItemUscitaPronti(iPosID: Int, iUscita: Int, isChecked: Boolean) {
        if (itemList != null && itemList.size > 0) {
            for (item in itemList) {
                if (item!!.comanda!!.uscita != null) {
                    if (iUscita == item!!.comanda!!.uscita!!) {
                        if (item!!.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA.trim())) {
                            if (item.comanda?.isOldPreparazione == false)
                                item.comanda?.isPreparato = isChecked
                        } else {
                            if (item.comanda?.isOldPreparazione == false)
                                item.comanda?.isPreparato = isChecked
                        }
                    }
                }
            }
        }
    }

    // Returns true once the list holds 8 exits
    private fun checkMaxNumberUscite() : Boolean {
        var isMaxReached = false

        // Counts course changes while walking the list in order, so it relies on rows sorted by
        // course; courses [1, 1, 2, 3] count 3. Each row needs a course, because a row with a null
        // course throws.
        if (itemList != null && itemList.size > 0) {
            var iuscita= 0
            var niUsciteCount = 0
            for (item in itemList) {
                if (iuscita==0 || item!!.comanda!!.uscita != iuscita) {
                    iuscita = item!!.comanda!!.uscita!!

                    niUsciteCount++
                    Log.i(TAG, "-- <ComandaFragment_KDS> checkMaxNumberUscite uscita: "+niUsciteCount)

                    if (niUsciteCount >= 8) {
                        isMaxReached = true // Non si aggiunge oltre 8
                        break
                    }
                }
                else continue
            }
        }

        return isMaxReached
    }

    /**
     * Long press on an unsent course header. Below the limit of eight courses it asks for
     * confirmation and then frees a course number at that header; at the limit it shows the limit
     * error instead. The handler returns true, so the press is consumed.
     */
    private fun setUscitaLongClick(customViewHolder: ViewHolder, item: ComandaItem) {
        customViewHolder.itemView.setOnLongClickListener {
            if (!checkMaxNumberUscite()) {
                MaterialDialog.Builder(context!!)
                        .title(R.string.title_aggiungi_uscita)
                        .content(R.string.msg_vuoi_aggiungere)
                        .positiveText("OK")
                        .negativeText("NO")
                        .onPositive { dialog: MaterialDialog, which: DialogAction ->
                            showOverlay()
                            // reorderComanda returns renumbered copies of the rows and of
                            // lastItemsAdded; the new adapter is installed 300 ms later, under the
                            // overlay.
                            val newItemList = reorderComanda(itemList, item) // Clona lista la sostituisce
                            lastItemsAdded = reorderComanda(lastItemsAdded, item)
                            mHandler.postDelayed({
                                rebuildAdapter(newItemList.toMutableList())
                                hideOverlay()
                            }, 300)
                        }
                        .build()
                        .show()
            }
            else {
                val message = getString(R.string.err_max_num_uscite)
                AnimationUtil.showErrorSnackBar(mRootView, message)
            }

            true
        }
    }

    private fun printAllItems(itemList: MutableList<ComandaItem>) {
        for (recunt in itemList.iterator()) {
            Log.i(TAG, "-- <ComandaFragment_KDS> item in list: " +
                    recunt.comanda!!.codArticolo+" "+recunt.comanda!!.deskArticolo+" "+recunt.comanda!!.uscita)
        }
    }

    /**
     * Snapshot of the rows as ListComande_ entries, the shape mListComande holds. Each row's
     * Comanda is copied into a new Comanda and then into a ListComande_, keeping the row's
     * reparto. Course headers are kept, and buildComandaItemList skips them when reading the
     * snapshot back.
     */
    private fun creaItemComanda(itemList: List<ComandaItem>?) : ListComande {

        val itemComanda = ListComande()
        val listComande = ArrayList<ListComande_>()

        for (i in itemList!!) {
            val ic = Comanda()
            i.comanda!!.cloneComanda(ic)

            val listComanda = ListComande_()
            ic.cloneComanda(listComanda)
            listComanda.reparto = i.reparto

            listComande.add(listComanda)
        }

        itemComanda.listComande = listComande

        return itemComanda
    }

    /**
     * Moves each row of the pressed course and of later courses up by one and keeps earlier
     * courses, which frees the pressed number for a new course. Example: with headers 1, 2 and 3
     * and a press on 2, course 1 stays, rows of 2 become 3, rows of 3 become 4, and the header
     * labels are rewritten to match. Rows are rebuilt as new ComandaItem objects around new
     * Comanda objects filled by cloneComanda. Each row needs a course, because a null course
     * throws.
     */
    private fun reorderComanda(itemList: List<ComandaItem>?, curitem: ComandaItem) : MutableList<ComandaItem> {
        val newitemList = mutableListOf<ComandaItem>()
        val cuscita = curitem.comanda!!.uscita!!

        for (item in itemList!!) { // Clone perche' itemList e' read-only vera la shadow copy
            val comanda = Comanda().also {
                item.comanda!!.cloneComanda(it)
            }

            val item = ComandaItem().also {
                it.comanda = comanda
                it.reparto = item.reparto
            }

            if (item.comanda!!.uscita!! < cuscita) {
                Log.i(TAG, "-- <ComandaFragment_KDS> uscita precedente: " +
                        item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita
                )

                newitemList.add(item)
            } else if (item.comanda!!.uscita != null && cuscita == item.comanda!!.uscita &&
                    item.comanda!!.codArticolo!!.startsWith("===")) {
                // Header rows get their code reset to the course marker and a description rebuilt
                // the way buildUscita builds it: the header for course 3 reads the course marker,
                // the localized label and " 3".
                item.comanda!!.uscita = (item.comanda!!.uscita)!!.plus(1)
                if (item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA)) {
                    val nomeUscita = getString(R.string.label_uscita)
                    item.comanda!!.codArticolo = Constants.XXX_CODICE_USCITA
                    item.comanda!!.deskArticolo = Constants.XXX_USCITA + nomeUscita + " " + item.comanda!!.uscita
                }
                Log.i(TAG, "-- <ComandaFragment_KDS> uscita corrente: " +
                        item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita
                )

                newitemList.add(item)
            } else if (item.comanda!!.uscita!! >= cuscita) {
                // Same renumbering for later courses and for the pressed course's rows that do not
                // start with "===".
                item.comanda!!.uscita = (item.comanda!!.uscita)!!.plus(1)
                if (item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA)) {
                    val nomeUscita = getString(R.string.label_uscita)
                    item.comanda!!.codArticolo = Constants.XXX_CODICE_USCITA
                    item.comanda!!.deskArticolo = Constants.XXX_USCITA + nomeUscita + " " + item.comanda!!.uscita
                }
                Log.i(TAG, "-- <ComandaFragment_KDS> uscita successiva: " +
                        item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita
                )

                newitemList.add(item)
            }
        }
        printAllItems(newitemList)

        return newitemList
    }
    }

    /**
     * One list row: a Comanda plus its reparto. Equality delegates to Comanda.equals, so the
     * contains and == checks across this fragment match rows by their Comanda.
     */
    inner class ComandaItem : Cloneable {
    var comanda: Comanda? = null

    var articoloItem: Articoli? = null

    /**
     * Rows with this flag set are skipped by doAddComandeToComanda.
     */
    var isToRemove = false

    var isPreconto = false

    var isCoperto = false

    var reparto: Int? = null

    override fun toString(): String {
        return "ComandaItem{" +
                "comanda=" + comanda +
                ", reparto=" + reparto +
                '}'
    }

    /**
     * False when either side has no Comanda, so two items without one never match.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other is ComandaItem) {
            return if (other.comanda == null || comanda == null) {
                false
            } else other.comanda!!.equals(comanda)
        }
        return false
    }

    var comandaList: MutableList<Comanda> = ArrayList()

    var iItem: Int = 0

    /**
     * Object.clone copies the fields shallowly; only comanda is replaced by comanda.clone(), so
     * articoloItem and comandaList stay shared with the original.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): ComandaItem {
        val copy = super.clone() as ComandaItem
        copy.comanda = if ((comanda != null)) comanda!!.clone() else null
        return copy
    }
    }

    /**
     * Orders rows by the key Comanda.buildInternalKey returns; both rows need a Comanda.
     */
    inner class ComandaItemComparator : Comparator<ComandaItem> {
    override fun compare(o1: ComandaItem, o2: ComandaItem): Int {
        return o1.comanda!!.buildInternalKey().compareTo(o2.comanda!!.buildInternalKey())
    }

    }

    /**
     * Reads the two factory arguments back from the bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mParam1 = requireArguments().getString("param1")
            mParam2 = requireArguments().getString("param2")
        }
        val displayMetrics = DisplayMetrics()
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        android.util.Log.d("ScreenSize", "Width: $width, Height: $height")
    }

    /**
     * Looks up each view of comanda_fragment_kds, then runs initFragment only while the activity
     * is alive. A missing view makes its cast throw; the catch shows the message in a snackbar and
     * the root view is still returned, so the fragment stays on screen partly set up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        android.util.Log.v(TAG, "-- init fragment called")
        try {
            mRootView = inflater.inflate(R.layout.comanda_fragment_kds, container, false)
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
            mInviaComanda = mRootView?.findViewById(R.id.frag_comanda_invia_comanda)
            mStampaPreconto = mRootView?.findViewById<View>(R.id.frag_comanda_stampapreconto_cmd) as LinearLayout
            mStampaScontrino = mRootView?.findViewById<View>(R.id.frag_comanda_stampascontrino_cmd) as LinearLayout
            mChiudeTavolo = mRootView?.findViewById<View>(R.id.frag_comanda_chiudetavolo_cmd) as LinearLayout
            mInviaNoStampa = mRootView?.findViewById<View>(R.id.frag_comanda_nostampaordine_cmd) as LinearLayout
            mExtraMenuBtnPanel = mRootView?.findViewById(R.id.frag_comanda_open_extra_cmd_panel)
            mExtraMenuBtn = mRootView?.findViewById<View>(R.id.frag_comanda_open_extra_cmd) as ImageView
            mMenuAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_extra_cmd_accordion) as ExpandableLayout
            mTextRichiestaUscita = mRootView?.findViewById<View>(R.id.txt_comanda_richiesta_uscita) as TextView

            mBtnUscitaPronta = mRootView?.findViewById(R.id.frag_comanda_uscita_pronta)
            mBtnReset = mRootView?.findViewById(R.id.frag_comanda_reset)
            mBtnChat = mRootView?.findViewById(R.id.frag_comanda_chat)
            mBtnAzzeraComanda = mRootView?.findViewById<View>(R.id.frag_comanda_extra_cmd_2) as ImageView
            mLessBtn = mRootView?.findViewById<View>(R.id.frag_comanda_less_btn) as ImageView
            mNumCoperti = mRootView?.findViewById<View>(R.id.frag_comanda_coperti) as EditText
            mFrameCoperti = mRootView?.findViewById<View>(R.id.frag_comanda_frame_coperti) as LinearLayout
            mFrameTotale = mRootView?.findViewById<View>(R.id.frag_comanda_Frame_totale) as LinearLayout
            mMoreBtn = mRootView?.findViewById<View>(R.id.frag_comanda_more_btn) as ImageView
            mTotale = mRootView?.findViewById<View>(R.id.frag_comanda_totale) as TextView
            mChangeQtaLess = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_less) as ImageView
            mChangeQtaMore = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_more) as ImageView
            mChangeQtaDesc = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_desc) as TextView
            mChangeQtaQta = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_qta) as TextView
            mChangeQtaDone = mRootView?.findViewById<View>(R.id.frag_comanda_change_qta_done) as TextView
            mDuplicaBtn = mRootView?.findViewById(R.id.frag_comanda_duplica)

            mBtnSpostaUscita = mRootView?.findViewById(R.id.frag_comanda_sposta_uscita_btn)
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

            mMessaggio = mRootView?.findViewById(R.id.frag_comanda_Messaggio)
            mChatStdMessage1 = mRootView?.findViewById(R.id.frag_comanda_chatstd_1)
            mChatStdMessage2 = mRootView?.findViewById(R.id.frag_comanda_chatstd_2)
            mChatStdMessage3 = mRootView?.findViewById(R.id.frag_comanda_chatstd_3)
            mTextStdChat1 = mRootView?.findViewById(R.id.text_chatstd_1)
            mTextStdChat2 = mRootView?.findViewById(R.id.text_chatstd_2)
            mTextStdChat3 = mRootView?.findViewById(R.id.text_chatstd_3)

            mChatPrinter1 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_1)
            mChatPrinter2 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_2)
            mChatPrinter3 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_3)
            mChatPrinter4 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_4)
            mChatPrinter5 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_5)
            mChatPrinter6 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_6)
            mChatPrinter7 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_7)
            mChatPrinter8 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_8)
            mChatPrinter9 = mRootView?.findViewById(R.id.frag_comanda_chatprinter_9)
            mTextPrinter1 = mRootView?.findViewById(R.id.text_chatprinter_1)
            mTextPrinter2 = mRootView?.findViewById(R.id.text_chatprinter_2)
            mTextPrinter3 = mRootView?.findViewById(R.id.text_chatprinter_3)
            mTextPrinter4 = mRootView?.findViewById(R.id.text_chatprinter_4)
            mTextPrinter5 = mRootView?.findViewById(R.id.text_chatprinter_5)
            mTextPrinter6 = mRootView?.findViewById(R.id.text_chatprinter_6)
            mTextPrinter7 = mRootView?.findViewById(R.id.text_chatprinter_7)
            mTextPrinter8 = mRootView?.findViewById(R.id.text_chatprinter_8)
            mTextPrinter9 = mRootView?.findViewById(R.id.text_chatprinter_9)

            mRichiediAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_richiedi_uscita_accordion) as ExpandableLayout
            mRichiediUscitaAccordionBody = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_accordion_body)
            mRichiediUscita1 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_1)
            mRichiediUscita2 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_2)
            mRichiediUscita3 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_3)
            mRichiediUscita4 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_4)
            mRichiediUscita5 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_5)
            mRichiediUscita6 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_6)
            mRichiediUscita7 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_7)
            mRichiediUscita8 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_8)
            mRichiediUscita9 = mRootView?.findViewById(R.id.frag_comanda_richiedi_uscita_9)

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

            if (Util.isActivityAlive(activity)) {
                this.initFragment(savedInstanceState)
            }
        } catch (e: Exception) {
            AnimationUtil.showErrorSnackBar(mRootView, "ERROR ###" + e.message)
        }
        return mRootView
    }

    /**
     * Order matters. setHeaderButtons hides controls for KDS logins and sets the button listeners
     * before any data is read; the header and rows are built only when a table came in; the
     * accordion bodies are revealed 100 ms later. Any exception ends the setup with a generic
     * snackbar.
     */
    private fun initFragment(arguments: Bundle?) {

        try {

            setHeaderButtons()

            // The values come from the fragment's own arguments, which a recreated fragment keeps
            // (the bundle passed in is its saved state and holds none of them); requireArguments()
            // throws if there are none, and the catch below turns that into the generic error
            // snackbar.
            val dataBundle = requireArguments()

            // Each argument is cast to its type: a missing key gives null, while a value of
            // another type throws and is caught below.
            mMsgBase = dataBundle.getSerializable("rec_responseimpegnablocca") as Rec_ResponseImpegnaBlocca?
            mTavolo = dataBundle.getSerializable("tavolo") as Tavolo?
            mListComande = dataBundle.getSerializable("list_comande") as ListComande?
            mCurrentCliente = Clienti()
            mTitleChat!!.setText(R.string.text_messages)

            mStampaScontrino?.visibility

            Log.v(TAG, "-- ComandaActivity_KDS (Tavolo): $mTavolo")
            Log.v(TAG, "-- ComandaActivity_KDS (ListComande): $mListComande")

            // Messaggio base
            if(mMsgBase!!.extra1 != null) {
                // The lock response's extra1 pre-fills the chat text; a null mMsgBase throws on
                // the check above and ends initFragment there.
                mChat_text!!.text = mMsgBase!!.extra1
            }

            if (mTavolo != null) {
                // Imposta Info nel header
                setHeaderInfo()

                // Aggiorna elenco comande
                setListaComande()
            } else {
                val error_generic_error = getString(R.string.err_generic_error)
                AnimationUtil.showErrorSnackBar(mRootView, error_generic_error)
            }

            // BottomPanel di "Cambia q.ta"
            initBottomPanel()

            // Panel "Richiedi uscita"
            initRichiediUscitaPanel()

            // Panel Chat
            initChatPanel()


            // Mostra tutti gli elementi dopo tot millisecondi
            mHandler.postDelayed({

                // The bodies become visible after the 100 ms delay; the lambda runs on the
                // handler's looper.
                mChatAccordionBody!!.visibility = View.VISIBLE

                mRichiediUscitaAccordionBody!!.visibility = View.VISIBLE

                // Mostra elenco prodotti/piatti ordinati per la comanda
                mOrdAccordionBody!!.visibility = View.VISIBLE

            }, 100)


        } catch (e: Exception) {
            AnimationUtil.showErrorSnackBar(mRootView, "ERROR ###")
        }
    }

    /**
     *  BOTTOM PANEL OPZIONI
     *  */

    private fun initBottomPanel() {
        // Init dell'animazione
        AnimationUtil.initBottomPanel(mBottomPanel!!)

        // A tap on the panel background closes the panel. The empty listener on the inner quantity
        // panel makes it clickable, so taps on it are consumed there and do not close the panel.
        mBottomPanel!!.setOnClickListener {
            hideBottomPanel()
        }
        mChangeQtaPanel!!.setOnClickListener {}

        initSpostaUscita()
    }

    /**
     *  Opzione "Sposta/Uscita"
     * */
    private fun initSpostaUscita() {
        mBtnSpostaUscita!!.setOnClickListener {

            // The arrow turns 180 degrees on each toggle, so it points the other way in each
            // state.
            if(mSpostaUscitaAccordion!!.isExpanded){

                mBtnSpostaUscitaArrow!!.animate().rotationBy(180F).setDuration(200)

                mSpostaUscitaAccordion!!.collapse()
            }else{

                mBtnSpostaUscitaArrow!!.animate().rotationBy(180F).setDuration(200)

                mSpostaUscitaAccordion!!.expand()
            }


        }
    }

    /**
     * Shows the floating button again and hides the panel through AnimationUtil.
     */
    fun hideBottomPanel(){
        showFloatingButton()
        AnimationUtil.hideBottomPanel(mBottomPanel!!)
    }

    /**
     * For logins starting with "KDS_", hides each waiter control and zeroes the heights of the
     * delivery, customer-search and cover frames; the click listeners below are installed for all
     * logins.
     */
    private fun setHeaderButtons() {

        // hides buttons that are not needed by KDS
        val login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        if(login != null && login.startsWith("KDS_")) {
            hideFloatingButton()
            mTextRichiestaUscita!!.setText(R.string.btnUscitaPronta)
            mInviaNoStampa!!.visibility = View.GONE
            mDuplicaBtn!!.visibility = View.GONE
            mBtnAzzeraComanda!!.visibility = View.GONE
            mBottomPanel!!.visibility = View.GONE
            mBtnSpostaUscita!!.visibility = View.GONE
            mBtnSpostaUscitaArrow!!.visibility = View.GONE
            mExtraMenuBtn!!.visibility = View.GONE
            mExtraMenuBtnPanel!!.visibility = View.GONE
            mChiudeTavolo!!.visibility = View.GONE
            mStampaPreconto!!.visibility = View.GONE
            mInviaComanda!!.visibility = View.GONE
            mInviaNoStampa!!.visibility = View.GONE
            mRicercaClientiBtn!!.visibility = View.GONE;
            mDataCliente!!.visibility = View.GONE;
            mFrameRicercaFiltroCliente!!.visibility = View.GONE;
            mTotale!!.visibility = View.GONE;
            mFrameCoperti!!.visibility = View.GONE;
            mFrameTotale!!.visibility = View.GONE;
            mPanelDelivery!!.visibility = View.GONE;
            // Zero heights on the existing layout params free the space these frames held.
            mPanelDelivery!!.layoutParams.height = 0;
            mFrameRicercaFiltroCliente!!.layoutParams.height = 0;
            mFrameCoperti!!.layoutParams.height = 0;
        }
        mBackArrow!!.setOnClickListener {
                    // checkIfComandaToSend is true while any article row is unsent. With such rows
                    // and a ComandaActivity_KDS host, goBack is called; otherwise the activity
                    // releases the table through disimpegnaTavoloFromNetwork and is finished.
                    var canGoBack = checkIfComandaToSend()

                    if (activity is ComandaActivity_KDS && canGoBack) {
                        (activity as ComandaActivity_KDS).goBack()
                    } else {
                        (activity as ComandaActivity_KDS).disimpegnaTavoloFromNetwork(mTavolo)
                        requireActivity().finish()
                    }
        }

        // Copies the delivery time onto the table, then sends the order with the no-print command.
        mInviaNoStampa!!.setOnClickListener {
            try {
                mTavolo!!.setTimeDelivery(mDeliveryTime!!.text.toString())
                sendReceiveComanda("NO")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // Pre-bill flow; exceptions are only printed.
        mStampaPreconto!!.setOnClickListener {
            try {
                sendStampaPreconto()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        // Confirmation before closing the table: a confirmed close empties lastItemsAdded and
        // calls sendChiudeTavolo. The buttons are styled after build and before show, with the
        // cancel button 120 dp wide.
        mChiudeTavolo!!.setOnClickListener {
            val title = getString(R.string.title_chiudetavolo)
            val msg = getString(R.string.msg_chiudetavolo)
            val dialog = MaterialDialog.Builder(requireActivity())
                    .title(title)
                    .content(msg)
                    .positiveText(R.string.btn_ok)
                    .negativeText(R.string.btn_cancel)
                    .onPositive { _, _ ->
                        // reset the last added items list
                        lastItemsAdded.clear()
                        sendChiudeTavolo()
                    }
                    .onNegative { _, _ ->
                        // Do nothing
                    }
                    .build()
            dialog.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
            dialog.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)

            val btnDialog = dialog.getActionButton(DialogAction.NEGATIVE)
            val btnLayoutParams = btnDialog.getLayoutParams()
            btnLayoutParams.width = DeviceInfo.dpiToPx(120)
            dialog.getActionButton(DialogAction.NEGATIVE).setLayoutParams(btnLayoutParams)

            dialog.show()

        }

        // Copies the delivery time to the table, then calls sendReceiveComanda with "SI", which
        // selects CMD_RECEIVE_COMANDA.
        mInviaComanda!!.setOnClickListener {
            try {
                mTavolo!!.setTimeDelivery(mDeliveryTime!!.text.toString())
                sendReceiveComanda("SI")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // Shared by the menu icon and its panel. The order accordion is collapsed first, then the
        // menu toggles while the icon turns 180 degrees.
        val menuOnClickListener = View.OnClickListener {
            mOrdAccordion!!.collapse()
            if (mMenuAccordion!!.isExpanded) {
                Log.v(TAG, "-- mMenuAccordion expanded");
                mMenuAccordion!!.collapse();
                mExtraMenuBtn!!.animate().rotationBy(180f).setDuration(200)
            } else {
                Log.v(TAG, "-- mMenuAccordion collapsed");
                mExtraMenuBtn!!.animate().rotationBy(180f).setDuration(200)
                mMenuAccordion!!.expand();
            }
        }

        mExtraMenuBtn!!.setOnClickListener(menuOnClickListener)
        mExtraMenuBtnPanel!!.setOnClickListener(menuOnClickListener)

        // Confirmation to clear the order: lastItemsAdded is emptied and setListaComande rebuilds
        // the rows from mListComande, so rows present only in the adapter list are dropped.
        mBtnAzzeraComanda!!.setOnClickListener {
            val title = getString(R.string.title_azzera_comanda)
            val msg = getString(R.string.msg_azzera_comanda)
            val dialog = MaterialDialog.Builder(requireActivity())
                    .title(title)
                    .content(msg)
                    .positiveText(R.string.btn_ok)
                    .negativeText(R.string.btn_cancel)
                    .onPositive { _, _ ->
                        // reset the last added items list
                        lastItemsAdded.clear()
                        setListaComande()
                    }
                    .onNegative { _, _ ->
                        // Do nothing
                    }
                    .build()
            dialog.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
            dialog.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)

            val btnDialog = dialog.getActionButton(DialogAction.NEGATIVE)
            val btnLayoutParams = btnDialog.getLayoutParams()
            btnLayoutParams.width = DeviceInfo.dpiToPx(120)
            dialog.getActionButton(DialogAction.NEGATIVE).setLayoutParams(btnLayoutParams)

            dialog.show()
        }
        // Toggles the course-ready panel; enableUscite refreshes the buttons each time the panel
        // opens.
        mBtnUscitaPronta!!.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View) {
                // Like the waiter's course request: opens the course buttons, each marking its
                // course ready.
                if (mRichiediAccordion!!.isExpanded) mRichiediAccordion!!.collapse() else { enableUscite(); mRichiediAccordion!!.expand() }
            }
            // Greys out and detaches all nine course buttons, then enables one button per mUscite
            // entry. Other logins use the course number, while KDS logins use the 1-based
            // position: mUscite [2, 5] enables buttons 2 and 5 for other logins but buttons 1 and
            // 2 for a KDS login. Numbers outside 1 to 9 enable nothing.
            private fun enableUscite() {
                var userKDS = false
                val login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
                if(login != null && login.startsWith("KDS_")) {
                    userKDS = true
                    mTextRichiestaUscita!!.setText(R.string.btnUscitaPronta)
                }
                mRichiediUscita1!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita1!!.setOnClickListener(null)
                mRichiediUscita2!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita2!!.setOnClickListener(null)
                mRichiediUscita3!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita3!!.setOnClickListener(null)
                mRichiediUscita4!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita4!!.setOnClickListener(null)
                mRichiediUscita5!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita5!!.setOnClickListener(null)
                mRichiediUscita6!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita6!!.setOnClickListener(null)
                mRichiediUscita7!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita7!!.setOnClickListener(null)
                mRichiediUscita8!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita8!!.setOnClickListener(null)
                mRichiediUscita9!!.setBackgroundColor(Color.DKGRAY)
                mRichiediUscita9!!.setOnClickListener(null)


                for (item in 0 until mUscite!!.size) {
                    var uscita = mUscite!![item].toInt();
                    // KDS users get the exits numbered by position
                    if(userKDS) {
                        uscita = item + 1
                    }
                    when (uscita) {
                        1 -> {
                            mRichiediUscita1!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita1!!.setOnClickListener { requestUscitaPronta(1) }
                        }
                        2 -> {
                            mRichiediUscita2!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita2!!.setOnClickListener { requestUscitaPronta(2) }
                        }
                        3 -> {
                            mRichiediUscita3!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita3!!.setOnClickListener { requestUscitaPronta(3) }
                        }
                        4 -> {
                            mRichiediUscita4!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita4!!.setOnClickListener { requestUscitaPronta(4) }
                        }
                        5 -> {
                            mRichiediUscita5!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita5!!.setOnClickListener { requestUscitaPronta(5) }
                        }
                        6 -> {
                            mRichiediUscita6!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita6!!.setOnClickListener { requestUscitaPronta(6) }
                        }
                        7 -> {
                            mRichiediUscita7!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita7!!.setOnClickListener { requestUscitaPronta(7) }
                        }
                        8 -> {
                            mRichiediUscita8!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita8!!.setOnClickListener { requestUscitaPronta(8) }
                        }
                        9 -> {
                            mRichiediUscita9!!.setBackgroundResource(R.drawable.bg_button_light)
                            mRichiediUscita9!!.setOnClickListener { requestUscitaPronta(9) }
                        }
                    }

                }
            }
        })

        // Toggles the chat panel; enablePrinters sets the message shortcuts and printer buttons
        // each time the panel opens.
        mBtnChat!!.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View) {
                if (mChatAccordion!!.isExpanded) {
                    mChatAccordion!!.collapse();
                } else {
                    enablePrinters()
                    mChatAccordion!!.expand();
                }
            }
            private fun enablePrinters() {
                // Std messages
                mTextStdChat1!!.setText(R.string.text_pred_chat1);
                // Each shortcut appends its text and a space to the message field, so shortcuts
                // can be chained.
                mChatStdMessage1!!.setOnClickListener {
                    mMessaggio!!.setText(mMessaggio!!.text.toString() + getString(R.string.text_pred_chat1) + " ");
                }
                mTextStdChat2!!.setText(R.string.text_pred_chat2);
                mChatStdMessage2!!.setOnClickListener {
                    mMessaggio!!.setText(mMessaggio!!.text.toString() + getString(R.string.text_pred_chat2) + " ");
                }
                mTextStdChat3!!.setText(R.string.text_pred_chat3);
                mChatStdMessage3!!.setOnClickListener {
                    mMessaggio!!.setText(mMessaggio!!.text.toString() + getString(R.string.text_pred_chat3) + " ");
                }
                // Printers

                val login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
                // A KDS login gets a single send button, which finishes the activity right after
                // starting the request without waiting for the reply; the other printer buttons
                // are hidden.
                if(login != null && login.startsWith("KDS_")) {
                    mTextPrinter1!!.setText(R.string.btnSendMessaggio)
                    mChatPrinter1!!.setOnClickListener {
                        sendMessaggio("KDS", "*KDS_", mMessaggio!!.text.toString())
                        requireActivity().finish()
                    }
                    mChatPrinter2!!.visibility = View.GONE
                    mChatPrinter3!!.visibility = View.GONE
                    mChatPrinter4!!.visibility = View.GONE
                    mChatPrinter5!!.visibility = View.GONE
                    mChatPrinter6!!.visibility = View.GONE
                    mChatPrinter7!!.visibility = View.GONE
                    mChatPrinter8!!.visibility = View.GONE
                    mChatPrinter9!!.visibility = View.GONE
                } else {
                    // For other logins, each printer button is greyed and detached first. Names
                    // are then read by index 0 to 8, so the session list needs at least nine
                    // entries, and a button is enabled for each index below the list size.
                    mChatPrinter1!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter1!!.setOnClickListener(null)
                    mChatPrinter2!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter2!!.setOnClickListener(null)
                    mChatPrinter3!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter3!!.setOnClickListener(null)
                    mChatPrinter4!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter4!!.setOnClickListener(null)
                    mChatPrinter5!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter5!!.setOnClickListener(null)
                    mChatPrinter6!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter6!!.setOnClickListener(null)
                    mChatPrinter7!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter7!!.setOnClickListener(null)
                    mChatPrinter8!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter8!!.setOnClickListener(null)
                    mChatPrinter9!!.setBackgroundColor(Color.DKGRAY)
                    mChatPrinter9!!.setOnClickListener(null)
                    mStampanti = SessionManager.instance(activity)!!.listStampanti
                    mStampantiPreconto = SessionManager.instance(activity)!!.listStampantiPreconto
                    mTextPrinter1!!.text = mStampanti!![0] as CharSequence?;
                    mTextPrinter2!!.text = mStampanti!![1] as CharSequence?;
                    mTextPrinter3!!.text = mStampanti!![2] as CharSequence?;
                    mTextPrinter4!!.text = mStampanti!![3] as CharSequence?;
                    mTextPrinter5!!.text = mStampanti!![4] as CharSequence?;
                    mTextPrinter6!!.text = mStampanti!![5] as CharSequence?;
                    mTextPrinter7!!.text = mStampanti!![6] as CharSequence?;
                    mTextPrinter8!!.text = mStampanti!![7] as CharSequence?;
                    mTextPrinter9!!.text = mStampanti!![8] as CharSequence?;
                    for (i in 0 until mStampanti!!.size) {
                        when (i) {
                            0 -> {
                                mChatPrinter1!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter1!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter1!!.setOnClickListener {
                                    val idStampante = mStampanti!![0] as String;
                                    // Each button sends its printer name and its 1-based slot as
                                    // text; the third button sends "3".
                                    sendMessaggio(idStampante, "1", mMessaggio!!.text.toString())
                                }
                            }
                            1 -> {
                                mChatPrinter2!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter2!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter2!!.setOnClickListener {
                                    val idStampante = mStampanti!![1] as String;
                                    sendMessaggio(idStampante, "2", mMessaggio!!.text.toString())
                                }
                            }
                            2 -> {
                                mChatPrinter3!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter3!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter3!!.setOnClickListener {
                                    val idStampante = mStampanti!![2] as String;
                                    sendMessaggio(idStampante, "3", mMessaggio!!.text.toString())
                                }
                            }
                            3 -> {
                                mChatPrinter4!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter4!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter4!!.setOnClickListener {
                                    val idStampante = mStampanti!![3] as String;
                                    sendMessaggio(idStampante, "4", mMessaggio!!.text.toString())
                                }
                            }
                            4 -> {
                                mChatPrinter5!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter5!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter5!!.setOnClickListener {
                                    val idStampante = mStampanti!![4] as String;
                                    sendMessaggio(idStampante, "5", mMessaggio!!.text.toString())
                                }
                            }
                            5 -> {
                                mChatPrinter6!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter6!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter6!!.setOnClickListener {
                                    val idStampante = mStampanti!![5] as String;
                                    sendMessaggio(idStampante, "6", mMessaggio!!.text.toString())
                                }
                            }
                            6 -> {
                                mChatPrinter7!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter7!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter7!!.setOnClickListener {
                                    val idStampante = mStampanti!![6] as String;
                                    sendMessaggio(idStampante, "7", mMessaggio!!.text.toString())
                                }
                            }
                            7 -> {
                                mChatPrinter8!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter8!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter8!!.setOnClickListener {
                                    val idStampante = mStampanti!![7] as String;
                                    sendMessaggio(idStampante, "8", mMessaggio!!.text.toString())
                                }
                            }
                            8 -> {
                                mChatPrinter9!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter9!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter9!!.setOnClickListener {
                                    val idStampante = mStampanti!![8] as String;
                                    sendMessaggio(idStampante, "9", mMessaggio!!.text.toString())
                                }
                            }
                        }
                    }
                }
            }
        })

        // Confirmation before requestReset.
        mBtnReset!!.setOnClickListener {
            val dialog = MaterialDialog.Builder(requireActivity())
                    .title(R.string.title_reset_comanda)
                    .content(R.string.msg_reset_comanda)
                    .positiveText(R.string.btn_ok)
                    .negativeText(R.string.btn_cancel)
                    .onPositive { _, _ ->
                        requestReset()
                    }
                    .build()
            dialog.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
            dialog.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)

            val btnDialog = dialog.getActionButton(DialogAction.NEGATIVE)
            val btnLayoutParams = btnDialog.getLayoutParams()
            btnLayoutParams.width = DeviceInfo.dpiToPx(120)
            dialog.getActionButton(DialogAction.NEGATIVE).setLayoutParams(btnLayoutParams)

            dialog.show()
        }
    }

    /**
     * Checks the text field itself, trimmed, rather than the sMessaggio argument; an empty field
     * shows a toast and sends nothing. The field is cleared right after the request starts, before
     * any reply.
     */
    fun sendMessaggio(sNomePrinter: String, sPrinter: String, sMessaggio: String) {
        val s = mMessaggio!!.text.toString().trim { it <= ' ' }
        if (s.length == 0) {
            Util.catchedToastMessage(activity, getString(R.string.label_digit_mex), Toast.LENGTH_SHORT)
            return
        }

        val sessionManager = SessionManager.instance(activity)
        if (!sessionManager!!.isTest) {
            chatFromNetwork(sNomePrinter, sPrinter, sMessaggio)
        } else {
            chatFromAssets(sNomePrinter, sPrinter, sMessaggio)
        }
        mMessaggio!!.setText("")
    }

    /**
     * Test sessions get a toast instead of a server call.
     */
    fun requestUscitaPronta(uscita: Int) {

        val sessionManager = SessionManager.instance(activity)
        if (!sessionManager!!.isTest) {
            requestUscitaProntaFromNetwork(uscita)
        } else {
            requestUscitaProntaFromAssets(uscita)
        }
    }

    /**
     * Test-mode chat: shows "slot - message" and closes the chat panel.
     */
    fun chatFromAssets(sNomePrinter: String?, sPrinter: String, sMessaggio: String) {
        val s = sPrinter + " - " + sMessaggio
        Util.catchedToastMessage(activity, s, Toast.LENGTH_SHORT)
        mChatAccordion!!.collapse()
    }

    /**
     * Sends a chat message through the requestUscita endpoint. language is first set to the
     * current language and then to the stored login, so the request carries the login in that
     * field. uscita is "KDS" when sPrinter starts with "KDS" or sNomePrinter with "*KDS", and
     * empty otherwise; extra1 holds the slot, extra2 the printer name and note the text.
     */
    fun chatFromNetwork(sNomePrinter: String, sPrinter: String, sMessaggio: String?) {

        checkIfComandaToSend()

        // messages addressed to a KDS printer are flagged through the exit field
        var isKdsPrinter = false
        if (sPrinter.startsWith("KDS") || sNomePrinter.startsWith("*KDS")) {
            isKdsPrinter = true

        }


        showOverlay()
        val sLogin = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        val sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val sessionManager = SessionManager.instance(activity)
        val lang = sessionManager!!.getCurLang()


        val rec_receiveCall = Rec_ReceiveComandaRequest()
        rec_receiveCall.comando = Constants.CMD_SEND_CHAT
        rec_receiveCall.login = "NOLOGIN"
        rec_receiveCall.password = sPwd
        rec_receiveCall.language = lang

        val cSala = sessionManager.currentSala
        // Room id comes from the session's current room, which must be set.
        rec_receiveCall.sala = cSala!!.idSala!!.toString() + ""
        rec_receiveCall.idTable = mTavolo!!.idTable
        rec_receiveCall.tavolo = mTavolo!!.numTable
        rec_receiveCall.coperti = mNumCoperti!!.text.toString()
        rec_receiveCall.language = sLogin
        rec_receiveCall.uscita = ""

        if (isKdsPrinter) {
            rec_receiveCall.uscita = "KDS"

        }

        rec_receiveCall.extra1 = sPrinter
        rec_receiveCall.extra2 = sNomePrinter
        rec_receiveCall.note = sMessaggio
        rec_receiveCall.totale = ""
        val curSegmenti = sessionManager.currentSegmenti.toString()
        val serverApi = ServerApi.Factory.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }
        val recResponseCall = serverApi!!.requestUscita(rec_receiveCall)
        recResponseCall?.enqueue(object : Callback<Rec_Response> {
            // A reply with no body gives a null risposta, and Util.checkResponseIfErrMsg decides
            // whether that counts as success; on success the chat panel closes.
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {

                try {
                    hideOverlay()

                    val rec_response = response?.body()
                    val risposta = rec_response?.risposta
                    Log.v(TAG, "-- requestUscita: $rec_response")
                    val errMessage = Util.checkResponseIfErrMsg(risposta)
                    Log.v(TAG, "-- errMessage: >$errMessage<")
                    if (errMessage == null) {

                        Util.catchedToastMessage(activity, getString(R.string.btn_done), Toast.LENGTH_SHORT)
                        mChatAccordion!!.collapse()
                    } else {
                        val msg = getString(R.string.err_generic_error) + ": " + errMessage
                        AnimationUtil.showErrorSnackBar(mRootView, msg)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }



            // On a network failure the overlay is removed and a generic error shown; exceptions
            // thrown once the fragment is detached, such as from getString, are only printed.
            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    hideOverlay()
                    val msg = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, msg)
                } catch (th: Throwable) {
                    th.printStackTrace()
                }
            }
        })
    }

    //---- REQUEST ----------------------------------------------------------------------------------------

    fun requestUscitaProntaFromAssets(uscita: Int) {
        // Test-mode course request: a toast naming the course, then the panel closes.
        val s = getString(R.string.msg_richiesta_uscita) + " " + uscita
        Util.catchedToastMessage(activity, s, Toast.LENGTH_SHORT)
        mRichiediAccordion!!.collapse()
    }

    /**
     * Tells the server a course is ready and, on success, releases the table and finishes the
     * activity. The course is sent zero-based, so button 1 sends "0". The session's current room
     * is switched to the table's room before the request, and the whole row list goes in dataCmd,
     * so ticks made on the rows are sent too.
     */
    fun requestUscitaProntaFromNetwork(uscita: Int) {



        val sLogin = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        var suscita =""+(uscita-1)






        showOverlay()
        val sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val sessionManager = SessionManager.instance(activity)
        val lang = sessionManager!!.getCurLang()

        //---- building Request -------------------------------------------------------------------------------
        val rec_receiveCall = Rec_ReceiveComandaRequest()
        rec_receiveCall.comando = Constants.CMD_REQUEST_USCITA
        rec_receiveCall.login = "NOLOGIN"
        rec_receiveCall.password = sPwd
        rec_receiveCall.language = lang




        // telefono carries "KDS" on this request.
        rec_receiveCall.telefono = "KDS"

        val cSala = sessionManager.currentSala
        // Integer.parseInt throws when the table's idSala is not numeric; the session's room
        // object is changed in place.
        cSala!!.idSala = Integer.parseInt(mTavolo!!.idSala!!)

        val dataComanda = buildDataComanda()
        Log.v(TAG, "-- <ComandaFragment_KDS> dataComanda: $dataComanda")
        rec_receiveCall.dataCmd = dataComanda


        //---- extras -----------------------------------------------------------------------------------
        rec_receiveCall.sala = cSala.idSala!!.toString() + ""
        rec_receiveCall.idTable = mTavolo!!.idTable
        rec_receiveCall.tavolo = mTavolo!!.numTable
        rec_receiveCall.coperti = mNumCoperti!!.text.toString()
        rec_receiveCall.uscita = suscita
        rec_receiveCall.totale = ""
        val curSegmenti = sessionManager.currentSegmenti.toString()
        rec_receiveCall.baby = curSegmenti



        //---- requesting -------------------------------------------------------------------------------
        val serverApi = ServerApi.Factory.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }
        val recResponseCall = serverApi!!.requestUscita(rec_receiveCall)
        recResponseCall?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    hideOverlay()
                    val rec_response = response?.body()
                    val risposta = rec_response?.risposta
                    Log.v(TAG, "-- requestUscita: $rec_response")
                    val errMessage = Util.checkResponseIfErrMsg(risposta)
                    Log.v(TAG, "-- errMessage: >$errMessage<")
                    if (errMessage == null) {


                        // KDS logins get the course-ready wording, other logins the course-request
                        // wording.
                        var msg = getString(R.string.msg_richiesta_uscita) + " " + uscita
                        val login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
                        if (login != null && login!!.startsWith("KDS_")) {
                            msg = getString(R.string.btnUscitaPronta) + " " + uscita
                        }
                        Util.catchedToastMessage(activity, msg, Toast.LENGTH_SHORT)
                        mRichiediAccordion!!.collapse()

                        if (activity is ComandaActivity_KDS) {
                            val cActivity = activity as ComandaActivity_KDS
                            cActivity.disimpegnaTavolo(mTavolo)
                            requireActivity().finish()
                        }

                    } else {
                        val msg = getString(R.string.err_generic_error) + ": " + errMessage
                        AnimationUtil.showErrorSnackBar(mRootView, msg)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t?.printStackTrace()
                    hideOverlay()
                    val msg = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, msg)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

        })

    }

    fun requestReset() {

        val sessionManager = SessionManager.instance(activity)
        if (!sessionManager!!.isTest) {
            requestResetFromNetwork()
        } else {
            requestResetFromAssets()
        }
    }

    /**
     * Test mode: a toast and finish, with no server call.
     */
    fun requestResetFromAssets( ) {

        Util.catchedToastMessage(activity, getString(R.string.msg_send_comanda_ok), Toast.LENGTH_SHORT)
        requireActivity().finish()
    }

    /**
     * Same request as requestUscitaProntaFromNetwork, but with uscita "RESET" in place of a course
     * number and no telefono; on success it shows "RESET", releases the table and finishes.
     */
    fun requestResetFromNetwork() {

        showOverlay()
        val sLogin = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        val sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val sessionManager = SessionManager.instance(activity)
        val lang = sessionManager!!.getCurLang()

        //---- building Request -------------------------------------------------------------------------------
        val rec_receiveCall = Rec_ReceiveComandaRequest()

        rec_receiveCall.comando = Constants.CMD_REQUEST_USCITA
        rec_receiveCall.login = "NOLOGIN"
        rec_receiveCall.password = sPwd
        rec_receiveCall.language = lang


        val cSala = sessionManager.currentSala
        cSala!!.idSala = Integer.parseInt(mTavolo!!.idSala!!)

        val dataComanda = buildDataComanda()
        Log.v(TAG, "-- <ComandaFragment_KDS> dataComanda: $dataComanda")
        rec_receiveCall.dataCmd = dataComanda


        //---- extras -----------------------------------------------------------------------------------
        rec_receiveCall.sala = cSala.idSala!!.toString() + ""
        rec_receiveCall.idTable = mTavolo!!.idTable
        rec_receiveCall.tavolo = mTavolo!!.numTable
        rec_receiveCall.coperti = mNumCoperti!!.text.toString()

        rec_receiveCall.uscita = "RESET"

        rec_receiveCall.totale = ""
        val curSegmenti = sessionManager.currentSegmenti.toString()
        rec_receiveCall.baby = curSegmenti



        //---- requesting -------------------------------------------------------------------------------
        val serverApi = ServerApi.Factory.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }
        val recResponseCall = serverApi!!.requestUscita(rec_receiveCall)
        recResponseCall?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    hideOverlay()
                    val rec_response = response?.body()
                    val risposta = rec_response?.risposta
                    Log.v(TAG, "-- requestUscita: $rec_response")
                    val errMessage = Util.checkResponseIfErrMsg(risposta)
                    Log.v(TAG, "-- errMessage: >$errMessage<")
                    if (errMessage == null) {


                        val msg = "RESET"
                        Util.catchedToastMessage(activity, msg, Toast.LENGTH_SHORT)
                        mRichiediAccordion!!.collapse()

                        if (activity is ComandaActivity_KDS) {
                            val cActivity = activity as ComandaActivity_KDS
                            cActivity.disimpegnaTavolo(mTavolo)
                            requireActivity().finish()
                        }

                    } else {
                        val msg = getString(R.string.err_generic_error) + ": " + errMessage
                        AnimationUtil.showErrorSnackBar(mRootView, msg)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t?.printStackTrace()
                    hideOverlay()
                    val msg = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, msg)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

        })

    }

    /**
     * imposta l'header della comanda
     */
    private fun setHeaderInfo() {
      // Everything here sits in one try: an exception at any step, such as a null customer code,
      // stops the rest, including the listeners set further down, and is only printed.
      try {

        // inserisce i valori di defualt nell'header
        mRicercaFiltroClienteBtn!!.text = ""
        mDataCliente!!.text = ""
        mNoteComanda!!.text = mMsgBase!!.note

        // recupero codcliente corrente se c'è
        var strCodCliente = mMsgBase!!.codCliente

        // Customer data is shown only when the lock response has a non-blank code, and a non-blank
        // phone is appended after " ✆ ".
        if (strCodCliente!!.trim { it <= ' ' } != "") {
          // compila l'oggetto cliente
          mCurrentCliente!!.setcodCliente(mMsgBase!!.codCliente)
          mCurrentCliente!!.setdescrizione(mMsgBase!!.deskCliente)
          mCurrentCliente!!.settelefono(mMsgBase!!.telefono)

          // mostro textview selected per l'informazione cliente
          mDataCliente!!.text = mCurrentCliente!!.getdescrizione()
          if (mCurrentCliente!!.gettelefono()!!.trim { it <= ' ' } != "")
            mDataCliente!!.text = mCurrentCliente!!.getdescrizione() + " ✆ " + mCurrentCliente!!.gettelefono()

        }

        // se è impostato in opzione dalla sala selezionata crea il pannello delivery

        val sessionManager = SessionManager.instance(activity)!!
        val sala = sessionManager.currentSala

        val numTavoloSala = VelnoZaUtil.getNumTable(sala, mTavolo!!)
        val nomeSala = sala!!.nomeSala!!
        // Room name cut to 20 characters, so a 25-character name shows its first 20.
        val strSala = nomeSala.substring(0, min(nomeSala.length, 20))

        var strArray = getString(R.string.label_sala).uppercase(Locale.getDefault()) + ": " + strSala + "  " +
                getString(R.string.label_tavolo).uppercase(Locale.getDefault()) + ": " + numTavoloSala

        // Takeaway rooms show "#number#" plus the order id unless it contains "-1", and show the
        // delivery-time panel; other rooms hide that panel.
        if (sala.salaIsAsporto) {
          var displayNameTavolo = "#$numTavoloSala#  "

          // per la sala asporto aggiunge l'id comanda se presente e valido
          if (mTavolo!!.sIdComanda != null &&
            mTavolo!!.sIdComanda!!.contains("-1") == false
          ) {
            displayNameTavolo += " " + mTavolo!!.sIdComanda
          }
          val nomeSalaAsporto = sala.nomeSala!!
          val strSala = nomeSalaAsporto.substring(0, min(nomeSalaAsporto.length, 20))
          strArray = strSala + " -  " + displayNameTavolo
          mPanelDelivery!!.visibility = View.VISIBLE
        } else
          mPanelDelivery!!.visibility = View.GONE

        mDeliveryTime!!.text = mTavolo!!.getTimeDelivery()


        // popola il tavolo con disk/nome_sala e il numero o il nome del tavolo

        mTavoloSala!!.text = strArray

        // clicl click per assegnare il cliente

        // pulisce l'elenco dal filtro base
        // costruisce click da applicare al pulsante di ricerca elenco clienti

        mRicercaClientiBtn!!.setOnClickListener { view ->

          // nasconde il pulsantino per cercare gli elenchi
          mRicercaClientiBtn!!.visibility = View.GONE
          var sCliente = ""
          var sTelefono = ""

          // recupera il cliente o altro da cercare facendo attenzione che l'utente a ricercato
          // solo numeri il mCliente . text conterrà il numero di telefono altrimenti il nome del
          // c'ente
          sCliente = mRicercaFiltroClienteBtn!!.text.toString().trim { it <= ' ' }
          // Digits only means a phone search: "3331234" goes as telefono with an empty name, while
          // "abc" goes as the name. TextUtils.isDigitsOnly returns true for an empty string, so an
          // empty field searches with an empty phone.
          if (TextUtils.isDigitsOnly(sCliente)) {
            sTelefono = sCliente
            sCliente = ""
          }
          mRicercaFiltroClienteBtn!!.text = ""
          sendRicercaElencoClientiFromNetwork(sCliente, sTelefono)

        }
        mDeliveryTime!!.setOnClickListener {

          // The time field forwards taps to the panel, so both open the time picker.
          mPanelDelivery!!.performClick()


        }

        // Reads "HH:MM" from the field: characters 0 and 1 are the hour and the text from index 3
        // on the minutes. Text in another shape throws, the error is printed and no picker opens.
        // The chosen time is written back zero-padded: 9:05 becomes "09:05" and 14:5 becomes
        // "14:05".
        mPanelDelivery!!.setOnClickListener { view ->
          try {
            // context, theme:Int, listener, hour:Int, minute:Int, is24HourView:Boolean
            // recupero l'ultima ora dal campo
            val ora = mDeliveryTime!!.text.toString().substring(0, 2).toInt()
            val min = mDeliveryTime!!.text.toString().substring(3).toInt()
            val mTimePicker = RangeTimePickerDialog(
              requireActivity(),
              AlertDialog.THEME_HOLO_DARK,
              { _, hourOfDay, minute ->
                  if (hourOfDay < 10 && minute < 10)
                    // The four branches pad hour and minute to two digits each.
                    mDeliveryTime!!.text = "0$hourOfDay:0$minute"
                  else if (hourOfDay < 10 && minute > 9)
                    mDeliveryTime!!.text = "0$hourOfDay:$minute"
                  else if (minute < 10 && hourOfDay > 9)
                    mDeliveryTime!!.text = "$hourOfDay:0$minute"
                  else
                    mDeliveryTime!!.text = "$hourOfDay:$minute"
              }, ora, min, true
            )
            mTimePicker.setTitle("Select Time")
            mTimePicker.show()
          } catch (t: Throwable) {
            t.printStackTrace()
          }
        }

        mNumCoperti!!.setText(mTavolo!!.coperti)

        // The cover count is parsed from the field and lowered by one. It is not clamped, so 0
        // becomes -1; text that is not a number leaves the field as is.
        mLessBtn!!.setOnClickListener { v ->
          try {
            var numCoperti = Integer.parseInt(mNumCoperti!!.text.toString())
            numCoperti--
            mNumCoperti!!.setText(numCoperti.toString())
          } catch (t: Throwable) {
            t.printStackTrace()
          }
        }

        // Raises the cover count by one, with the same parsing as the minus button.
        mMoreBtn!!.setOnClickListener { v ->
          try {
            var numCoperti = Integer.parseInt(mNumCoperti!!.text.toString())
            numCoperti++
            mNumCoperti!!.setText(numCoperti.toString())
          } catch (t: Throwable) {
            t.printStackTrace()
          }
        }
        // controllo mTavoli.getTotale non è null
        var fTotale = "0.0"
        // Shows the table's stored total; initFragment calls setListaComande right after, and
        // updatePrice there replaces this text with the sum of the rows.
        if (mTavolo!!.getTotale() != null)
          fTotale = mTavolo!!.getTotale().toString()
        mTotale!!.text = fTotale

      } catch (t: Throwable) {
        t.printStackTrace()
      }
    }

    /**
     * Test sessions toast success and finish instead of sending.
     */
    fun sendReceiveComanda(strStampare: String) {
      if (SessionManager.instance(activity)!!.isTest == false) {
        sendReceiveComandaFromNetwork(strStampare)
      } else {
        sendReceiveComandaFromAssets()
      }
    }

    /**
     * Acts only outside test mode. Unsent rows block the pre-bill with an error; otherwise the
     * printer accordion toggles, and the printers are set up each time it opens.
     */
    fun sendStampaPreconto() {
      if (SessionManager.instance(activity)!!.isTest == false) {
        // se ci sono prodotti ancora da inviare mostra un errore
        if (checkIfComandaToSend()) {
          AnimationUtil.showErrorSnackBar(
            mRootView,
            getString(R.string.err_comanda_product_da_inviare)
          )
          return
        }

        // controlla se il listview è già aperto , se aperto lo chiude altrimenti
        // visualizza
        // la stampante di default e lo apre
        if (mOrdAccordion!!.isExpanded) {
          mOrdAccordion!!.collapse()
        } else {
          enableOrdiniPrinters()

          mOrdAccordion!!.expand()

        }
      }
    }

    /**
     * Enable Printer for pre-conto
     */
    private fun enableOrdiniPrinters() {
        Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        mOrdPrinter1!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter1!!.setOnClickListener(null)
        mOrdPrinter2!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter2!!.setOnClickListener(null)
        mOrdPrinter3!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter3!!.setOnClickListener(null)
        mOrdPrinter4!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter4!!.setOnClickListener(null)
        mOrdPrinter5!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter5!!.setOnClickListener(null)
        mOrdPrinter6!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter6!!.setOnClickListener(null)
        mOrdPrinter7!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter7!!.setOnClickListener(null)
        mOrdPrinter8!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter8!!.setOnClickListener(null)
        mOrdPrinter9!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter9!!.setOnClickListener(null)
        val gsm = SessionManager.instance(activity)!!
        mStampantiPreconto = gsm.listStampantiPreconto
        mOrdTextPrinter1!!.setText(mStampantiPreconto[0])
        mOrdTextPrinter2!!.setText(mStampantiPreconto[1])
        mOrdTextPrinter3!!.setText(mStampantiPreconto[2])
        mOrdTextPrinter4!!.setText(mStampantiPreconto[3])
        mOrdTextPrinter5!!.setText(mStampantiPreconto[4])
        mOrdTextPrinter6!!.setText(mStampantiPreconto[5])
        mOrdTextPrinter7!!.setText(mStampantiPreconto[6])
        mOrdTextPrinter8!!.setText(mStampantiPreconto[7])
        mOrdTextPrinter9!!.setText(mStampantiPreconto[8])

        if (mStampantiPreconto[0].isNotEmpty() && mStampantiPreconto[1].isEmpty()) {
            var sPrintNamePrinter = mStampantiPreconto[0]
            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
        }else {
            // Abilita il bottone di stampa per ogni posizione presente nella lista
            for (i in mStampantiPreconto.indices) {
                when(i) {
                    0 -> {
                        mOrdPrinter1!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter1!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter1!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[0]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    1 -> {
                        mOrdPrinter2!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter2!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter2!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[1]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    2 -> {
                        mOrdPrinter3!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter3!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter3!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[2]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    3 -> {
                        mOrdPrinter4!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter4!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter4!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[3]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    4 -> {
                        mOrdPrinter5!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter5!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter5!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[4]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    5 -> {
                        mOrdPrinter6!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter6!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter6!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[5]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    6 -> {
                        mOrdPrinter7!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter7!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter7!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[6]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    7 -> {
                        mOrdPrinter8!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter8!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter8!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[7]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    8 -> {
                        mOrdPrinter9!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter9!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter9!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[8]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                }
            }
        }

    }

    /**
     * Closes the table only outside test mode; in test mode nothing happens.
     */
    fun sendChiudeTavolo() {
        val gsm = SessionManager.instance(activity)!!
        if (!gsm.isTest) {
            sendChiudiTavoloFromNetwork()
        }
    }

    /**
     * Test-mode send: a success toast, then the activity finishes.
     */
    fun sendReceiveComandaFromAssets() {
        val message = getString(R.string.msg_send_comanda_ok)
        Util.catchedToastMessage(activity, message, Toast.LENGTH_SHORT)
        requireActivity().finish()
    }

    /**
     * Closes the table on the server through the receiveComanda endpoint, sending the close
     * command with the full row list in dataCmd. The close button stays disabled until a reply or
     * failure. On success mTavolo and mMsgBase are cleared before the activity releases the table,
     * so later calls that read mTavolo with !! throw.
     */
    fun sendChiudiTavoloFromNetwork() {
        // disable button
        mChiudeTavolo!!.isEnabled = false

        showOverlay()
        var login = "NOLOGIN"
        var password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val locale = SessionManager.instance(activity)!!.getCurLang()

        var request = Rec_ReceiveComandaRequest()
        request.comando = Constants.CMD_SEND_CHIUDITAVOLO
        request.login = login
        request.password = password
        request.language = locale

        request.sala = "${SessionManager.instance(activity)!!.currentSala!!.idSala}"
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        request.totale = ""
        request.baby = SessionManager.instance(activity)!!.currentSegmenti.toString()
        // compila dataComanda strutturata
        request.dataCmd = buildDataComanda()

        // call service
        val api = ServerApi.Factory.create(activity)
        if (api == null) {
            hideOverlay()
            return
        }
        // Close-table goes through receiveComanda, unlike the course, reset and chat requests,
        // which use requestUscita.
        val server = api.receiveComanda(request)
        server?.enqueue(object: Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    // enable button
                    mChiudeTavolo!!.isEnabled = true

                    hideOverlay()
                    val body = response?.body()
                    var strResp = body?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $body")
                    val strMsg = Util.checkResponseIfErrMsg(strResp)
                    Log.v(TAG, "-- errMessage: >$strMsg<")
                    // il tavolo viene liberato solo a seguito di una esecuzione con successo
                    if (strMsg == null) { // return success
                        var strMsg = getString(R.string.msg_send_command_ok)
                        Util.catchedToastMessage(activity, strMsg, Toast.LENGTH_SHORT)

                        if (activity is ComandaActivity_KDS) {
                            val tavolo = mTavolo
                            mTavolo = null
                            mMsgBase = null

                            (activity!! as ComandaActivity_KDS).disimpegnaTavoloFromNetwork(tavolo)
                        }
                    } else {
                        var errStr = getString(R.string.err_generic_error) + ": " + strMsg
                        AnimationUtil.showErrorSnackBar(mRootView, errStr)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    // enable button
                    mChiudeTavolo!!.isEnabled = true

                    hideOverlay()
                    var errStr = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, errStr)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Asks the server to print the pre-bill on the named printer, with the full row list in
     * dataCmd. language is set to the current language and then to the order note, so the note
     * travels in that field. The pre-bill button stays disabled until a reply, and on success the
     * table is released without finishing the activity.
     */
    fun sendStampaPrecontoFromNetwork(strNomeStampante: String?) {
        // disable button
        mStampaPreconto!!.isEnabled = false

        showOverlay()
        var login = "NOLOGIN"
        var password: String? = ""
        try {
            password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val locale = SessionManager.instance(activity)!!.getCurLang()

        var request = Rec_ReceiveComandaRequest()
        request.comando = Constants.CMD_SEND_STAMPAPRECONTO
        request.login = login
        request.password = password
        request.language = locale

        request.sala = "${SessionManager.instance(activity)!!.currentSala!!.idSala}"
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        request.extra1 = strNomeStampante
        request.totale = ""
        request.language = mNoteComanda!!.text.toString()
        request.baby = SessionManager.instance(activity)!!.currentSegmenti.toString()
        // compila dataComanda strutturata
        request.dataCmd = buildDataComanda()

        // call service
        val api = ServerApi.Factory.create(activity)
        if (api == null) {
            hideOverlay()
            return
        }
        val server = api.receiveComanda(request)
        server?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    // enable button
                    mStampaPreconto!!.isEnabled = true

                    hideOverlay()
                    val body = response?.body()
                    var strResp = body?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $body")
                    val strMsg = Util.checkResponseIfErrMsg(strResp)
                    Log.v(TAG, "-- errMessage: >$strMsg<")

                    // il tavolo viene disimpegnato solo a seguito di una esecuzione con successo
                    if (strMsg == null) { // return success
                        var strMsg = getString(R.string.msg_send_comanda_ok)
                        Util.catchedToastMessage(activity, strMsg, Toast.LENGTH_SHORT)
                        if (activity is ComandaActivity_KDS) {
                            (activity!! as ComandaActivity_KDS).disimpegnaTavolo(mTavolo)
                        }
                    } else {
                        var errStr = getString(R.string.err_generic_error) + ": " + strMsg
                        AnimationUtil.showErrorSnackBar(mRootView, errStr)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    // enable button
                    mStampaPreconto!!.isEnabled = true

                    hideOverlay()
                    var errStr = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, errStr)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Test-mode customer list: three fixed sample entries sharing one code are stored in the
     * session and offered in the selection dialog.
     */
    fun sendRicercaElencoClientiFromAssets() {
        val listClienti: MutableList<Clienti> = mutableListOf<Clienti>()
        val cliente1 = Clienti()
        val cliente2 = Clienti()
        val cliente3 = Clienti()

        cliente1.setcodCliente("10000001")
        cliente1.setdescrizione("ROSSI, MARIO")
        cliente1.settelefono("(311) 1111 2222")
        listClienti.add(cliente1)

        cliente2.setcodCliente("10000001")
        cliente2.setdescrizione("ADAM, SMITH")
        cliente2.settelefono("(311) 2222 3333")
        listClienti.add(cliente2)

        cliente3.setcodCliente("10000001")
        cliente3.setdescrizione("DOE, JOHN")
        cliente3.settelefono("(311) 3333 4444")
        listClienti.add(cliente3)

        val rec = Rec_SendRicercaElencoClientiResponse()
        rec.clienti = listClienti
        SessionManager.instance(activity)!!.clienti = rec
        if (activity is ComandaActivity_KDS) {
            val comandaActivity = activity as ComandaActivity_KDS
            onsendRicercaElencoClientiLoaded(rec)
        }
    }

    /**
     * In test mode this delegates to the sample list. Otherwise the name goes in sala and the
     * phone in tavolo. A non-empty reply is stored and, when the host is ComandaActivity_KDS,
     * offered in a dialog; an empty list shows "not found" and a missing body a generic error.
     */
    fun sendRicercaElencoClientiFromNetwork(sCliente: String?, sTelefono: String?) {
        if (SessionManager.instance(activity)!!.isTest) {
            sendRicercaElencoClientiFromAssets()
            mRicercaClientiBtn!!.visibility = View.VISIBLE
            return
        }

        android.util.Log.v(TAG, "-- sendRicercaElencoClientiFromNetwork")
        showOverlay()

        var password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val locale = SessionManager.instance(activity)!!.getCurLang()

        // call service
        val api = ServerApi.Factory.create(activity)
        if (api == null) {
            hideOverlay()
            return
        }
        val server = api.sendRicercaElencoClienti(Rec_MessageBase().apply {
            comando = Constants.CMD_SEND_RICERCAELENCOCLIENTI
            login = "NOLOGIN"
            this.password = password
            language = locale
            sala = sCliente // sala = nome cliente, tavolo = telefono
            tavolo = sTelefono
            uID = Util.getStringFromSharedPref(Constants.SHARED_UUID, activity)
        })
        server?.enqueue(object : Callback<Rec_SendRicercaElencoClientiResponse> {

            override fun onResponse(call: Call<Rec_SendRicercaElencoClientiResponse>, response: Response<Rec_SendRicercaElencoClientiResponse>) {
                try {
                    hideOverlay()
                    var rec = response.body()
                    if (rec != null) {
                        val clienti = rec.clienti
                        if (clienti != null && clienti.size != 0) {
                            android.util.Log.v(TAG, "-- <MainActivity> SendRicercaElencoClienti ok: " + response)
                            SessionManager.instance(activity)!!.clienti = rec
                            if (activity is ComandaActivity_KDS) {
                                val comandaActivity = activity as ComandaActivity_KDS
                                onsendRicercaElencoClientiLoaded(rec)
                            }
                        } else {
                            if (clienti!!.size == 0) {
                                var errStr = getString(R.string.label_not_found)
                                AnimationUtil.showErrorSnackBar(mRootView, errStr)
                            } else {
                                var errStr = getString(R.string.err_generic_error)
                                AnimationUtil.showErrorSnackBar(mRootView, errStr)
                                android.util.Log.v(TAG, "-- <MainActivity> SendRicercaElencoClienti error")
                            }
                        }
                    } else {
                        hideOverlay()
                        var errStr = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(mRootView, errStr)
                        android.util.Log.v(TAG, "-- <ComandaFragment_KDS>  SendRicercaElencoClientiResponse error")
                    }

                    mRicercaClientiBtn!!.visibility = View.VISIBLE
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_SendRicercaElencoClientiResponse>, t: Throwable) {
                try {
                    hideOverlay()
                    var errStr = getString(R.string.err_connection_error)
                    AnimationUtil.showErrorSnackBar(mRootView, errStr)
                    Log.v(TAG, "-- SendRicercaElencoClienti response failure")
                    mRicercaClientiBtn!!.visibility = View.VISIBLE
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        })
    }

    var mOverlayLayout: View? = null

    /**
     * Accessor for the send button, which sendReceiveComandaFromNetwork disables while its request
     * runs.
     */
    fun getMInviaComanda(): View? {
        return mInviaComanda
    }

    /**
     * Refuses when no article row is unsent or unprinted. The command follows strStampare: "NO"
     * from the no-print button selects CMD_RECEIVE_COMANDA_NOPRINT, "SB" selects the standby
     * command, and any other value, such as "SI", the full command. The request carries the
     * delivery date and time as "date#time", the current customer code, the note and the full row
     * list. The send button stays disabled until a reply, and success releases the table.
     */
    fun sendReceiveComandaFromNetwork(strStampare: String) {

        // Verifica se ci sono prodotti da inviare
        val comandaToSend = checkIfComandaToSend()
        val comandaToPrint = checkIfComandaToPrint()
        if (!comandaToSend && !comandaToPrint) {
            val msg = getString(R.string.err_no_comanda_da_inviare)
            AnimationUtil.showErrorSnackBar(mRootView, msg)
            return
        }

        // Cannot send twice!
        getMInviaComanda()!!.isEnabled = false

        showOverlay()

        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val sessionManager = SessionManager.instance(activity)!!
        val language = sessionManager.getCurLang()


        val req = Rec_ReceiveComandaRequest()
        if (strStampare === "NO")
            req.comando = Constants.CMD_RECEIVE_COMANDA_NOPRINT
        else
            if (strStampare === "SB")
                req.comando = Constants.CMD_RECEIVE_COMANDA_STANDBY
            else
                req.comando = Constants.CMD_RECEIVE_COMANDA
        req.login = "NOLOGIN"
        req.password = password
        req.language = language
        req.sala = SessionManager.instance(activity)!!.currentSala!!.idSala.toString()
        req.idTable = mTavolo!!.idTable
        req.tavolo = mTavolo!!.numTable
        req.coperti = mNumCoperti!!.text.toString()


        // Data-ora
        req.dataOra = mTavolo!!.getDtDelivery() + "#" + mTavolo!!.getTimeDelivery()

        // After a customer search the code is blank until a customer is picked in the dialog.
        req.codCliente = mCurrentCliente!!.getcodCliente()
        req.note = mNoteComanda!!.text.toString()


        req.baby =
            SessionManager.instance(activity)!!.currentSegmenti.toString()


        // Build DataComanda
        val dataComanda: Rec_ReceiveComandaRequest.DataComandaObj = buildDataComanda()

        Log.v(TAG, "-- <ComandaFragment_KDS> dataComanda: $dataComanda")


        req.dataCmd = dataComanda


        val serverAPI = ServerApi.Factory.create(activity) ?: run {
            hideOverlay()
            return
        }

        serverAPI.receiveComanda(req)?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>, response: Response<Rec_Response>) {
                try {
                    getMInviaComanda()!!.isEnabled = true
                    hideOverlay()

                    val res = response.body()
                    var errMessage: String? = null
                    if (res != null)
                        errMessage = res.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $res")

                    errMessage = Util.checkResponseIfErrMsg(errMessage)
                    Log.v(TAG, "-- errMessage: >$errMessage<")

                    if (errMessage == null) {

                        val msg_ok = getString(R.string.msg_send_comanda_ok)
                        Util.catchedToastMessage(activity, msg_ok, 0)

                        if (activity is ComandaActivity_KDS)
                            (activity as ComandaActivity_KDS).disimpegnaTavolo(mTavolo)

                    }
                    else {
                        val msg = (getString(R.string.err_generic_error) + ": "
                                + errMessage)
                        AnimationUtil.showErrorSnackBar(mRootView, msg)
                    }

                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }

            }

            override fun onFailure(call: Call<Rec_Response>, t: Throwable) {
                try {
                    t.printStackTrace()
                    getMInviaComanda()!!.isEnabled = true
                    hideOverlay()

                    val msg = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, msg)

                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }

            }
        })

    }

    /**
     * Lists each customer as "name ✆ phone", or the name alone when the phone is blank, in the
     * order of the reply, so the picked index maps straight into the list. The current customer is
     * blanked before the dialog opens, so closing it without a choice leaves no customer set; a
     * choice is shown in the header and stored in the session.
     */
    fun onsendRicercaElencoClientiLoaded(clienti: Rec_SendRicercaElencoClientiResponse) {
        val clientiDialog = ArrayList<Any>()
        val clientiList = clienti.clienti
        val clientiStrList = ArrayList<String>()

        clientiStrList.clear()
        for (cl in clienti.clienti!!) {
            if (cl.gettelefono()!!.trim { it <= ' ' } != "")
                clientiStrList.add(cl.getdescrizione()!!.trim { it <= ' ' } + " \u2706 " + cl.gettelefono()!!.trim { it <= ' ' })
            else
                clientiStrList.add(cl.getdescrizione()!!.trim { it <= ' ' })
        }

        SessionManager.instance(activity)!!.clienti = clienti

        // Reset Cliente
        mDataCliente!!.text = ""
        if (mCurrentCliente != null) {
            mCurrentCliente!!.setdescrizione("")
            mCurrentCliente!!.settelefono("")
            mCurrentCliente!!.setcodCliente("")
        }

        MaterialDialog.Builder(requireActivity())
                .title(R.string.label_Clienti)
                .items(clientiStrList)
                .itemsCallback { dialog, view, i, text ->

                    mCurrentCliente = clientiList!![i]
                    if (mDataCliente != null) {
                        val strTelefono = if (mCurrentCliente!!.gettelefono()!!.trim { it <= ' ' } != "") " \u2706 " else ""
                        mDataCliente!!.text = (mCurrentCliente!!.getdescrizione() + strTelefono
                                + mCurrentCliente!!.gettelefono())
                    }
                    SessionManager.instance(activity)!!.currentCliente = mCurrentCliente

                    Log.v(TAG, "-- Selected Cliente: " + mCurrentCliente!!.getdescrizione())
                }
                .show()
    }

    /**
     * True at the first article row whose inviato is null or false; rows coded "===", which are
     * headers and comments, are skipped. A null or empty list gives false.
     */
    fun checkIfComandaToSend(): Boolean {
        if (mComandaItemList != null) {
            for (x in mComandaItemList!!)
            // Check intestazione
            {
                val c = x.comanda
                Log.v(TAG, "-- Comanda inviata: " + c!!.deskArticolo + " --> " + c.inviato + " [" + c.codArticolo + "]")

                if (c.codArticolo != null && c.codArticolo!!.startsWith("===")) // Articolo di Commento/Intestazione
                    continue

                if (c.inviato == null || c.inviato!! == false) // Comanda NON Inviata
                    return true
            }
        }
        return false
    }

    /**
     * Same walk as checkIfComandaToSend, but on isPrinted: true at the first non-"===" row not
     * known to be printed.
     */
    fun checkIfComandaToPrint(): Boolean {
        if (mComandaItemList != null) {
            for (x in mComandaItemList!!)
            // Check intestazione
            {
                val c = x.comanda
                Log.v(TAG, "-- Comanda inviata: " + c!!.deskArticolo + " --> " + c.inviato + " [" + c.codArticolo + "]")

                if (c.codArticolo != null && c.codArticolo!!.startsWith("===")) // Articolo di Commento/Intestazione
                    continue

                if (c.isPrinted == null || c.isPrinted!! == false) // Comanda NON Stampata
                    return true
            }
        }
        return false
    }

    /**
     * Flattens the rows into the server list in row order, changing the rows along the way. Each
     * article code is space-padded to 13 characters, a null isPreparato becomes false, rows
     * without an idProg get one from mMaxIdProg, and variations follow their parent as separate
     * rows. A free-text row with several lines is sent as one row per line instead of as the
     * original row.
     */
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
                // "12ABC" becomes "12ABC" followed by eight spaces, and a longer code is cut to 13
                // characters; a null code becomes "null" padded.
                item.comanda!!.codArticolo = codArticoloPadded
                val deskArticolo = item.comanda!!.deskArticolo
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
                    // Example: "Line A\nLine B" gives two rows. The second has price 0, idAbbina
                    // set to the first row's idProg, and a code made of the first two characters
                    // plus the free-description marker. Trailing empty lines are dropped.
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
                                // Post-increment: the row takes the counter's current value, then
                                // the counter moves on.
                                arrayComanda[index]!!.comanda!!.idProg = mMaxIdProg++
                                arrayComanda[index]!!.comanda!!.deskArticolo = line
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
                    // Rows that already have an idProg keep it.
                    if (item.comanda?.idProg == null) {
                        item.comanda?.apply { idProg = mMaxIdProg++ }
                    }
                    list.add(item.comanda!!)
                }

                // Variations are added after the parent row so that each can link to the parent's
                // idProg through idAbbina.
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

    /**
     * Turns each variation into its own row with buildComanda4Variazione and appends it to the
     * list; a variation with null text throws at the length check.
     */
    private fun addVariazioni4Comanda(
        listComande: MutableList<Comanda>,
        comanda: Comanda?,
        reparto: Int?,
        listVariazioni: List<SelezionaArticoliFragment.ArticoliItem.Variazione?>
    ) {
        listVariazioni.forEach {
            var variazioneBuf :String? = null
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

    /**
     * Highest idProg among the rows, with 1 as the floor: ids 3, 7 and null give 7, and no ids
     * give 1. The list must not be null.
     */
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

    /**
     * Rebuilds the rows from mListComande, installs a new adapter and layout manager on the
     * RecyclerView, then recomputes the total; requireContext throws if the fragment is not
     * attached.
     */
    private fun setListaComande() {
        mComandaItemList = buildComandaItemList()
        mAdapter = ComandaListAdapter(requireContext(), mComandaItemList)
        val lm: Context? = activity
        mLayoutManager = LinearLayoutManager(lm, LinearLayoutManager.VERTICAL, false)
        mList!!.adapter = mAdapter
        mList!!.layoutManager = mLayoutManager
        updatePrice(mComandaItemList!!)
    }

    /**
     * Same as setListaComande, for a list already built, such as a renumbered or ticked copy.
     */
    private fun rebuildAdapter(newItemList: MutableList<ComandaItem>) {
        mComandaItemList = newItemList
        mAdapter = ComandaListAdapter(requireContext(), mComandaItemList)
        val lm: Context? = activity
        mLayoutManager = LinearLayoutManager(lm, LinearLayoutManager.VERTICAL, false)
        mList!!.adapter = mAdapter
        mList!!.layoutManager = mLayoutManager
        updatePrice(mComandaItemList!!)
    }

    /**
     * Walks the server lines in order. A header row is inserted through addUscitaRecordToItems
     * while mUscite is empty, on a null course or on a course change, using course 1 for a null or
     * non-positive course. Header lines from the server and lines with a blank code are dropped.
     * Lines whose code, from the third character on, starts with "---" become variations of the
     * last article or header, and other lines become rows. Example: [A course 1, "12---salt"
     * course 1, B course 2] gives header 1, A with variation "salt", header 2, B.
     */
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
            if (mUscite.size == 0 || currUscita == null || lastUscita!=currUscita) {
                // A course of 0 or null is shown under course 1.
                lastUscita = if (currUscita != null && currUscita > 0) currUscita else 1
                comandaBufUscita = addUscitaRecordToItems(m, lastUscita, comandaInput)
            }

            comandaInput.codArticolo?.let { codArticolo ->
                if (codArticolo.trim { it <= ' ' }.length > 0) {
                    val codArticoloCut = comandaInput.codArticolo!!.trim { it <= ' ' }
                    if (!codArticoloCut.startsWith(Constants.XXX_CODICE_USCITA.trim { it <= ' ' })) {

                        val idComanda = comandaInput.idComanda
                        // The first order id found is kept and stamped on articles added later.
                        if (idComanda != null && mIdComanda!!.trim { it <= ' ' }.equals(
                                "-1",
                                ignoreCase = true
                            )
                        ) {
                            mIdComanda = idComanda
                        }
                        // The first two characters are dropped when the code is longer than 3, so
                        // "12---X" becomes "---X"; a code of 3 or fewer characters is kept whole.
                        val codArticoloCut2 = comandaInput.codArticolo.let {
                            if (it != null && it.length > 3) it.substring(2) else it
                        }

                        val reparto = comandaInput.reparto ?: 0

                        // Articles coded "---" are variations of the previous article
                        if (codArticoloCut2 != null && codArticoloCut2.startsWith("---")) {
                            // comandaBufUscita is the header itself when a variation line comes
                            // straight after a course change.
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

                            comandaBufUscita = item.comanda
                            m.add(item)
                        }

                    } //If is not CodiceUscita
                } //If is not empty
            } //If ! nul
        }
        Collections.sort(m, ComandaItemComparator())
        Log.v(TAG, "-- buildComandaItemList: $m")

        return m
    }

    /**
     * Wraps one variation line as a one-element list with its text and price, the shape
     * addVariazioni takes.
     */
    private fun buildVariazioneFromArticle(comanda: ListComande_): MutableList<SelezionaArticoliFragment.ArticoliItem.Variazione> {
        val listVar = mutableListOf<SelezionaArticoliFragment.ArticoliItem.Variazione>()
        val variazione = SelezionaArticoliFragment.ArticoliItem.Variazione()
        variazione.variazione = comanda.deskArticolo
        variazione.prezzo = comanda.prezzo
        listVar.add(variazione)
        return listVar
    }

    private fun evaluateItem(items: MutableList<ComandaItem>, newItem: ComandaItem) {
    }

    /**
     * Attaches each variation line to the Comanda stored under its idAbbina in comandaMap; a line
     * whose parent is absent is skipped.
     */
    private fun abbinaVariazioni(
        comande: List<ListComande_>,
        comandaMap: Map<Int, Comanda>,
    ) {
        for (comande_ in comande) {
            // Estraggo i restanti caratteri del codice articolo
            var codArticoloCut = comande_.codArticolo
            if (codArticoloCut != null && codArticoloCut.length > 3) {
                codArticoloCut = codArticoloCut.substring(2)
            }
            Log.v(TAG, "-- codArticoloCut: $codArticoloCut")
            Log.v(TAG, "-- codArticoloCut variazione: $comande_")
            if (codArticoloCut != null && codArticoloCut.startsWith("---")) {
                val comandaAbbinata = comandaMap[comande_.idAbbina]
                Log.v(TAG, "-- comandaAbbinata: $comandaAbbinata")
                comandaAbbinata?.addVariazioni(comande_.variazioni)
            }
        }
    }

    /**
     * Builds the header for currentUscita from the sent, printed and old-preparation flags of the
     * line that opened the course; that line's inviato must not be null. The header is added only
     * when not already present, but the course is recorded in mUscite and in the session either
     * way.
     */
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

        if (!items.contains(dettaglioComanda)) {
            items.add(dettaglioComanda)
            Log.v(
                TAG,
                "-- Comanda: Uscita" + dettaglioComanda.comanda!!.deskArticolo + " {" + dettaglioComanda.comanda!!.uscita + "}"
            )
        }

        mUscite.add(currentUscita)
        SessionManager.instance(activity)!!.currentUscita = currentUscita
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
        // Empty row with order id "-1", the first catalog article's code when the catalog has one,
        // and the current room and table; numTable must parse as an Int.
        val comanda = Comanda()
        comanda.idComanda = "-1"
        val articoli =
            SessionManager.instance(activity)!!.articoli
        var articoliList: List<Articoli>? = null
        if (articoli != null) {
            articoliList = articoli.articoli
        }
        if ((articoliList != null) && articoliList.size > 0) {
            comanda.codArticolo = articoliList[0].codArt
        }
        Log.v(TAG, "-- Comanda: buildComanda 1")
        val currentSala = SessionManager.instance(activity)!!
            .currentSala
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
        // New row for a picked article: not sent, not printed, in the article's course, with
        // price, description and code from the article, or null for each when the article is null.
        // The table number must parse as an Int.
        val comanda = Comanda()
        comanda.idComanda = idComandaDaAbbinare
        comanda.prezzo = if (articoloItem.articolo != null) articoloItem.articolo!!.prezzo else null
        comanda.inviato = false
        comanda.isPrinted = false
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
        comanda.isNota = if (articoloItem.articolo != null) articoloItem.articolo!!.isNota else null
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
        // Variation row that copies the parent's order id, flags, course and quantity and takes
        // price and text from the variation. Its code is the two-digit reparto, or the parent
        // code's first two characters, followed by the priced-variation marker when the price is
        // above 0 or the free-description marker otherwise, cut to 13 characters; reparto 3 starts
        // the code with "03". idProg comes from mMaxIdProg and idAbbina from the parent's idProg,
        // so the parent needs its id first, as in buildDataComanda.
        val comanda = Comanda()
        comanda.idComanda = comandaParent!!.idComanda
        comanda.prezzo = variazione!!.prezzo
        comanda.inviato = comandaParent.inviato
        comanda.isPreparato = comandaParent.isPreparato
        comanda.isOldPreparazione = comandaParent.isOldPreparazione
        comanda.isPrinted = comandaParent.isPrinted
        comanda.uscita = comandaParent.uscita
        comanda.deskArticolo = variazione.variazione
        comanda.qta = comandaParent.qta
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
        // Header row for a course: quantity and price 0, reparto 0, seat "01", idAbbina 0, and a
        // description made of the course marker, the localized label and the number, so course 2
        // ends in " 2". isPreparato takes the old-preparation flag, so a header from an old
        // preparation shows ticked.
        val uscitaRecord = Comanda()
        uscitaRecord.idComanda = "-1"
        val currentSala = SessionManager.instance(activity)!!
            .currentSala
        uscitaRecord.numSala = currentSala!!.idSala
        uscitaRecord.numTavolo = mTavolo!!.numTable!!.toInt()
        uscitaRecord.codArticolo = Constants.XXX_CODICE_USCITA
        uscitaRecord.deskArticolo =
            Constants.XXX_USCITA + getString(R.string.label_uscita) + " " + uscita
        uscitaRecord.qta = 0.0
        uscitaRecord.prezzo = 0.0
        uscitaRecord.inviato = inviato
        uscitaRecord.uscita = uscita
        uscitaRecord.reparto = 0
        uscitaRecord.numPosto = "01"
        uscitaRecord.idAbbina = 0
        uscitaRecord.isPrinted = printed
        uscitaRecord.isPreparato = oldPreparazione
        uscitaRecord.isOldPreparazione = oldPreparazione
        return uscitaRecord
    }

    /**
     * Drops the host callback so it is not called after detach.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Forwards the operation to the host callback when one is set.
     */
    fun onButtonPressed(operation: Int) {
        if (mListener != null) {
            mListener!!.onCompleteFragmentInteraction(operation)
        }
    }

    private var mComande: List<Comanda>? = null

    private lateinit var mRecyclerView: RecyclerView

    private lateinit var mOverlayView: View

    private var mGetAllItems: Boolean = false

    private var mPrinter: String? = null

    private var mPosto: String? = null

    private var mConto: String? = null

    private var mListaConti: List<String>? = null

    private var nCompleteInteraction: Int = Constants.COMANDA_START_UPDATE_PAGE

    private lateinit var listComande: ListComande

    private var mtableName: String? = null

    /**
     * Resolves the row views once per holder. chkPreparato stays nullable and is looked up inside
     * a try, yet onBindViewHolder dereferences it with !!, so the row layout must contain
     * row_comanda_chkdone.
     */
    inner class ViewHolder : RecyclerView.ViewHolder {
        lateinit var rowPanel: LinearLayout
        lateinit var qtaPanel: RelativeLayout
        lateinit var qta: TextView
        lateinit var descPanel: LinearLayout
        lateinit var desc: TextView
        lateinit var variazioni: TextView
        lateinit var prezzoPanel: RelativeLayout
        lateinit var numpostoPanel: RelativeLayout
        lateinit var prezzo: TextView
        lateinit var numposto: TextView
        var chkPreparato: CheckBox? = null

        constructor(view: View) : super(view) {
            rowPanel = view.findViewById(R.id.row_comanda_panel)
            qtaPanel = view.findViewById(R.id.row_comanda_qta_panel)
            qta = view.findViewById(R.id.row_comanda_qta)
            descPanel = view.findViewById(R.id.row_comanda_desc_panel)
            desc = view.findViewById(R.id.row_comanda_desc)
            variazioni = view.findViewById(R.id.row_comanda_variazioni)
            prezzoPanel = view.findViewById(R.id.row_comanda_prezzo_panel)
            numpostoPanel = view.findViewById(R.id.row_comanda_numposto_panel)
            prezzo = view.findViewById(R.id.row_comanda_prezzo)
            numposto = view.findViewById(R.id.row_comanda_numposto)

            try {
                Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)

                chkPreparato = view.findViewById<CheckBox>(R.id.row_comanda_chkdone)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
