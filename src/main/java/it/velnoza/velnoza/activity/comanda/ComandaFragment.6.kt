package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.DeviceInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import kotlin.jvm.JvmStatic

class ComandaFragment: Fragment() {

    private var iLivelloCam: Int = 0

    private val TAG: String = ComandaFragment::class.java.simpleName

    @JvmField
    var mTavolo: Tavolo? = null

    private lateinit var mChatAccordion: ExpandableLayout
    private lateinit var mRichiediAccordion: ExpandableLayout
    private lateinit var mOrdAccordion: ExpandableLayout
    private lateinit var mMenuAccordion: ExpandableLayout

    private lateinit var mChatPrinter1: View
    private lateinit var mChatPrinter2: View
    private lateinit var mChatPrinter3: View
    private lateinit var mChatPrinter4: View
    private lateinit var mChatPrinter5: View
    private lateinit var mChatPrinter6: View
    private lateinit var mChatPrinter7: View
    private lateinit var mChatPrinter8: View
    private lateinit var mChatPrinter9: View
    private lateinit var mRichiediUscita1: View
    private lateinit var mRichiediUscita2: View
    private lateinit var mRichiediUscita3: View
    private lateinit var mRichiediUscita4: View
    private lateinit var mRichiediUscita5: View
    private lateinit var mRichiediUscita6: View
    private lateinit var mRichiediUscita7: View
    private lateinit var mRichiediUscita8: View
    private lateinit var mRichiediUscita9: View
    private lateinit var mExtraMenuBtn: ImageView

    private lateinit var mDuplicaBtn: Button

    private lateinit var lastItemsAdded: MutableList<ComandaItem>

    private lateinit var mRootView: View

    private lateinit var mChangePostoBtn: Button
    private lateinit var mBtnSpostaUscitaArrow: ImageView

    private lateinit var mBtnChat: View

    private lateinit var mInviaNoStampa: View
    private lateinit var mStampaPreconto: View
    private lateinit var mStampaScontrino: View
    private lateinit var mExtraMenuBtnPanel: View

    private lateinit var mBackArrow: ImageView

    lateinit var mDeliveryTime: TextView
    private lateinit var mPanelDelivery: RelativeLayout

    private lateinit var mRicercaClientiBtn: TextView
    private lateinit var mDataCliente: TextView
    private lateinit var mTotale: TextView

    private lateinit var mFrameRicercaFiltroCliente: LinearLayout
    private lateinit var mFrameCoperti: LinearLayout
    private lateinit var mFrameTotale: LinearLayout

    private lateinit var mBottomPanel: View
    private lateinit var mBtnAzzeraComanda: ImageView
    private lateinit var mBtnSpostaUscita: View
    private lateinit var mChiudeTavolo: View

    private lateinit var mBtnRichiestaUscita: View
    private lateinit var mTextRichiestaUscita: TextView
    private lateinit var mInviaComanda: View
    private lateinit var mBtnRichiestaConto: View

    private lateinit var mTextPrinter1: TextView
    private lateinit var mTextPrinter2: TextView
    private lateinit var mTextPrinter3: TextView
    private lateinit var mTextPrinter4: TextView
    private lateinit var mTextPrinter5: TextView
    private lateinit var mTextPrinter6: TextView
    private lateinit var mTextPrinter7: TextView
    private lateinit var mTextPrinter8: TextView
    private lateinit var mTextPrinter9: TextView
    private lateinit var mMessaggio: EditText

