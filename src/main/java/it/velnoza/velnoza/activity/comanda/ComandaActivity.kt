/*
 * Hosts the order screen for one table by placing a ComandaFragment in the body container and
 * giving it the launch extras plus the level value. The FAB and the barcode button open
 * SelezionaArticoliActivity, and the articles it returns reach the fragment through
 * onActivityResult. Back and Up ask for confirmation and then release the table. In test mode the
 * release simply finishes the activity; otherwise it sends CMD_SBLOCCA_TAVOLO to the server. Two
 * flags tell onStop whether leaving should send the pending order or release the table, and
 * whether a release has already started.
 */
package it.velnoza.velnoza.activity.comanda

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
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
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComandaActivity : BaseActivity() {

    /**
     * Table being served, read from the ARG_TAVOLO extra; its delivery date and time go into the
     * release message.
     */
    var mTavolo: Tavolo? = null
    /**
     * Created in init before the extras are read; onActivityResult and onStop dereference it with
     * !!, so they rely on init having run.
     */
    var mComandaFragment: ComandaFragment? = null
    /**
     * Level value passed to the fragment and to SelezionaArticoliActivity; it stays 5 only when
     * the intent has no extras, because Bundle.getInt yields 0 for a missing key.
     */
    var iLivelloCam = 5
    /**
     * Set true when the test-mode path or the non-KDS network path starts a release, so onStop
     * does not release again.
     */
    var isDisimpegnaCalled = false
    /**
     * Cleared before launching SelezionaArticoliActivity, so the onStop caused by that navigation
     * neither releases the table nor sends the order; onActivityResult sets it back.
     */
    var isDisimpegnaToBeCalled = true

    private val TAG = "ComandaActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init runs first, so the fragment already holds the raw extras before mTavolo and
        // iLivelloCam are read.
        init()
        val extras = intent.extras
        if (extras != null) {
            mTavolo = extras.getSerializable(ARG_TAVOLO) as Tavolo?
            iLivelloCam = extras.getInt(ARG_LIVELLO)
        }

        // Throws when the activity was started without extras.
        val fragmentExtras = intent.extras!!
        // Adds the resolved level to the bundle and gives it to the fragment again as its
        // arguments, replacing the bundle set in init.
        fragmentExtras.putInt(ARG_LIVELLO, iLivelloCam)
        mComandaFragment?.arguments = fragmentExtras

        Log.i(TAG, "-- <ComandaActivity> mTavolo: " + mTavolo)

        hideActionBar()

        showFab(View.OnClickListener {
            // Keeps onStop from releasing the table while the article picker is in front.
            isDisimpegnaToBeCalled = false

            //avvio attività articoli
            val intent = Intent(this@ComandaActivity, SelezionaArticoliActivity::class.java)
            val extras = Bundle()
            intent.putExtra(ARG_LIVELLO, iLivelloCam)
            extras.putInt(ARG_LIVELLO, iLivelloCam)
            startActivityForResult(intent, REQ_CODE_SELECT_ARTICOLI, extras)
        })
    }

    /**
     * Metodo chiamato quando viene premuto il pulsante 'Scan Bar Code'
     *
     */
    fun btnQrcode() {
        try {
            Log.v(TAG, "--XX mBtnBarcode.setOnClickListener: ")

            isDisimpegnaToBeCalled = false

            //avvio attività articoli e scanner
            val intent = Intent(this@ComandaActivity, SelezionaArticoliActivity::class.java)
            // Same launch as the FAB, plus the "qrcode" extra set to "YES".
            intent.putExtra("qrcode", "YES")
            intent.putExtra(ARG_LIVELLO, iLivelloCam)
            startActivityForResult(intent, REQ_CODE_SELECT_ARTICOLI)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "-- <ComandaActivity BARCODE> onActivityResult ")
        if (requestCode == REQ_CODE_SELECT_ARTICOLI) {
            // Release on stop is re-enabled for every result of this request, even when the picker
            // returned no data.
            isDisimpegnaToBeCalled = true

            if (data != null) {
                // Ottengo il risultato (lista di articoli selezionati) dall'attività SelezionaArticoliActivity e lo inserisco nella serie di articoli del fragment
                val selectedItems =
                    data.getSerializableExtra(SelezionaArticoliActivity.ARTICOLI_LIST) as ArrayList<*>?
                Log.i(
                    TAG,
                    "-- <ComandaActivity> onActivityResult Selected Items: $selectedItems"
                )


                // The list is cast without a type check; a result without the ARTICOLI_LIST extra
                // passes null to addArticlesToComanda.
                mComandaFragment!!.addArticlesToComanda(selectedItems as List<SelezionaArticoliFragment.ArticoliItem>?)
            }
        }
    }

    /**
     * Metodo proprietario per configurare l'activity
     *
     */
    private fun init() {
        Log.i(TAG, "-- init called")

        // Questo è il codice ActionBar
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.title_comanda)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)

            Log.i(TAG, "-- <ComandaActivity> ActionBar found")
        } else {
            Log.i(TAG, "-- <ComandaActivity> ActionBar not found")
        }

        val extras = intent.extras
        // create comanda fragment
        mComandaFragment = ComandaFragment.newInstance(null, null)
        // The fragment starts with the launch extras as arguments; onCreate later replaces them
        // with a bundle that also holds the level.
        mComandaFragment!!.arguments = extras

        val trn = supportFragmentManager.beginTransaction()
        trn.replace(R.id.body_ep, mComandaFragment!!)
        Util.commitIfActivityAlive(this, trn)
    }

    /**
     * Up and Back both go through the confirmation in goBack instead of closing directly.
     */
    override fun onSupportNavigateUp(): Boolean {
        goBack()
        return true
    }

    override fun onBackPressed() {
        goBack()
    }

    /** chiedo conferma prima di uscire e disimpegnare il tavolo */
    fun goBack() {
        val title = getString(R.string.title_comanda)
        val message = getString(R.string.msg_exit_comanda)
        val dialog = MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog, which -> disimpegnaTavolo(mTavolo) }
                .onNegative { dialog, which ->
                    /* NOTHING */
                }
                .build()

        dialog.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
        dialog.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
        dialog.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
        dialog.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)

        // Imposto la larghezza del pulsante negativo
        val buttonparams: ViewGroup.LayoutParams = dialog.getActionButton(DialogAction.NEGATIVE).getLayoutParams()
        // Example: 120 dp is converted to pixels by DeviceInfo.dpiToPx and used as the Cancel
        // button width.
        val dpWidth = 120
        val pxWidth = DeviceInfo.dpiToPx(dpWidth)
        buttonparams.width = pxWidth
        dialog.getActionButton(DialogAction.NEGATIVE).setLayoutParams(buttonparams)
        dialog.show()
    }

    override fun onStop() {
        super.onStop()
        // Skips all work once a release has started, for example after confirming in goBack.
        if (!isDisimpegnaCalled) { //non ho fatto callback su comandafragment x uscire
            // Both conditions must hold: no navigation to the article picker in progress, and
            // isOnRecreate from BaseActivity false.
            if (isDisimpegnaToBeCalled && !isOnRecreate) { //non sto navigando ad activiti durante la creazione ordinativo
                /*
          se esiste lista comande non vengono confermate allora non disimpegno il tavolo
          desidero che sia disimpegnato quando l'ordinativo è inviato
         */
                if (mComandaFragment!!.checkIfComandaToSend()) {
                    try {
                        // A pending order is sent instead of releasing the table: the delivery
                        // time typed in the fragment is copied onto its table, then
                        // sendReceiveComanda runs with "SB"; any exception, such as a null
                        // delivery field, is only printed.
                        mComandaFragment!!.mTavolo!!.setTimeDelivery(mComandaFragment!!.mDeliveryTime!!.getText().toString())
                        mComandaFragment!!.sendReceiveComanda("SB")
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                } else {
                    // No order pending, so the table is released right away.
                    disimpegnaTavolo(mTavolo)
                }
            }
        }
    }

    fun disimpegnaTavolo(tavolo: Tavolo?) {
        val mySession = SessionManager.instance(this)
        // The session's isTest flag chooses between finishing locally and calling the server;
        // network exceptions are printed, not rethrown.
        if (!mySession!!.isTest) {
            try {
                disimpegnaTavoloFromNetwork(tavolo)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }

        } else {
            disimpegnaTavoloFromAssets(tavolo)

        }
    }

    /**
     * modalità test: esco senza contattare il server
     */
    fun disimpegnaTavoloFromAssets(tavolo: Tavolo?) {
        // Test mode marks the release as started and closes without any network call.
        isDisimpegnaCalled = true
        finish()
    }

    fun disimpegnaTavoloFromNetwork(tavolo: Tavolo?) {
        val context = this

        val loginUser = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, context)
        // Logins starting with "KDS_" make no server call and do not finish, and
        // isDisimpegnaCalled stays false on this path.
        if (loginUser!!.startsWith("KDS_")) {
            val selTutto = getString(R.string.selezionaTutto).toUpperCase(Locale.getDefault())
            val cSala = SessionManager.instance(context)!!.currentSala

            // When the current room name contains the upper-cased selezionaTutto text, the room id
            // is set to 0 and written back to the session.
            if (cSala!!.nomeSala!!.contains(selTutto)) {
                // azzero l'id della sala corrente
                val cObj = SessionManager.instance(context)
                val cSala = cObj!!.currentSala!!
                cSala.idSala = 0
                cObj.currentSala = cSala
            }
            SessionManager.instance(context)!!.currentSala
        } else {
            // Set before the request, so it stays true when the API is unavailable or the call
            // fails, and onStop will not try again.
            isDisimpegnaCalled = true

            Log.i(TAG, "-- <ComandaActivity> <Call> disimpegnaTavolo: $tavolo")
            if (tavolo == null) {
                finish() // se non esiste tavolo esco dall'activity
                return
            }
            // The overlay shown here is hidden on every completion path and on the early return
            // when no API is available.
            showOverlay()

            val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, context)
            val mySession = SessionManager.instance(context)
            val language = mySession!!.getCurLang()
            val messaggio = Rec_MessageBase()
            messaggio.comando = Constants.CMD_SBLOCCA_TAVOLO
            // The login is the fixed value "NOLOGIN"; the password comes from shared preferences.
            messaggio.login = "NOLOGIN"
            messaggio.password = password
            messaggio.language = language
            messaggio.sala = SessionManager.instance(context)!!.currentSala!!.idSala.toString()
            messaggio.idTable = tavolo.idTable
            messaggio.tavolo = tavolo.numTable
            // Delivery date and time are joined with "#" and read from mTavolo, not from the
            // tavolo parameter.
            messaggio.dataOra = mTavolo!!.getDtDelivery() + "#" + mTavolo!!.getTimeDelivery()

            val api = ServerApi.Factory.create(context)
            if (api == null) {
                hideOverlay()
                return
            }
            // The unlock command goes through the impegnaTavolo endpoint and is handled
            // asynchronously, so this method returns before the server answers.
            val responseCall = api.impegnaTavolo(messaggio)
            responseCall?.enqueue(object : Callback<Rec_Response> {
                override fun onResponse(
                    call: Call<Rec_Response>,
                    response: Response<Rec_Response>
                ) {
                    hideOverlay()

                    val recResponse = response.body()
                    if (recResponse != null) {
                        // SE NON TROVO L'ERRORE ESCO SENZA FARE NIENTE
                        val errMessage = Util.checkResponseIfErrMsg(recResponse.risposta)
                        Log.i(TAG, "-- <ComandaActivity> errMessage: >$errMessage<")
                        // A null error message counts as success, and the activity closes at once.
                        if (errMessage == null) {
                            finish()
                        } else {
                            // ERRORE DA VISUALIZZARE, POI CHIUDO
                            AnimationUtil.showErrorSnackBar(
                                rootView,
                                getString(R.string.err_disimpegna_tavolo)
                            )
                            Log.i(
                                TAG,
                                "-- <ComandaActivity> disimpegnaTavolo error"
                            )
                            // On a server error the activity stays open for 2000 ms so the
                            // snackbar can be seen, then finishes anyway.
                            mHandler.postDelayed({ finish() }, 2000)
                        }
                    } else {
                        // ERRORE DA VISUALIZZARE SE LA RISPOSTA E' NULLA CHIUDO
                        AnimationUtil.showErrorSnackBar(
                            rootView,
                            getString(R.string.err_disimpegna_tavolo)
                        )
                        Log.i(
                            TAG,
                            "-- <ComandaActivity> disimpegnaTavolo error"
                        )
                        // A missing response body is handled like a server error: snackbar, then
                        // finish after 2000 ms.
                        mHandler.postDelayed({ finish() }, 2000)
                    }
                }

                // ERRORE DA VISUALIZZARE SE CHIAMATA FALLISCE
                override fun onFailure(call: Call<Rec_Response>, t: Throwable) {
                    // On a network failure the activity stays open with the error shown;
                    // isDisimpegnaCalled is already true, so the next onStop does not retry.
                    t.printStackTrace()
                    hideOverlay()
                    AnimationUtil.showErrorSnackBar(
                        rootView,
                        getString(R.string.err_connection_error)
                    )
                    Log.i(
                        TAG,
                        "-- <ComandaActivity> disimpegnaTavolo error"
                    )
                }
            })
        }
    }

    companion object {

        const val ARG_LIST_COMANDE = "list_comande"
        const val ARG_TAVOLO = "tavolo"
        const val ARG_LIVELLO = "livello"
        const val ARG_MSG_BASE = "rec_responseimpegnablocca"
        /**
         * Request code used by both the FAB and barcode launches and matched in onActivityResult;
         * it is a mutable var holding 0.
         */
        var REQ_CODE_SELECT_ARTICOLI = 0
    }
}
