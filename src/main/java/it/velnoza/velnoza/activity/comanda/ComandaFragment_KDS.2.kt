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
 * Kotlin fragment holding the view references and state for an order screen; views are nullable
 * because they exist only once the layout is bound.
 */
class ComandaFragment_KDS : Fragment() {

    lateinit var mHandler: Handler

    private var mOvlLoader: OverlayLoader? = null

    var mMaxIdProg = 0

    var currentWidth = 0f

    var mChiudeTavolo: View? = null

    var mBtnReset: View? = null

    var mExtraMenuBtn: ImageView? = null

    var mBtnAzzeraComanda: ImageView? = null

    var mExtraMenuBtnPanel: View? = null

    var mRichiediAccordion: ExpandableLayout? = null

    var mMenuAccordion: ExpandableLayout? = null

    var mMessaggio: EditText? = null

    var mRichiediUscitaAccordionBody: View? = null

    var mRichiediUscita1: View? = null

    var mRichiediUscita2: View? = null

    var mRichiediUscita3: View? = null

    var mRichiediUscita4: View? = null

    var mRichiediUscita5: View? = null

    var mRichiediUscita6: View? = null

    var mRichiediUscita7: View? = null

    var mRichiediUscita8: View? = null

    var mRichiediUscita9: View? = null

    var mChatAccordion: ExpandableLayout? = null

    var mChatAccordionBody: View? = null

    var mChatStdMessage1: View? = null

    var mChatStdMessage2: View? = null

    var mChatStdMessage3: View? = null

    var mChatPrinter1: View? = null

    var mChatPrinter2: View? = null

    var mChatPrinter3: View? = null

    var mChatPrinter4: View? = null

    var mChatPrinter5: View? = null

    var mChatPrinter6: View? = null

    var mChatPrinter7: View? = null

    var mChatPrinter8: View? = null

    var mChatPrinter9: View? = null

    var mOrdPrinter4: View? = null

    var mOrdPrinter5: View? = null

    var mOrdPrinter6: View? = null

    var mOrdPrinter7: View? = null

    var mOrdPrinter8: View? = null

    var mOrdPrinter9: View? = null

    var mInviaNoStampa: View? = null

    var mTextPrinter1: TextView? = null

    var mTextPrinter2: TextView? = null

    var mTextPrinter3: TextView? = null

    var mTextPrinter4: TextView? = null

    var mTextPrinter5: TextView? = null

    var mTextPrinter6: TextView? = null

    var mTextPrinter7: TextView? = null

    var mTextPrinter8: TextView? = null

    var mTextPrinter9: TextView? = null

    var mTextStdChat1: TextView? = null

    var mTextStdChat2: TextView? = null

    var mTextStdChat3: TextView? = null

    /**
     * Must be assigned before first read; reading an unassigned lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mIdComanda: String

    /**
     * Same lateinit rule applies to the lists below; an empty list is valid, an unassigned one is
     * not.
     */
    lateinit var mUscite: ArrayList<Int>

    lateinit var mStampanti: ArrayList<String>

    lateinit var mStampantiPreconto: ArrayList<String>

    var mParentBase: BaseActivity? = null

    /**
     * No-op when the fragment is not attached to a BaseActivity.
     */
    fun hideFloatingButton() {
        if (mParentBase != null) {
            mParentBase!!.hideFab()
        }
    }

    /**
     * Passes null to showFab, leaving the choice of button content to the activity.
     */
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
     * Both collaborators are optional: a host that is not an OverlayLoader or BaseActivity leaves
     * the field null, and every caller below then does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The same context can satisfy both checks, so these are separate ifs rather than an else
        // chain.
        if (context is OverlayLoader) {
            mOvlLoader = context
        }
        if (context is BaseActivity) {
            mParentBase = context
        }
    }

    /**
     * Fade duration comes from Constants.OVERLAY_FADE_TIME so show and hide animate over the same
     * time.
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
     * Public entry point that only forwards the selected articles; an empty list is passed through
     * unchanged.
     */
    fun addArticlesToComanda(articoliList: List<SelezionaArticoliFragment.ArticoliItem>) {
        doAddArticlesToComanda(articoliList)
    }

}