    /**
     * Sets the visibility and click handlers of the header and bottom controls. Logins whose name
     * starts with "KDS_" get a reduced layout that hides every ordering, printing and billing
     * action. This must run after all the lateinit views are bound, or the first access throws
     * UninitializedPropertyAccessException.
     */
    private fun setHeaderButtons() {
        val loggedUser = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity as Context?)
        // Kitchen display (KDS) logins get a reduced header
        if (loggedUser != null && loggedUser.startsWith("KDS_")) {
            hideFloatingButton()
            mTextRichiestaUscita.setText(R.string.btnUscitaPronta)
            mInviaNoStampa.visibility = View.GONE
            mBtnRichiestaConto.visibility = View.GONE
            mDuplicaBtn.visibility = View.GONE
            mChangePostoBtn.visibility = View.GONE
            mBtnAzzeraComanda.visibility = View.GONE
            mBottomPanel.visibility = View.GONE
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
            // GONE alone is not enough for these three panels. Their layout height is also forced
            // to 0, so the parent does not reserve their space. They are not restored here, so a
            // later non-KDS pass would not bring the height back.
            mPanelDelivery.layoutParams.height = 0
            mFrameRicercaFiltroCliente.layoutParams.height = 0
            mFrameCoperti.layoutParams.height = 0
        }
        mBackArrow.setOnClickListener {
            // When checkIfComandaToSend() is true and the host is a ComandaActivity, goBack()
            // decides what to do with the pending order. Otherwise the table is released over the
            // network and the activity is closed. The else branch casts to ComandaActivity without
            // checking the type, so a different host activity throws ClassCastException there.
            if (checkIfComandaToSend() && activity is ComandaActivity) {
                val cActivity : ComandaActivity = activity as ComandaActivity
                cActivity.goBack()
            } else {
                val cActivity: ComandaActivity = activity as ComandaActivity
                cActivity.disimpegnaTavoloFromNetwork(mTavolo)
                requireActivity().finish()
            }
        }
        mInviaNoStampa.setOnClickListener {
            try {
                // The delivery time is copied from the on-screen field into the table before
                // sending. sendReceiveComanda then sees the value currently typed, not the one
                // that was loaded. Any failure, including a null mTavolo, is only printed and the
                // click does nothing.
                mTavolo!!.timeDelivery = mDeliveryTime.text.toString()
                // "NO" sends the order without printing. The "Invia comanda" button below passes
                // "SI" for the printed variant.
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
                // Only levels below 4 may print the receipt, so level 4 and above get an error
                // snackbar. This uses the field iLivelloCam, which defaults to 0 and therefore
                // passes unless it is set elsewhere.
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
            // Unlike the receipt button, this check reads the level live from SessionManager. A
            // null session or null level is treated as allowed. Levels 4 and above are refused.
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
                            sendChiudeTavolo()
                        }
                        .onNegative { _, _ ->
                        }
                        .build()
                // Both dialog buttons share the OK background and white text. The negative
                // button's width is fixed to 120 dp, and its LayoutParams are reassigned so the
                // new width takes effect.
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
        mInviaComanda.setOnClickListener {
            try {
                mTavolo!!.timeDelivery = mDeliveryTime.text.toString()
                sendReceiveComanda("SI")
            }
            catch (th: Throwable) {
                th.printStackTrace()
            }
        }
        mExtraMenuBtn.setOnClickListener {
            // The order accordion is always collapsed first, so the order panel and the extra menu
            // are never open together.
            mOrdAccordion.collapse()
            if (mMenuAccordion.isExpanded) {
                Log.v(TAG, "-- mMenuAccordion expanded")
                mMenuAccordion.collapse()
                // Each toggle rotates the arrow by a relative 180 degrees over 200 ms. The arrow's
                // direction therefore depends on every toggle going through this path. A collapse
                // or expand from elsewhere, like the collapse of mOrdAccordion above, does not
                // rotate it.
                mExtraMenuBtn.animate().rotationBy(180.0f).duration = 200
            } else {
                Log.v(TAG, "-- mMenuAccordion collapsed")
                mExtraMenuBtn.animate().rotationBy(180.0f).duration = 200
                mMenuAccordion.expand()
            }
        }
        // Same toggle as mExtraMenuBtn, so tapping the panel or the arrow behaves identically.
        // Both handlers must stay in sync.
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
        mBtnRichiestaUscita.setOnClickListener {
            if (mRichiediAccordion.isExpanded) {
                mRichiediAccordion.collapse()
            } else {
                // The exit buttons are recomputed from the current data each time the accordion
                // opens, not once at setup.
                enableUscite()
                mRichiediAccordion.expand()
            }
        }
        mBtnChat.setOnClickListener {
            if (mChatAccordion.isExpanded) {
                mChatAccordion.collapse()
            } else {
                // The printer buttons are rebuilt from SessionManager's printer list each time the
                // chat accordion opens.
                enablePrinters()
                mChatAccordion.expand()
            }
        }
        mBtnRichiestaConto.setOnClickListener {
            var idComanda: Int? = null
            // The order id is a string on the table. A non-numeric string becomes null through
            // toIntOrNull, and null, 0 and negative ids all fall to the "function not available"
            // toast. For example, "12" opens the confirmation and "0" or "abc" do not.
            if (mTavolo != null && mTavolo?.getSIdComanda() != null) {
                idComanda = mTavolo?.getSIdComanda()?.toIntOrNull()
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
                Util.catchedToastMessage(activity as Context?, err, Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * Configures the nine chat/message buttons. A KDS login gets a single button that sends to the
     * "*KDS_" target. Any other login gets one button per configured printer.
     */
    private fun enablePrinters() {
        val loggedUser = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity as Context?)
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
            // Every button is first greyed and its listener removed. Only the printers present in
            // the list are then re-enabled, so a shorter list than last time leaves the extra
            // buttons disabled.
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
            setMStampanti(SessionManager.instance(activity as Context?)!!.listStampanti)
            setMStampantiPreconto(SessionManager.instance(activity as Context?)!!.listStampantiPreconto)
            // The labels read indexes 0 to 8 directly, so the printer list must hold at least nine
            // entries. A shorter list throws IndexOutOfBoundsException here.
            mTextPrinter1.text = getMStampanti()!![0]
            mTextPrinter2.text = getMStampanti()!![1]
            mTextPrinter3.text = getMStampanti()!![2]
            mTextPrinter4.text = getMStampanti()!![3]
            mTextPrinter5.text = getMStampanti()!![4]
            mTextPrinter6.text = getMStampanti()!![5]
            mTextPrinter7.text = getMStampanti()!![6]
            mTextPrinter8.text = getMStampanti()!![7]
            mTextPrinter9.text = getMStampanti()!![8]
            // The loop enables a button for each index up to 8. Entries beyond the ninth have no
            // button and are ignored. The code passed to sendMessaggio is the 1-based position, so
            // index 0 sends "1".
            for (i in getMStampanti()!!.indices) {
                if (i == 0) {
                    mChatPrinter1.setBackgroundResource(R.drawable.bg_button_light)
                    // The text turns white only on enabled buttons. Disabled ones keep the colour
                    // they had before.
                    mTextPrinter1.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter1.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![0],
                            "1",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 1) {
                    mChatPrinter2.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter2.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter2.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![1],
                            "2",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 2) {
                    mChatPrinter3.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter3.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter3.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![2],
                            "3",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 3) {
                    mChatPrinter4.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter4.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter4.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![3],
                            "4",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 4) {
                    mChatPrinter5.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter5.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter5.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![4],
                            "5",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 5) {
                    mChatPrinter6.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter6.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter6.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![5],
                            "6",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 6) {
                    mChatPrinter7.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter7.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter7.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![6],
                            "7",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 7) {
                    mChatPrinter8.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter8.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter8.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![7],
                            "8",
                            mMessaggio.text.toString()
                        )
                    }
                } else if (i == 8) {
                    mChatPrinter9.setBackgroundResource(R.drawable.bg_button_light)
                    mTextPrinter9.setTextColor(Color.parseColor("#FFFFFF"))
                    mChatPrinter9.setOnClickListener {
                        sendMessaggio(
                            getMStampanti()!![8],
                            "9",
                            mMessaggio.text.toString()
                        )
                    }
                }
            }
        }
    }

    /**
     * Configures the nine exit-request buttons from getMUscite(). All of them are reset to grey
     * with no listener, then the ones matching an exit number are enabled.
     */
    private fun enableUscite() {
        var keepNumeroUsciteCatgorie = false
        val loggedUser = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity as Context?)
        if (loggedUser != null && loggedUser.startsWith("KDS_")) {
            keepNumeroUsciteCatgorie = true
            mTextRichiestaUscita.setText(R.string.btnUscitaPronta)
        }

        // The reset comes before enabling so that exits that disappeared since the last opening
        // cannot still be tapped.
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
        val size = getMUscite().size
        for (i in 0 until size) {
            var numeroUscita: Int = getMUscite()[i]
            // KDS logins number the exits by position
            if (keepNumeroUsciteCatgorie) numeroUscita = i+1
            // Only numbers 1 to 9 map to a button. Other values are skipped silently. A duplicate
            // number just enables the same button again.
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

    companion object {

        /**
         * Packs the two optional strings into the arguments Bundle under "param1" and "param2", so
         * they survive fragment recreation. Null values are stored as null.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment {
            val fragment = ComandaFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }


}
