package it.velnoza.velnoza.activity.comanda

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.DeviceInfo
import it.velnoza.velnoza.util.Util

class ComandaFragment_KDS : Fragment() {

    private var mTotale: TextView? = null
    @JvmField
    var mDeliveryTime: TextView? = null
    private var mInviaNoStampa: View? = null
    private var mStampaPreconto: View? = null
    private var mInviaComanda: View? = null
    private var mBtnUscitaPronta: View? = null
    private var mChiudeTavolo: View? = null
    private var mExtraMenuBtn: ImageView? = null
    private var mExtraMenuBtnPanel: View? = null
    private var mBtnAzzeraComanda: ImageView? = null
    private var mBtnSpostaUscita: View? = null
    private var mBtnSpostaUscitaArrow: ImageView? = null
    private var mDataCliente: TextView? = null
    private var mFrameCoperti: LinearLayout? = null
    private var mFrameRicercaFiltroCliente: LinearLayout? = null
    private var mRicercaClientiBtn: TextView? = null
    private var mPanelDelivery: RelativeLayout? = null
    private var mFrameTotale: LinearLayout? = null
    var mMessaggio: EditText? = null
    private var mBtnChat: View? = null
    private var mBtnReset: View? = null
    private var mDuplicaBtn: Button? = null
    private var mBackArrow: ImageView? = null
    private var mBottomPanel: View? = null

    var mChatAccordion: ExpandableLayout? = null
    // Chat labels buttons
    var mTextStdChat1: TextView? = null
    var mTextStdChat2: TextView? = null
    var mTextStdChat3: TextView? = null
    // Chat frames
    var mChatStdMessage1: View? = null
    var mChatStdMessage2: View? = null
    var mChatStdMessage3: View? = null
    // Chat Printers button
    var mTextPrinter1: TextView? = null
    var mTextPrinter2: TextView? = null
    var mTextPrinter3: TextView? = null
    var mTextPrinter4: TextView? = null
    var mTextPrinter5: TextView? = null
    var mTextPrinter6: TextView? = null
    var mTextPrinter7: TextView? = null
    var mTextPrinter8: TextView? = null
    var mTextPrinter9: TextView? = null

    // Request Uscita Button
    var mTextRichiestaUscita: TextView? = null
    var mRichiediUscita1: View? = null
    var mRichiediUscita2: View? = null
    var mRichiediUscita3: View? = null
    var mRichiediUscita4: View? = null
    var mRichiediUscita5: View? = null
    var mRichiediUscita6: View? = null
    var mRichiediUscita7: View? = null
    var mRichiediUscita8: View? = null
    var mRichiediUscita9: View? = null

    // Chat Printers buttons
    var mChatPrinter1: View? = null
    var mChatPrinter2: View? = null
    var mChatPrinter3: View? = null
    var mChatPrinter4: View? = null
    var mChatPrinter5: View? = null
    var mChatPrinter6: View? = null
    var mChatPrinter7: View? = null
    var mChatPrinter8: View? = null
    var mChatPrinter9: View? = null

    //Accordion Ordinazioni
    private var mOrdAccordion: ExpandableLayout? = null
    //Accordion Menu
    private var mMenuAccordion: ExpandableLayout? = null

    @JvmField
    var mTavolo: Tavolo? = null
    val TAG = ""

    private var lastItemsAdded: MutableList<ComandaItem> = mutableListOf()

    /**
     * The two arguments are stored under "param1" and "param2" in the fragment's arguments bundle.
     * Either may be null.
     */
    companion object {

        @JvmStatic
        fun newInstance(param1: String?, param2: String?) =
                ComandaFragment_KDS().apply {
                    arguments = Bundle().apply {
                        putString("param1", param1)
                        putString("param2", param2)
                    }
                }
    }

    private fun setHeaderButtons() {

        // hides buttons that are not needed by KDS
        val login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        // The KDS role is recognised only by the "KDS_" prefix of the saved login. A null login is
        // treated as a non-KDS user.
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
            // Besides being GONE, these panels get a height of 0, so the space they take is
            // collapsed too.
            mPanelDelivery!!.layoutParams.height = 0;
            mFrameRicercaFiltroCliente!!.layoutParams.height = 0;
            mFrameCoperti!!.layoutParams.height = 0;
        }
        // Going back through the activity needs both the activity type and the result of
        // checkIfComandaToSend(). Otherwise the table is released on the network and the activity
        // is finished. The else branch casts to ComandaActivity_KDS too, so a different host
        // activity throws here.
        mBackArrow!!.setOnClickListener {
                    var canGoBack = checkIfComandaToSend()

                    if (activity is ComandaActivity_KDS && canGoBack) {
                        (activity as ComandaActivity_KDS).goBack()
                    } else {
                        (activity as ComandaActivity_KDS).disimpegnaTavoloFromNetwork(mTavolo)
                        requireActivity().finish()
                    }
        }

