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

class ComandaFragment_KDS : Fragment() {
    /**
     * lateinit properties throw UninitializedPropertyAccessException if read before assignment.
     * This view, the table, the delivery-time view, the bottom panel and the parent activity must
     * all be set before any code touches them.
     */
    lateinit var mRootView: View
    val TAG = "ComandaFragment_KDS"
    /**
     * Nullable, so the fragment can exist without a listener. Calls must go through a null check.
     */
    private var mListener: OnCompleteFragmentInteractionListener? = null
    private var mParam1: String? = null
    private var mParam2: String? = null
    lateinit var mTavolo: Tavolo
    var mComandaItemList: MutableList<ComandaItem>? = null
    /**
     * Non-null and empty at creation, unlike mComandaItemList, which stays null until assigned.
     */
    var lastItemsAdded: MutableList<ComandaItem> = mutableListOf()
    var mAdapter: ComandaListAdapter? = null
    var mLayoutManager: RecyclerView.LayoutManager? = null
    var mListComande: ListComande? = null
    var mMsgBase: Rec_ResponseImpegnaBlocca? = null
    var mList: RecyclerView? = null
    var mFrameTotale: LinearLayout? = null
    var mFrameRicercaFiltroCliente: LinearLayout? = null

    var mTextRichiestaUscita : TextView? = null

    var mBtnChat: View? = null

    var mPanelDelivery: RelativeLayout? = null
    private var mIndirizzo: EditText? = null
    private var mMessaggio: EditText? = null
    private var mNomeAttivita: EditText? = null

    var  mTotale : TextView? = null
    var  mChat_text : TextView? = null
    var  mNoteComanda : TextView? = null
    var  mTavoloSala : TextView? = null
    lateinit var  mDeliveryTime : TextView
    var  mStampaPreconto : View? = null
    var  mStampaScontrino : View? = null
    var  mInviaNoStampa : View? = null
    var  mInviaComanda : View? = null
    var mNumCoperti  : EditText? = null
    var mFrameCoperti : LinearLayout? = null

    var mSpostaUscita1 : View? = null
    var mSpostaUscita2 : View? = null
    var mSpostaUscita3 : View? = null
    var mSpostaUscita4 : View? = null
    var mSpostaUscita5 : View? = null
    var mSpostaUscita6 : View? = null
    var mSpostaUscita7 : View? = null
    var mSpostaUscita8 : View? = null
    var mSpostaUscita9 : View? = null

    var mSpostaUscitaAccordion : ExpandableLayout? = null

    var mTitleChat : TextView? = null


    var mOrdPrinter1  : View? = null
    var mOrdPrinter2  : View? = null
    var mOrdPrinter3  : View? = null
    var mOrdPrinter4  : View? = null
    var mOrdTextPrinter1  : TextView? = null
    var mOrdTextPrinter2  : TextView? = null
    var mOrdTextPrinter3  : TextView? = null
    var mOrdTextPrinter4  : TextView? = null
    var mOrdAccordion  : ExpandableLayout? = null

    var mRicercaClientiBtn : TextView? = null
    var mDataCliente : TextView? = null
    var mChiudeTavolo : View? = null
    private var mCurrentCliente : Clienti? = null

    var mTextPrinter1 : TextView? = null
    var mTextPrinter2 : TextView? = null
    var mTextPrinter3 : TextView? = null
    var mTextPrinter4 : TextView? = null
    var mTextPrinter5 : TextView? = null
    var mTextPrinter6 : TextView? = null
    var mTextPrinter7 : TextView? = null
    var mTextPrinter8 : TextView? = null
    var mTextPrinter9 : TextView? = null

