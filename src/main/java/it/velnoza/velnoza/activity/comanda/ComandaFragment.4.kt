package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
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
import it.velnoza.velnoza.R
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Util

class ComandaFragment: androidx.fragment.app.Fragment() {

    /**
     * Set only in onCreateView, where it gets the newly inflated layout, and kept as the root for
     * all lookups. It is public and nullable, so callers must handle the time before inflation or
     * a failed inflation.
     */
    var mRootView: View? = null

    /**
     * Every view field starts null and is filled only by onCreateView, so each one is valid only
     * after that method has run.
     */
    private var mNumCoperti: EditText? = null
    private var mMessaggio: EditText? = null
    private var mTavoloSala: TextView? = null
    /**
     * Public so code outside this fragment can read or set the delivery time text. It is null
     * until onCreateView has bound it.
     */
    var mDeliveryTime: TextView? = null
    private var mList: RecyclerView? = null
    private var mTitleChat: TextView? = null
    private var mRicercaFiltroClienteBtn: TextView? = null
    private var mFrameRicercaFiltroCliente: LinearLayout? = null
    private var mChat_text: TextView? = null
    private var mRicercaClientiBtn: TextView? = null
    private var mDataCliente: TextView? = null
    private var mTextRichiestaUscita: TextView? = null
    private var mChatAccordion: ExpandableLayout? = null
    private var mChangePostoBtn: Button? = null
    /**
     * Public, and null until onCreateView runs. Callers outside the fragment must check for null.
     */
    var mBottomPanel: View? = null
    private var mChiudeTavolo: View? = null
    private var mBtnSpostaUscita: View? = null
    private var mChatAccordionBody: View? = null

    private var mPanelDelivery: RelativeLayout? = null
    private var mChangeQtaPanel: View? = null
    private var mBtnRichiestaUscita: View? = null
    private var mBtnRichiestaConto: View? = null
    private var mBtnChat: View? = null
    private var mInviaComanda: View? = null
    private var mInviaNoStampa: View? = null
    private var mExtraMenuBtn: ImageView? = null
    private var mBtnSpostaUscitaArrow: ImageView? = null
    private var mBackArrow: ImageView? = null
    private var mExtraMenuBtnPanel: View? = null
    private var mMenuAccordion:ExpandableLayout? = null
    private var mStampaPreconto: View? = null
    private var mStampaScontrino: View? = null
    private var mBtnAzzeraComanda: ImageView? = null
    private var mLessBtn: ImageView? = null
    private var mMoreBtn: ImageView? = null
    private var mChangeQtaLess: ImageView? = null
    private var mChangeQtaMore: ImageView? = null
    private var mChangeQtaDesc: TextView? = null
    private var mChangeQtaQta: TextView? = null
    private var mChangeQtaDone: TextView? = null
    private var mDuplicaBtn: Button? = null
    private var mFrameCoperti: LinearLayout? = null
    private var mFrameTotale: LinearLayout? = null
    private var mTotale: TextView? = null
    private var mNoteComanda: TextView? = null

    private var mSpostaUscitaAccordion: ExpandableLayout? = null
    private var mSpostaUscita1: View? = null
    private var mSpostaUscita2: View? = null
    private var mSpostaUscita3: View? = null
    private var mSpostaUscita4: View? = null
    private var mSpostaUscita5: View? = null
    private var mSpostaUscita6: View? = null
    private var mSpostaUscita7: View? = null
    private var mSpostaUscita8: View? = null
    private var mSpostaUscita9: View? = null

    private var mChatPrinter1: View? = null
    private var mChatPrinter2: View? = null
    private var mChatPrinter3: View? = null
    private var mChatPrinter4: View? = null
    private var mChatPrinter5: View? = null
    private var mChatPrinter6: View? = null
    private var mChatPrinter7: View? = null
    private var mChatPrinter8: View? = null
    private var mChatPrinter9: View? = null

    private var mTextPrinter1: TextView? = null
    private var mTextPrinter2: TextView? = null
    private var mTextPrinter3: TextView? = null
    private var mTextPrinter4: TextView? = null
    private var mTextPrinter5: TextView? = null
    private var mTextPrinter6: TextView? = null
    private var mTextPrinter7: TextView? = null
    private var mTextPrinter8: TextView? = null
    private var mTextPrinter9: TextView? = null

    private var mRichiediAccordion: ExpandableLayout? = null
    private var mRichiediUscitaAccordionBody: View? = null
    private var mRichiediUscita1: View? = null
    private var mRichiediUscita2: View? = null
    private var mRichiediUscita3: View? = null
    private var mRichiediUscita4: View? = null
    private var mRichiediUscita5: View? = null
    private var mRichiediUscita6: View? = null
    private var mRichiediUscita7: View? = null
    private var mRichiediUscita8: View? = null
    private var mRichiediUscita9: View? = null

