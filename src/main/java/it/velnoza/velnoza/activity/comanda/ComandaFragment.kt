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

class ComandaFragment : Fragment() {

    @JvmField
    internal val TAG = "ComandaFragment"

    @JvmField
    internal var mRootView: View? = null

    @JvmField
    internal var mBottomPanel: View? = null

    private var mParam1: String? = null
    private var mParam2: String? = null

    var isBottomPanelVisible = false

    private var mListener: OnCompleteFragmentInteractionListener? = null

    private var mMaxIdProg: Int = 0

    var mOrdPrinter1: View? = null
    var mOrdPrinter2: View? = null
    var mOrdPrinter3: View? = null
    var mOrdPrinter4: View? = null
    var mOrdPrinter5: View? = null
    var mOrdPrinter6: View? = null
    var mOrdPrinter7: View? = null
    var mOrdPrinter8: View? = null
    var mOrdPrinter9: View? = null

    var mPanelDelivery: RelativeLayout? = null

    private var mIndirizzo: EditText? = null
    private var mMessaggio: EditText? = null
    private var mNomeAttivita: EditText? = null

    var mBtnChat: View? = null

    var mTitleChat: TextView? = null
    var mChat_text: TextView? = null

    var mMoreBtn: ImageView? = null
    var mLessBtn: ImageView? = null
    var mTavoloSala: TextView? = null
    var mRicercaClientiBtn: TextView? = null
    var mNoteComanda: TextView? = null
    var mDataCliente: TextView? = null
    var mNumCoperti: EditText? = null

    var mRicercaFiltroClienteBtn: TextView? = null
    var mFrameRicercaFiltroCliente: LinearLayout? = null

    var mFrameCoperti: LinearLayout? = null
    var mFrameTotale: LinearLayout? = null

    private var mMenuAccordion: ExpandableLayout? = null
    var mOrdAccordion: ExpandableLayout? = null
    var mOrdAccordionBody: View? = null

    var mOrdTextPrinter1: TextView? = null
    var mOrdTextPrinter2: TextView? = null
    var mOrdTextPrinter3: TextView? = null
    var mOrdTextPrinter4: TextView? = null
    var mOrdTextPrinter5: TextView? = null
    var mOrdTextPrinter6: TextView? = null
    var mOrdTextPrinter7: TextView? = null
    var mOrdTextPrinter8: TextView? = null
    var mOrdTextPrinter9: TextView? = null

    private var mTextPrinter1: TextView? = null
    private var mTextPrinter2: TextView? = null
    private var mTextPrinter3: TextView? = null
    private var mTextPrinter4: TextView? = null
    private var mTextPrinter5: TextView? = null
    private var mTextPrinter6: TextView? = null
    private var mTextPrinter7: TextView? = null
    private var mTextPrinter8: TextView? = null
    private var mTextPrinter9: TextView? = null


    private var mRichiediUscita1: View? = null
    private var mRichiediUscita2: View? = null
    private var mRichiediUscita3: View? = null
    private var mRichiediUscita4: View? = null
    private var mRichiediUscita5: View? = null
    private var mRichiediUscita6: View? = null
    private var mRichiediUscita7: View? = null
    private var mRichiediUscita8: View? = null
    private var mRichiediUscita9: View? = null

    private var mRichiediAccordion: ExpandableLayout? = null
    private var mRichiediUscitaAccordionBody: View? = null

    var mStampaPreconto: View? = null
    var mStampaScontrino: View? = null
    var mInviaComanda: View? = null

    private var mExtraMenuBtn: ImageView? = null
    private var mExtraMenuBtnPanel: View? = null

    private var mBtnAzzeraComanda: ImageView? = null
    private var mChiudeTavolo: View? = null
    var mChangePostoBtn: Button? = null
    var mDuplicaBtn: Button? = null
    var mBtnSpostaUscita: View? = null
    var mSpostaUscitaAccordion: ExpandableLayout? = null
    var mBtnSpostaUscitaArrow: ImageView? = null

    var mSpostaUscita1: View? = null
    var mSpostaUscita2: View? = null
    var mSpostaUscita3: View? = null
    var mSpostaUscita4: View? = null
    var mSpostaUscita5: View? = null
    var mSpostaUscita6: View? = null
    var mSpostaUscita7: View? = null
    var mSpostaUscita8: View? = null
    var mSpostaUscita9: View? = null

    private var mInviaNoStampa: View? = null

