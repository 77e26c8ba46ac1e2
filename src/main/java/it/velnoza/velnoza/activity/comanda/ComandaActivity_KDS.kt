/*
 * Runs the kitchen-display order screen for one table. It builds ComandaFragment_KDS from the
 * intent extras, reads the Tavolo, and opens SelezionaArticoliActivity from the floating button or
 * the QR path, passing the picked articles back to the fragment. Back, up and onStop all lead to
 * releasing the table: goBack asks first, while onStop either sends the pending order through the
 * fragment or releases the table directly. Two flags control this: isDisimpegnaToBeCalled is false
 * while the picker is open, and isDisimpegnaCalled stops a second release. The release goes to the
 * server unless the session is in test mode, and logins starting with KDS_ send no request.
 */
package it.velnoza.velnoza.activity.comanda

import android.content.Intent
import android.os.Bundle

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.DeviceInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

import java.util.ArrayList
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComandaActivity_KDS : BaseActivity() {

    private val TAG = "ComandaActivity_KDS"

    /**
     * Created in init with the intent extras as its arguments; onActivityResult and onStop
     * dereference it with !!, so init must run first.
     */
    var mComandaFragment_KDS : ComandaFragment_KDS? = null

    /**
     * Read from the ARG_TAVOLO extra; if it is null, the non-KDS network release just finishes.
     */
    var mTavolo: Tavolo? = null

    /**
     * Set true once a non-KDS network release starts and never reset, so onStop does not release
     * again or send the order afterwards.
     */
    var isDisimpegnaCalled = false

    /**
     * Passed to the article picker as the ARG_LIVELLO extra.
     */
    var iLivelloCam : Int = 0

    /**
     * False from picker launch until its result arrives, so the onStop caused by the picker
     * covering this screen keeps the table claimed.
     */
    var isDisimpegnaToBeCalled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // init adds the fragment with the raw intent extras before mTavolo is read from them.
        init()
        val extras = intent.extras
        if (extras != null) {
            mTavolo = extras.getSerializable(ARG_TAVOLO) as Tavolo?
        }

        val bundle = intent.extras
        if( bundle != null )
            bundle.putInt(ARG_LIVELLO, iLivelloCam)
        else
            Bundle().putInt(ARG_LIVELLO, iLivelloCam)

        Log.i(TAG, "-- <ComandaActivity_KDS> mTavolo: " + mTavolo)
        hideActionBar()

        showFab {
            isDisimpegnaToBeCalled = false
            var intentArticoi= Intent(this, SelezionaArticoliActivity::class.java)
            val bundle = Bundle()
            intentArticoi.putExtra(ARG_LIVELLO, iLivelloCam)
            bundle.putInt(ARG_LIVELLO, iLivelloCam)
            // This bundle is the activity options argument, not the extras; the level reaches the
            // picker as an intent extra. The request code comes from ComandaActivity, while
            // onActivityResult compares against this class's REQ_CODE_SELECT_ARTICOLI.
            startActivityForResult(intentArticoi, ComandaActivity.REQ_CODE_SELECT_ARTICOLI, bundle)
        }
    }

    /**
     * Opens the article picker with the extra qrcode set to YES and this class's request code; any
     * launch exception is printed and ignored.
     */
    fun  btnQrcode(){

        try {
          Log.v(TAG,"--XX mBtnBarcode.setOnClickListener: ")
           isDisimpegnaToBeCalled = false
            var intent = Intent(this,SelezionaArticoliActivity::class.java)

            intent.putExtra("qrcode", "YES")
            startActivityForResult(intent, REQ_CODE_SELECT_ARTICOLI)
        }catch (t: Throwable) {
            t.printStackTrace()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "-- <ComandaActivity_KDS BARCODE> onActivityResult ")
        // The release flag is restored whatever the result code; the ARTICOLI_LIST extra is handed
        // to the fragment as a list of ArticoliItem.
        if(requestCode == REQ_CODE_SELECT_ARTICOLI){
            isDisimpegnaToBeCalled = true
            if(data!=null) {
                var selectedItems = data.getSerializableExtra(SelezionaArticoliActivity.ARTICOLI_LIST) as ArrayList<*>
                Log.i(TAG, "-- <ComandaActivity_KDS> onActivityResult Selected Items: " + selectedItems)
                mComandaFragment_KDS!!.addArticlesToComanda(selectedItems as List<SelezionaArticoliFragment.ArticoliItem>)
            }
        }
    }

    /**
     * Sets the action bar title and up button if a bar exists, then replaces the body_ep container
     * with a new fragment; the commit goes through Util.commitIfActivityAlive.
     */
    private fun init() {
        Log.i(TAG, "-- init called")
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.title_comanda)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            Log.i(TAG, "-- <ComandaActivity_KDS> ActionBar found")
        } else {
            Log.i(TAG, "-- <ComandaActivity_KDS> ActionBar not found")
        }

        val extras = intent.extras
        mComandaFragment_KDS = ComandaFragment_KDS.newInstance(null, null)
        mComandaFragment_KDS!!.arguments = extras


        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.body_ep, mComandaFragment_KDS!!)
        Util.commitIfActivityAlive(this, transaction)

    }

    /**
     * Up navigation goes through the same confirmation dialog as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        goBack()
        return true
    }

    override fun onBackPressed() {
        goBack()
    }

    fun goBack() {

        val title = getString(R.string.title_comanda)
        val message = getString(R.string.msg_exit_comanda)
        val dialog = MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog, which -> disimpegnaTavolo(mTavolo) }
                .onNegative { dialog, which -> }
                .build()
        dialog.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
        // -0x1 is the ARGB int 0xFFFFFFFF, which is opaque white text.
        dialog.getActionButton(DialogAction.POSITIVE).setTextColor(-0x1)
        dialog.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
        dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(-0x1)

        val lp = dialog.getActionButton(DialogAction.NEGATIVE).layoutParams
        // Only the cancel button is widened, to 120 dp converted to pixels.
        lp.width = DeviceInfo.dpiToPx(120)
        dialog.getActionButton(DialogAction.NEGATIVE).layoutParams = lp
        dialog.show()
    }

    override fun onStop() {
        super.onStop()

        // Acts only when no release has started, the picker is not open, and the stop is not part
        // of a recreation (isOnRecreate, from BaseActivity).
        if ( !isDisimpegnaCalled  && isDisimpegnaToBeCalled && !isOnRecreate) {
            // If there is an order to send, the fragment's delivery-time text is copied onto its
            // table and the order is sent with SB; errors are printed and swallowed.
            if ( mComandaFragment_KDS!!.checkIfComandaToSend() ) {
                try {
                    mComandaFragment_KDS!!.mTavolo!!.setTimeDelivery(mComandaFragment_KDS!!.mDeliveryTime!!.text.toString())
                    mComandaFragment_KDS!!.sendReceiveComanda("SB")
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            } else {
                disimpegnaTavolo(mTavolo)
            }
        }
    }

    /**
     * Test sessions finish without a request; otherwise the network path runs, and any exception
     * it throws is printed and ignored.
     */
    fun disimpegnaTavolo(tavolo: Tavolo?) {
        val sessionManager = SessionManager.instance(this)!!
        if (!sessionManager.isTest) {
            try {
                disimpegnaTavoloFromNetwork(tavolo)
            } catch (t: Throwable) {
                t.printStackTrace()
            }

        } else {
            disimpegnaTavoloFromAssets(tavolo)
        }
    }

    /**
     * Reads nothing from assets; it only finishes the activity.
     */
    fun disimpegnaTavoloFromAssets(tavolo: Tavolo?) {

        finish()
    }

    fun disimpegnaTavoloFromNetwork(tavolo: Tavolo?) {

        val login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, this)
        if (login != null && login!!.startsWith("KDS_")) {
            // KDS logins stay on screen; a "select all" room is reset to id 0
            val tutte = getString(R.string.selezionaTutto).toUpperCase(Locale.getDefault())
            val sessionManager = SessionManager.instance(this)
            // The select-all label is upper-cased with the default locale and matched as a
            // substring of the room name; the changed room is stored back through the session
            // manager.
            if (sessionManager!!.currentSala!!.nomeSala!!.contains(tutte)) {
                val sala = sessionManager.currentSala
                sala!!.idSala = 0
                sessionManager.currentSala = sala
            }
            val sala = sessionManager.currentSala
        } else {

            // Set before the early returns, so a null table or a missing API client still counts
            // as released for onStop.
            isDisimpegnaCalled = true
            Log.i(TAG, "-- <ComandaActivity_KDS> <Call> disimpegnaTavolo: $tavolo")
            if (tavolo == null) {
                finish()
                return
            }
            showOverlay()

            val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, this)
            val currLang = SessionManager.instance(this)!!.getCurLang()
            val mCurrentUserLogin = Rec_MessageBase()

            mCurrentUserLogin.comando = Constants.CMD_SBLOCCA_TAVOLO
            // The unlock message carries the fixed login NOLOGIN with the stored password, and the
            // room id as text.
            mCurrentUserLogin.login = "NOLOGIN"
            mCurrentUserLogin.password = password
            mCurrentUserLogin.language = currLang
            mCurrentUserLogin.sala = SessionManager.instance(this)!!.currentSala!!.idSala.toString()

            mCurrentUserLogin.idTable = tavolo.idTable
            mCurrentUserLogin.tavolo = tavolo.numTable

            // Date and time come from mTavolo, not from the tavolo argument, joined by #: date D
            // and time T give D#T.
            mCurrentUserLogin.dataOra = mTavolo!!.getDtDelivery() + "#" + mTavolo!!.getTimeDelivery()

            // Without an API client, the overlay is hidden and the screen stays open.
            val call = ServerApi.Factory.create(this) ?: run {
                hideOverlay()
                return
            }

            //Start Call service:
            val rec_response = call.impegnaTavolo(mCurrentUserLogin)
            if (rec_response != null) {
                rec_response.enqueue(object : Callback<Rec_Response> {
                    override fun onResponse(call: Call<Rec_Response>, response: Response<Rec_Response>) {
                        hideOverlay()
                        val res = response.body()

                        if (res != null) {
                            val errMessage = Util.checkResponseIfErrMsg(res!!.risposta)
                            Log.i(TAG, "-- <ComandaActivity_KDS> errMessage: >" + errMessage + "<")
                            // A null result from checkResponseIfErrMsg means success, so the
                            // screen closes at once.
                            if (errMessage == null) {

                                finish()
                            } else {
                                val msg = getString(R.string.err_disimpegna_tavolo)
                                AnimationUtil.showErrorSnackBar(rootView, msg)
                                Log.i(TAG, "-- <ComandaActivity_KDS> disimpegnaTavolo error")
                                // The error snackbar shows for 2000 ms before the activity
                                // finishes; a null body takes the same path.
                                mHandler.postDelayed({ finish() }, 2000)
                            }
                        } else {
                            val msg = getString(R.string.err_disimpegna_tavolo)
                            AnimationUtil.showErrorSnackBar(rootView, msg)
                            Log.i(TAG, "-- <ComandaActivity_KDS> disimpegnaTavolo error")
                            mHandler.postDelayed({ finish() }, 2000)
                        }
                    }

                    // A connection failure shows an error but does not finish the activity;
                    // because isDisimpegnaCalled is already true, onStop will not retry.
                    override fun onFailure(call: Call<Rec_Response>, t: Throwable) {
                        t.printStackTrace()
                        hideOverlay()
                        val msg = getString(R.string.err_connection_error)
                        AnimationUtil.showErrorSnackBar(rootView, msg)
                        Log.i(TAG, "-- <ComandaActivity_KDS> disimpegnaTavolo error")
                    }
                })
            }
        }
    }

    companion object {

        /**
         * Request code used by btnQrcode and checked in onActivityResult; it is a var, unlike the
         * constant keys below.
         */
        var REQ_CODE_SELECT_ARTICOLI = 0
        /**
         * Intent extra keys; ARG_TAVOLO carries the serialized Tavolo.
         */
        const val ARG_TAVOLO = "tavolo"
        const val ARG_LIST_COMANDE = "list_comande"
        const val ARG_MSG_BASE = "rec_responseimpegnablocca"
        const val ARG_LIVELLO = "livello"
    }

}