    private var mOrdAccordion: ExpandableLayout? = null
    private var mOrdAccordionBody: View? = null
    private var mOrdPrinter1: View? = null
    private var mOrdPrinter2: View? = null
    private var mOrdPrinter3: View? = null
    private var mOrdPrinter4: View? = null
    private var mOrdPrinter5: View? = null
    private var mOrdPrinter6: View? = null
    private var mOrdPrinter7: View? = null
    private var mOrdPrinter8: View? = null
    private var mOrdPrinter9: View? = null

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
     * Follows the runtime class, so a subclass logs under its own name.
     */
    val TAG: String = javaClass.simpleName

    // Looks up the layout's views; a missing required view ends in the error snackbar
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        android.util.Log.v(TAG, "-- init fragment called")

        try {
            // Inflate runs first so the lookups below have a root; if it throws, mRootView stays
            // null, the snackbar gets a null view and this method returns null.
            mRootView = inflater.inflate(R.layout.comanda_fragment, container, false)

            // Lookups written as "as Type" are required: a missing id gives null and the cast
            // throws, which jumps to the catch below. Lookups without a cast just leave the field
            // null, so a missing view surfaces later at first use instead of here.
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
            // The field is a plain View, but the cast still demands a LinearLayout in the layout.
            // Any other widget type raises ClassCastException, which the same catch handles.
            mStampaPreconto = mRootView?.findViewById<View>(R.id.frag_comanda_stampapreconto_cmd) as LinearLayout
            mStampaScontrino = mRootView?.findViewById<View>(R.id.frag_comanda_stampascontrino_cmd) as LinearLayout
            mChiudeTavolo = mRootView?.findViewById<View>(R.id.frag_comanda_chiudetavolo_cmd) as LinearLayout
            mInviaNoStampa = mRootView?.findViewById<View>(R.id.frag_comanda_nostampaordine_cmd) as LinearLayout
            mExtraMenuBtnPanel = mRootView?.findViewById(R.id.frag_comanda_open_extra_cmd_panel)
            mExtraMenuBtn = mRootView?.findViewById<View>(R.id.frag_comanda_open_extra_cmd) as ImageView
            mMenuAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_extra_cmd_accordion) as ExpandableLayout
            mTextRichiestaUscita = mRootView?.findViewById<View>(R.id.txt_comanda_richiesta_uscita) as TextView
            mBtnRichiestaUscita = mRootView?.findViewById(R.id.frag_comanda_richiesta_uscita)
            mBtnRichiestaConto = mRootView?.findViewById(R.id.frag_comanda_richiesta_conto)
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
            mChangePostoBtn = mRootView?.findViewById(R.id.frag_comanda_change_posto)
            mBtnSpostaUscita = mRootView?.findViewById(R.id.frag_comanda_sposta_uscita_btn)
            mBtnSpostaUscitaArrow = mRootView?.findViewById<View>(R.id.frag_comanda_sposta_uscita_btn_arrow) as ImageView
            mSpostaUscitaAccordion = mRootView?.findViewById<View>(R.id.frag_comanda_sposta_uscita_accordion) as ExpandableLayout
            // The nine slots map one to one onto ids _1 to _9 and use the generic form without a
            // cast, so any of them may be null when the layout defines fewer slots.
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

            // Chat printer rows and their labels pair by index: mChatPrinterN goes with
            // mTextPrinterN. Keep both groups at the same count when adding or removing slots.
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

            // Only the accordion itself is a required cast here. The body and the nine request
            // slots are optional lookups like the other numbered groups.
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
            // Ord printer rows pair by index with the mOrdTextPrinterN labels below, just as the
            // chat printer groups do.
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

            // All views are bound before this point, so initFragment can use any of them. If the
            // activity is no longer alive, the fields stay bound but setup is skipped and the bare
            // layout is returned.
            if (Util.isActivityAlive(activity)) {
                initFragment(savedInstanceState)
            }
        }
        catch (ex: Exception) {
            // A failure partway through leaves the earlier fields assigned and the later ones
            // null, or still holding values from a previous onCreateView. Code that runs after
            // this must not assume every field is set. The exception is dropped without logging,
            // so the snackbar text is the only trace.
            AnimationUtil.showErrorSnackBar(mRootView, "ERROR ###")
        }

        // The view is returned even after an error, so the fragment can show a layout that is only
        // partly bound and not initialized.
        return mRootView
    }

}
