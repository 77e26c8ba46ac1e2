package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.util.AnimationUtil

/**
 * Comanda screen fragment. Parent links are taken from the hosting context in onAttach, so the fab
 * and overlay helpers do nothing until the fragment is attached to a matching activity.
 */
class ComandaFragment : Fragment()  {

    var mParentBase: BaseActivity? = null
    /**
     * When no BaseActivity host is attached, this call is silently a no-op.
     */
    fun hideFloatingButton() { mParentBase?.let { it.hideFab() } }
    fun showFloatingButton() { mParentBase?.let { it.showFab(null) } }

    lateinit var mHandler: Handler

    private var mOvlLoader: OverlayLoader? = null

    /**
     * These lateinit fields must be assigned before they are first read. Reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mIdComanda: String
    lateinit var mStampanti: ArrayList<String>
    lateinit var mStampantiPreconto: ArrayList<String>

    lateinit var mUscite: ArrayList<Int>

    var mMenuAccordion: ExpandableLayout? = null
    var mRichiediAccordion: ExpandableLayout? = null
    var mChatAccordion: ExpandableLayout? = null

    var mExtraMenuBtn: ImageView? = null
    var mExtraMenuBtnPanel: View? = null

    var mInviaNoStampa: View? = null
    var mBtnRichiestaConto: View? = null
    var mMessaggio: EditText? = null

    var mMaxIdProg: Int = 0

    var mRichiediUscita1: View? = null
    var mRichiediUscita2: View? = null
    var mRichiediUscita3: View? = null
    var mRichiediUscita4: View? = null
    var mRichiediUscita5: View? = null
    var mRichiediUscita6: View? = null
    var mRichiediUscita7: View? = null
    var mRichiediUscita8: View? = null
    var mRichiediUscita9: View? = null
    var mRichiediUscitaAccordionBody: View? = null

    var mChatPrinter1: View? = null
    var mChatPrinter2: View? = null
    var mChatPrinter3: View? = null
    var mChatPrinter4: View? = null
    var mChatPrinter5: View? = null
    var mChatPrinter6: View? = null
    var mChatPrinter7: View? = null
    var mChatPrinter8: View? = null
    var mChatPrinter9: View? = null

    var mChiudeTavolo: View? = null
    var mOrdPrinter5: View? = null
    var mOrdPrinter6: View? = null
    var mOrdPrinter7: View? = null
    var mOrdPrinter8: View? = null
    var mOrdPrinter9: View? = null

    var mChatAccordionBody: View? = null
    var mBtnAzzeraComanda: ImageView? = null
    var mTextPrinter1: TextView? = null
    var mTextPrinter2: TextView? = null
    var mTextPrinter3: TextView? = null
    var mTextPrinter4: TextView? = null
    var mTextPrinter5: TextView? = null
    var mTextPrinter6: TextView? = null
    var mTextPrinter7: TextView? = null
    var mTextPrinter8: TextView? = null
    var mTextPrinter9: TextView? = null

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context is checked separately for each role. A host may implement OverlayLoader
        // without being a BaseActivity, and the reverse also holds. Either reference stays null
        // when its check fails.
        if (context is OverlayLoader) mOvlLoader = context
        if (context is BaseActivity) mParentBase = context
    }

    /**
     * Does nothing when the host is not an OverlayLoader. It shares the fade time with
     * hideOverlay, so both directions animate for the same duration.
     */
    fun showOverlay() { mOvlLoader?.let { AnimationUtil.showOverlay(it.getOverlay(), Constants.OVERLAY_FADE_TIME) }}
    fun hideOverlay() { mOvlLoader?.let { AnimationUtil.hideOverlay(it.getOverlay(), Constants.OVERLAY_FADE_TIME) }}

    /**
     * Delegates to doAddArticlesToComanda and returns its result unchanged.
     */
    fun addArticlesToComanda(articoliList: List<SelezionaArticoliFragment.ArticoliItem>) = doAddArticlesToComanda(articoliList)
}