    private var mOrdPrinter5: View? = null
    private var mOrdPrinter6: View? = null
    private var mOrdPrinter7: View? = null
    private var mOrdPrinter8: View? = null
    private var mOrdPrinter9: View? = null
    var mOrdTextPrinter5 : TextView? = null
    var mOrdTextPrinter6 : TextView? = null
    var mOrdTextPrinter7 : TextView? = null
    var mOrdTextPrinter8 : TextView? = null
    var mOrdTextPrinter9 : TextView? = null
    var mOrdAccordionBody : View? = null

    var mBackArrow  : ImageView? = null
    var mRicercaFiltroClienteBtn : TextView? = null
    var mDuplicaBtn : Button? = null

    private var mRichiediUscita1: View? = null
    private var mRichiediUscita2: View? = null
    private var mRichiediUscita3: View? = null
    private var mRichiediUscita4: View? = null
    private var mRichiediUscita5: View? = null
    private var mRichiediUscita6: View? = null
    private var mRichiediUscita7: View? = null
    private var mRichiediUscita8: View? = null
    private var mRichiediUscita9: View? = null
    var mRichiediUscitaAccordionBody : View? = null
    private var mRichiediAccordion : ExpandableLayout? = null

    private var mChatStdMessage1 : View? = null
    private var mChatStdMessage2 : View? = null
    private var mChatStdMessage3 : View? = null

    private var mTextStdChat1: TextView? = null
    private var mTextStdChat2: TextView? = null
    private var mTextStdChat3: TextView? = null
    private var mChatAccordion: ExpandableLayout? = null
    var mChatAccordionBody  : View? = null
    lateinit var mBottomPanel : View
    var mMoreBtn : ImageView? = null
    var mLessBtn: ImageView? = null
    var mChangeQtaDesc : TextView? = null
    var mChangeQtaQta  : TextView? = null
    var mChangeQtaMore  : ImageView? = null
    var mChangeQtaLess  : ImageView? = null
    private var mChangeQtaPanel  : View? = null
    var mChangeQtaDone : TextView? = null
    private var mBtnReset : View? = null
    /**
     * Starts at 0, the value in effect before any item is counted.
     */
    private var mMaxIdProg : Int = 0
    var isBottomPanelVisible : Boolean = false
    var mBtnAzzeraComanda: ImageView? = null
    var mExtraMenuBtn: ImageView? = null
    var mExtraMenuBtnPanel: View? = null
    var mMenuAccordion: ExpandableLayout? = null

    /**
     * Flag that is false until an operation marks itself as running. It starts false so the first
     * operation can proceed.
     */
    private var prvIsWorking = false
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment. This
     * must be a thread with a Looper, normally the main thread, or construction throws.
     */
    private var mHandler: Handler = Handler()



    var mOvlLoader : OverlayLoader? = null

    var mBtnSpostaUscita : View? = null
    var mBtnSpostaUscitaArrow : ImageView? = null

    private lateinit var mParentBase : BaseActivity
    /**
     * Exit and printer lists start empty and are filled later. Code that reads them must handle
     * the empty case.
     */
    var  mUscite  =  ArrayList<Int>()
    var  mStampanti  = ArrayList<String>()
    var  mStampantiPreconto  = ArrayList<String>()

    var  mBtnUscitaPronta  : View? = null
    /**
     * Starting width, a Float, in effect until it is changed.
     */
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
     * Kept as a String and initialised to "-1", so it is never null before being assigned.
     */
    private var mIdComanda: String = "-1"

    /**
     * Callback the hosting component implements to receive the result of an operation from this
     * fragment, identified by an integer code.
     */
    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    companion object {
        // the fragment initialization parameters
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        /**
         * Request code for the barcode result. It must differ from every other request code this
         * fragment uses, so the returned result can be matched to its request.
         */
        private val BARCODE_REQUEST = 11

        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment_KDS {
            // Parameters go into the arguments Bundle rather than constructor fields, so the
            // system can restore them when it recreates the fragment after a configuration change
            // or process death.
            val fragment = ComandaFragment_KDS()
            // Either parameter may be null; putString stores the null and a later getString
            // returns null for that key.
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
