package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.ListComande
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.util.AnimationUtil

class ComandaFragment : Fragment() {

    internal val TAG = ""
    private var mListComande: ListComande? = null
    private var mSpostaUscitaAccordion: ExpandableLayout? = null
    private var mChatAccordionBody: View? = null
    private var mOrdAccordionBody: View? = null
    private var mRichiediUscitaAccordionBody: View? = null
    private lateinit var mBtnSpostaUscita: View
    private lateinit var mBtnSpostaUscitaArrow: ImageView
    private var mMsgBase: Rec_ResponseImpegnaBlocca? = null
    var mTavolo: Tavolo? = null
    private var mCurrentCliente: Clienti? = null
    private var mTitleChat: TextView? = null
    private var mChat_text: TextView? = null
    private var iLivelloCam: Int = 0
    private var mHandler: Handler? = null
    internal lateinit var mRootView: View
    internal lateinit var mBottomPanel: View
    private var mChangeQtaPanel: View? = null

    private fun initFragment(savedInstanceState: Bundle?) {
        try {
            setHeaderButtons()
            // A saved state bundle takes priority over the fragment arguments, so on recreation
            // the values are reloaded from what was saved rather than from the original launch
            // arguments.
            val args = savedInstanceState ?: requireArguments()
            mMsgBase = args.getSerializable("rec_responseimpegnablocca") as Rec_ResponseImpegnaBlocca?
            mTavolo = args.getSerializable("tavolo") as Tavolo?
            mListComande = args.getSerializable("list_comande") as ListComande?
            iLivelloCam = args.getSerializable("livello") as Int
            // Starts from an empty client each time; it is not restored from the bundle.
            mCurrentCliente = Clienti()
            mTitleChat!!.setText(R.string.text_messages)

            Log.v(TAG, "-- ComandaActivity (Tavolo): $mTavolo")
            Log.v(TAG, "-- ComandaActivity (ListComande): $mListComande")

            if (mMsgBase!!.extra1 != null) {
                mChat_text!!.text = mMsgBase!!.extra1
            }
            // Without a table, the header and order list are skipped, but the bottom, exit-request
            // and chat panels are still set up.
            if (mTavolo != null) {
                setHeaderInfo()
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

    private fun initBottomPanel() {
        AnimationUtil.initBottomPanel(mBottomPanel)
        mBottomPanel.setOnClickListener { hideBottomPanel() }
        // An empty listener consumes taps on the quantity panel so they do not reach the bottom
        // panel, whose click hides it.
        mChangeQtaPanel!!.setOnClickListener { }
        initSpostaUscita()
    }

    private fun initSpostaUscita() {
        mBtnSpostaUscita!!.setOnClickListener(View.OnClickListener {
            // Both branches rotate the arrow by 180 degrees, so its direction flips with each
            // expand or collapse.
            if (mSpostaUscitaAccordion!!.isExpanded()) {
                mBtnSpostaUscitaArrow!!.animate().rotationBy(180f).setDuration(200)
                mSpostaUscitaAccordion!!.collapse()
            } else {
                mBtnSpostaUscitaArrow!!.animate().rotationBy(180f).setDuration(200)
                mSpostaUscitaAccordion!!.expand()
            }
        })
    }

    fun hideBottomPanel() {
        showFloatingButton()
        AnimationUtil.hideBottomPanel(mBottomPanel)

    }

}