        mInviaNoStampa!!.setOnClickListener {
            try {
                // The delivery time shown is copied onto the table before sending, so the request
                // carries what the field shows. Any failure is caught and only printed, so the
                // user gets no feedback.
                mTavolo!!.timeDelivery = mDeliveryTime!!.text.toString()
                // "NO" and "SI" select whether the order is sent with or without printing. This
                // button and mInviaComanda differ only in this argument.
                sendReceiveComanda("NO")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        mStampaPreconto!!.setOnClickListener {
            try {
                sendStampaPreconto()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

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
            // Both dialog buttons share the OK background and white text. Only the negative button
            // is widened to 120 dp, converted to pixels by dpiToPx.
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

        mInviaComanda!!.setOnClickListener {
            try {
                mTavolo!!.timeDelivery = mDeliveryTime!!.text.toString()
                sendReceiveComanda("SI")
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        val menuOnClickListener = View.OnClickListener {
            // Opening or closing the menu always collapses the orders accordion first, so the two
            // panels are never open together.
            mOrdAccordion!!.collapse()
            if (mMenuAccordion!!.isExpanded) {
                Log.v(TAG, "-- mMenuAccordion expanded");
                mMenuAccordion!!.collapse();
                // The arrow turns 180 degrees on each toggle, so it faces one way when the menu is
                // open and the other when it is closed. Skipping the rotation on one branch would
                // leave it facing the wrong way.
                mExtraMenuBtn!!.animate().rotationBy(180f).setDuration(200)
            } else {
                Log.v(TAG, "-- mMenuAccordion collapsed");
                mExtraMenuBtn!!.animate().rotationBy(180f).setDuration(200)
                mMenuAccordion!!.expand();
            }
        }

        // The arrow and its surrounding panel share one listener, so both toggle the same state.
        mExtraMenuBtn!!.setOnClickListener(menuOnClickListener)
        mExtraMenuBtnPanel!!.setOnClickListener(menuOnClickListener)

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
        mBtnUscitaPronta!!.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View) {
                // A click always requests exit 1, whatever exits are listed in mUscite.
                requestUscitaPronta(1)
            }
            // enableUscite is private to this anonymous listener and onClick never calls it, so
            // this object's own code never runs it.
            private fun enableUscite() {
                var userKDS = false
                val login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
                if(login != null && login.startsWith("KDS_")) {
                    userKDS = true
                    mTextRichiestaUscita!!.setText(R.string.btnUscitaPronta)
                }
                // All nine exit buttons are first greyed and stripped of their listener, so only
                // the exits found in mUscite end up clickable after this pass.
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


                // Each entry of mUscite is parsed with toInt(), so a non-numeric entry throws
                // here. Values outside 1..9 fall through the when and leave every button disabled.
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

        mBtnChat!!.setOnClickListener(object  : View.OnClickListener {
            override fun onClick(v: View) {
                if (mChatAccordion!!.isExpanded) {
                    mChatAccordion!!.collapse();
                } else {
                    // The buttons are rebuilt on every expand, so a changed printer list in
                    // SessionManager shows up the next time the chat panel opens.
                    enablePrinters()
                    mChatAccordion!!.expand();
                }
            }
            private fun enablePrinters() {
                // Std messages
                mTextStdChat1!!.setText(R.string.text_pred_chat1);
                // Each quick message is appended to the current text with a trailing space, so
                // repeated taps chain messages instead of replacing them.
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
                // KDS logins get a single send button that targets "KDS" with "*KDS_". After
                // sending, the hosting activity is finished, and the other eight printer buttons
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
                    // All nine printer buttons are reset to grey with no listener first, so
                    // printers missing from the list stay disabled.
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
                    // All nine labels are filled before the size is checked. A list with fewer
                    // than nine printers throws IndexOutOfBoundsException here, and the cast fails
                    // if an entry is not a CharSequence.
                    mTextPrinter1!!.text = mStampanti!![0] as CharSequence?;
                    mTextPrinter2!!.text = mStampanti!![1] as CharSequence?;
                    mTextPrinter3!!.text = mStampanti!![2] as CharSequence?;
                    mTextPrinter4!!.text = mStampanti!![3] as CharSequence?;
                    mTextPrinter5!!.text = mStampanti!![4] as CharSequence?;
                    mTextPrinter6!!.text = mStampanti!![5] as CharSequence?;
                    mTextPrinter7!!.text = mStampanti!![6] as CharSequence?;
                    mTextPrinter8!!.text = mStampanti!![7] as CharSequence?;
                    mTextPrinter9!!.text = mStampanti!![8] as CharSequence?;
                    // Only the first mStampanti.size buttons (at most nine) are lit and wired.
                    // Each one sends its own 1-based position as the second argument, so the
                    // second button sends "2".
                    for (i in 0 until mStampanti!!.size) {
                        when (i) {
                            0 -> {
                                mChatPrinter1!!.setBackgroundResource(R.drawable.bg_button_light)
                                mTextPrinter1!!.setTextColor(Color.parseColor("#FFFFFF"))
                                mChatPrinter1!!.setOnClickListener {
                                    // The printer id is read from the list at click time, so the
                                    // button sends to whatever mStampanti holds when it is
                                    // pressed. The cast to String fails for a non-String entry.
                                    val idStampante = mStampanti!![0] as String;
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

        // This dialog sets no negative callback. Cancel only dismisses it, and requestReset() runs
        // only on OK.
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
}