    var mBackArrow: ImageView? = null

    var mTotale: TextView? = null

    var mList: RecyclerView? = null
    var mAdapter: ComandaListAdapter? = null
    var mLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Items wait here until ComandaListAdapter.pullData() moves them into the shown list. Only the
     * adapter's handler posts touch this list.
     */
    var lastItemsAdded: MutableList<ComandaItem> = ArrayList()

    var mChangeQtaMore: ImageView? = null
    var mChangeQtaLess: ImageView? = null
    var mChangeQtaDesc: TextView? = null
    var mChangeQtaQta: TextView? = null
    var mChangeQtaDone: TextView? = null
    private var mChangeQtaPanel: View? = null

    @JvmField
    var mTavolo: Tavolo? = null
    private var mCurrentCliente: Clienti? = null
    var iLivelloCam = 5

    /**
     * This starts at "-1" instead of null.
     */
    private var mIdComanda: String? = "-1"

    @JvmField
    var mDeliveryTime: TextView? = null

    var mUscite: ArrayList<Int> = ArrayList<Int>()

    private var mStampanti: ArrayList<String> = ArrayList<String>()
    private var mStampantiPreconto:ArrayList<String> = ArrayList<String>()

    private var mParentBase: BaseActivity? = null
    var mComandaItemList: List<ComandaItem>? = null
    var mListComande: ListComande? = null

    var mOvlLoader: OverlayLoader? = null

    private var mChatPrinter9: View? = null
    private var mChatPrinter1: View? = null
    private var mChatPrinter2: View? = null
    private var mChatPrinter3: View? = null
    private var mChatPrinter4: View? = null
    private var mChatPrinter5: View? = null
    private var mChatPrinter6: View? = null
    private var mChatPrinter7: View? = null
    private var mChatPrinter8: View? = null

    private var mChatAccordion: ExpandableLayout? = null
    private var mChatAccordionBody: View? = null

    var mMsgBase: Rec_ResponseImpegnaBlocca? = null

    /**
     * Handler() with no Looper is bound to the thread that builds the fragment and throws if that
     * thread has no Looper.
     */
    private var mHandler: Handler = Handler()

    var mTextRichiestaUscita: TextView? = null

    var mBtnRichiestaUscita: View? = null
    private var mBtnRichiestaConto: View? = null

    companion object {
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
            // The arguments are stored in a Bundle rather than a constructor, so the system can
            // recreate the fragment with the same values. onCreate reads them back.
            val fragment = ComandaFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both parameters stay null when the fragment was created without arguments.
        if (arguments != null) {
            mParam1 = arguments!!.getString(ARG_PARAM1)
            mParam2 = arguments!!.getString(ARG_PARAM2)
        }
    }

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }
}


/**
 * A single line of an order. ID identifies the line, ID_MENU the menu entry, and QTA ×
 * PREZZO_UNITA is what the line adds to the displayed total.
 */
class ComandaItem : Cloneable {
    var ID: Int = 0
    var isStampato = false
        private set
    private var splitted: Boolean? = null
    var ID_MENU: Int = 0
    var QTA: Int = 0
    var DESCRIZIONE: String? = null
    var PREZZO_UNITA: Double = 0.toDouble()
    var NOTE: String? = null

    var USCITA: Int = 0
    var STAMPANTE: String? = null

    var preparaDaAsporto: Boolean = false

    var dateCreated: Long = 0

    var idVariante: Int = 0

    val isSplitted: Boolean?
        get() = splitted

    val itemID: Int
        get() = ID

    constructor()

    fun setisStampato(b: Boolean) {
        isStampato = b
    }

    fun setSplitted(splitted: Boolean?) {
        this.splitted = splitted
    }

    internal constructor(p_ID: Int, p_ID_MENU: Int, p_QTA: Int, p_DESCRIZIONE: String, p_PREZZO_UNITA: Double, p_NOTE: String, p_USCITA: Int, p_STAMPANTE: String, p_splittata: Boolean, p_dateCreated: Long, p_VarianteID: Int) {

        ID = p_ID
        ID_MENU = p_ID_MENU
        QTA = p_QTA
        // Only items with USCITA 0 keep their plain description. Any other value prefixes it, so
        // USCITA 2 with "Pasta" gives "Att.2 - Pasta". USCITA itself is stored unchanged.
        if (p_USCITA == 0) {
            DESCRIZIONE = p_DESCRIZIONE
        } else {
            DESCRIZIONE = "Att.$p_USCITA - $p_DESCRIZIONE"
        }
        idVariante = p_VarianteID
        PREZZO_UNITA = p_PREZZO_UNITA
        NOTE = p_NOTE
        USCITA = p_USCITA
        STAMPANTE = p_STAMPANTE
        // Every item built with this constructor starts as not printed. Only setisStampato() can
        // change that afterwards.
        isStampato = false
        splitted = p_splittata
        dateCreated = p_dateCreated
    }

