package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {
    private var mParam1: String? = null
    private var mParam2: String? = null

    private var mOvlLoader: OverlayLoader? = null
    private var mRootView: View? = null
    private var mButtonPanel: View? = null
    private var mBackBtn: ImageView? = null
    private var mMenu: TextView? = null
    private var mBtnMenu: View? = null
    private var mBtnNumPosto: View? = null
    private var mNumPosto: View? = null
    private var mTextNumPosto: TextView? = null
    private var mCategoria: TextView? = null
    private var mCambiaUscitaAccordion: ExpandableLayout? = null
    private var mBtnCategoria: View? = null
    private var mCambiaUscitaAccordionBody: View? = null
    private var mUscita1: View? = null
    private var mUscita2: View? = null
    private var mUscita3: View? = null
    private var mUscita4: View? = null
    private var mUscita5: View? = null
    private var mUscita6: View? = null
    private var mUscita7: View? = null
    private var mUscita8: View? = null
    private var mUscita9: View? = null
    private var mBtnUscita: View? = null
    private var mUscita: TextView? = null
    private var mBtnSearch: View? = null
    private var mSearchArea: EditText? = null
    private var mListArticoli: RecyclerView? = null
    private var mLeftPanel: LinearLayout? = null
    private var mAddToOrderBtn: View? = null
    private var mCurrentItem: ArticoliItem? = null
    private var mBtnBarCode: View? = null
    private var isBarCodeSearh = false
    private var mChiudi = false
    private var iLivelloCam: Int? = null
    private val TAG = ""
    private var mCurrentUscita = 0
    private var mAddNoteBtn: View? = null
    private var mAChgPriceBtn: View? = null
    private var mCurrentSelectedMap: MutableMap<String, ArticoliItem>? = null
    private var articoliSelectedMap: MutableMap<Int, MutableMap<String, ArticoliItem>>? = null

    /**
     * Takes one unit off this article in the current exit's selection and drops the entry when its
     * quantity reaches zero or below. An article not yet selected is left unchanged.
     */
    private fun RemoveArticleSelected(item: ArticoliItem) {
        var cItem: ArticoliItem? = null
        if (mCurrentSelectedMap != null) cItem = mCurrentSelectedMap!![item.internalCode]
        // Creates and registers an empty selection for the current exit on first use, so later
        // reads see a map even when nothing was removed. This needs articoliSelectedMap to be
        // non-null already.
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

    /**
     * The first tap on a row only checks it and makes it the current item. Each later tap adds one
     * to the quantity shown and stores that quantity for the current exit.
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
            // The stored quantity is overwritten with the value read from the row, not added to,
            // so the row text and the map entry stay equal.
            if (cItem != null) {
                cItem.qta = qta
            } else {
                // New entries are tagged with the current exit, so the same article chosen under
                // two exits is kept in two separate maps.
                cItem = ArticoliItem(mCurrentUscita, item.articolo)
                cItem.qta = qta
                mCurrentSelectedMap!![item.internalCode] = cItem
            }
            Log.v(TAG, "-- Selected Article: $articoliSelectedMap")
            // Collapsing and reloading the list after every increment redraws all rows from the
            // updated selection.
            collapseAllRowItemAndReloadAdapter(null)
        }
    }

    /**
     * Resets both the row and the item itself, clearing quantity and both variation fields, then
     * removes the article from the current exit's selection only. Selections under other exits are
     * untouched.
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

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The overlay is available only when the host implements OverlayLoader; otherwise
        // showOverlay and hideOverlay do nothing.
        if (context is OverlayLoader) {
            mOvlLoader = context as OverlayLoader
        }
    }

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera level is read only when the host is a SelezionaArticoliActivity, and stays
        // null under any other host.
        iLivelloCam =
            (if (requireActivity() is SelezionaArticoliActivity) requireActivity() as? SelezionaArticoliActivity else null)?.iLivelloCam
        if (arguments != null) {
            mParam1 = requireArguments().getString("param1")
            mParam2 = requireArguments().getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Several lookups below are cast to non-null types, so a layout missing any of those ids
        // throws here instead of failing later.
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
        // Setup and the barcode button are wired only while the host activity is alive. Otherwise
        // the bare inflated view is returned.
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
            isBarCodeSearh = false
            // When a QR code is expected, the fragment is marked to close afterwards and the scan
            // starts at once through the same click handler a user tap would run.
            if (checkIfQrCode()) {
                mChiudi = true
                if (mBtnBarCode != null) mBtnBarCode!!.performClick()
            }
        }
        return mRootView
    }
}
