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

class ComandaFragment_KDS : Fragment() {

    val TAG: String = ComandaFragment_KDS::class.java.simpleName

    var mTavolo: Tavolo? = null

    private var mMsgBase: Rec_ResponseImpegnaBlocca? = null

    private var mListComande: ListComande? = null

    private var mCurrentCliente: Clienti? = null

    private lateinit var mHandler: Handler

    lateinit var mRootView: View

    private var mTitleChat: TextView? = null

    private var mChat_text: TextView? = null

    private var mStampaScontrino: View? = null


    private var mChatAccordionBody: View? = null


    private var mRichiediUscitaAccordionBody: View? = null


    private var mOrdAccordionBody: View? = null

    private var mChangeQtaPanel: View? = null
    var mBottomPanel: View? = null

    private var mBtnSpostaUscita: View? = null

    private var mBtnSpostaUscitaArrow: ImageView? = null

    private var mSpostaUscitaAccordion: ExpandableLayout? = null

    private fun initFragment(arguments: Bundle?) {

        try {

            setHeaderButtons()

            // With no bundle passed in, the fragment's own arguments are used; requireArguments()
            // throws if there are none, and the catch below turns that into the generic error
            // snackbar.
            val dataBundle = arguments ?: requireArguments()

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
                mChat_text!!.text = mMsgBase!!.extra1
            }

            // Without a table the header and order list are skipped, but the panels below are
            // still set up.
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

                mChatAccordionBody!!.visibility = View.VISIBLE

                mRichiediUscitaAccordionBody!!.visibility = View.VISIBLE

                // Mostra elenco prodotti/piatti ordinati per la comanda
                mOrdAccordionBody!!.visibility = View.VISIBLE

            }, 100)


        } catch (e: Exception) {
            // Any failure above ends up here, including a null from any !! and an uninitialised
            // mHandler. Steps after the failing one are skipped.
            AnimationUtil.showErrorSnackBar(mRootView, "ERROR ###")
        }
    }


    /**
     *  BOTTOM PANEL OPZIONI
     *  */

    private fun initBottomPanel() {
        // Init dell'animazione
        AnimationUtil.initBottomPanel(mBottomPanel!!)

        // A tap on the outer bottom panel area, outside the quantity panel, closes the bottom
        // panel.
        mBottomPanel!!.setOnClickListener {
            hideBottomPanel()
        }
        // This empty listener keeps taps inside the quantity panel from reaching the outer panel's
        // listener, so they do not close it.
        mChangeQtaPanel!!.setOnClickListener {}

        initSpostaUscita()
    }

    /**
     *  Opzione "Sposta/Uscita"
     * */
    private fun initSpostaUscita() {
        mBtnSpostaUscita!!.setOnClickListener {

            if(mSpostaUscitaAccordion!!.isExpanded){

                // rotationBy adds 180 degrees to the current angle, so each tap flips the arrow
                // whatever its direction.
                mBtnSpostaUscitaArrow!!.animate().rotationBy(180F).setDuration(200)

                mSpostaUscitaAccordion!!.collapse()
            }else{

                mBtnSpostaUscitaArrow!!.animate().rotationBy(180F).setDuration(200)

                mSpostaUscitaAccordion!!.expand()
            }


        }
    }

    /**
     * The floating button is shown before the panel hide animation starts.
     */
    fun hideBottomPanel(){
        showFloatingButton()
        AnimationUtil.hideBottomPanel(mBottomPanel!!)
    }

}