    /**
     * super.clone() makes a shallow copy: String fields are shared with the source, and primitive
     * and boxed fields are copied. If cloning is refused, the same instance is returned, so
     * callers cannot count on getting a distinct object.
     */
    public override fun clone(): ComandaItem {
        try {
            return super.clone() as ComandaItem
        } catch (e: CloneNotSupportedException) {
            return this
        }

    }
}

class ComandaListAdapter(private val mDataset: MutableList<ComandaItem>?, private val mHandler: Handler, private val mResources: Resources, private val viewAndroid: View, private val mFragment: ComandaFragment) : RecyclerView.Adapter<ComandaListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        // A null dataset counts as an empty list. pullData() still dereferences mDataset with !!,
        // so it fails on null once items are queued.
        return mDataset?.size ?: 0
    }

    fun getValue(itemID: Int): ComandaItem? {

        // The lookup goes through the fragment's current adapter, not this instance's mDataset. If
        // mFragment.mAdapter points at a different adapter, the search uses that adapter's data.
        // It returns null when no ID matches or the adapter or its data is null.
        return mFragment.mAdapter?.mDataset?.firstOrNull { it.ID == itemID }

    }

    // Called by the layout manager when it wants new views to be created
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_layout, parent, false)


        return ViewHolder(view, mHandler)
    }

    /**
     * No row data is bound here, so inflated rows keep whatever the list_layout layout defines.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    // Queues an item to be inserted at the next pullData()
    fun addItem(item: ComandaItem?) {

        // The queue is changed only inside posts to mHandler. If that handler runs on the main
        // thread, all changes to lastItemsAdded run there, in the order they were posted. A null
        // item is ignored.
        mHandler.post {
            if (item != null) {
                mFragment.lastItemsAdded.add(item)
            }
        }

    }

    // Drops an item from the pending insertion queue
    fun removeItem(item: ComandaItem?) {

        // This runs after any addItem() posted earlier on the same handler, so an item added and
        // then removed never reaches pullData(). Removing an item that is not queued does nothing.
        mHandler.post {
            if (mFragment.lastItemsAdded.contains(item)) {
                mFragment.lastItemsAdded.remove(item)
            }
        }

    }

    // Moves the queued items to the top of the list and updates the total
    fun pullData() {

        // The outer check skips notifyDataSetChanged() when nothing is queued, so an empty queue
        // causes no redraw.
        if (mFragment.lastItemsAdded.size > 0) {
            while (mFragment.lastItemsAdded.size > 0) {

                // Items are taken from the end of the pending list and each is inserted at index
                // 0, so the first item queued ends up on top. Queuing A then B gives a list that
                // starts A, B, followed by the older rows.
                mDataset!!.add(0, mFragment.lastItemsAdded[mFragment.lastItemsAdded.size - 1])
                // The total is re-read from its own label on every pass. The " €" suffix is
                // stripped and a comma is swapped for a dot before parsing, so "12,50 €" plus 2 ×
                // 3.00 shows as "18,50 €" in a comma locale. The label must already hold a number
                // in that format, or the parse throws.
                mFragment.mTotale!!.text = String.format("%.2f €", Functions.roundDouble(mDataset[0].QTA.toFloat() * mDataset[0].PREZZO_UNITA + java.lang.Double.valueOf(mFragment.mTotale!!.text.replace(" €".toRegex(), "").replace(",".toRegex(), ".")), 2))
                // The item is removed by value rather than by index. If the same instance was
                // queued twice, remove() drops the first occurrence, but the list still shrinks by
                // one per pass, so the loop ends.
                mFragment.lastItemsAdded.remove(mFragment.lastItemsAdded[mFragment.lastItemsAdded.size - 1])
            }

            this.notifyDataSetChanged()
        }
    }

    inner class ViewHolder(
            internal var mView: View, internal var mHandler: Handler?) : RecyclerView.ViewHolder(mView)
}
