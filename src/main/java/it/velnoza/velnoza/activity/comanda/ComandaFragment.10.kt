package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Rec_SendRicercaElencoClientiResponse
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import kotlin.jvm.JvmStatic
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the table currently being worked on in mTavolo. Every network send below requires mTavolo,
 * the cover-count field and a current room to be set, or the non-null assertions throw before any
 * request is built.
 */
class ComandaFragment : Fragment() {

    val TAG = this.javaClass.simpleName

    var mRootView: View? = null

    @JvmField
    var mTavolo: Tavolo? = null

    private var mNoteComanda: TextView? = null

    var mStampaPreconto: View? = null
    var mStampaScontrino: View? = null
    var mChiudeTavolo: View? = null

    private var mNumCoperti: EditText? = null

    /**
     * Invia un comando di chiusura del tavolo attualmente attivo
     */
    fun sendChiudeTavolo() {

        // Throws if the session manager cannot be obtained for the current activity.
        val sm = SessionManager.instance(activity)!!
        // In modalita' test non viene inviato nulla
        if (!sm.isTest()) {
            sendChiudiTavoloFromNetwork()
        }
    }

    /**
     * Mostra il messaggio di conferma dell'invio della comanda
     */
    fun sendReceiveComandaFromAssets() {

        val sMessaggio = getString(R.string.msg_send_comanda_ok)
        Util.catchedToastMessage(activity, sMessaggio, Toast.LENGTH_SHORT)

        // Nel caso, chiudo questa activity
        requireActivity().finish()
    }

    fun sendChiudiTavoloFromNetwork() {

        // The button stays disabled until either callback runs. This blocks a second close command
        // for the same table while one is in flight.
        mChiudeTavolo!!.isEnabled = false

        showOverlay()

        val sp: String? = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val sLang = SessionManager.instance(activity)!!.getCurLang()

        // The request carries the session password from shared preferences, the current room id,
        // the table id and number, the cover count and the built order data. The total is always
        // sent empty.
        val rdr = Rec_ReceiveComandaRequest()
        rdr.setComando(Constants.CMD_SEND_CHIUDITAVOLO)
        rdr.setLogin("NOLOGIN")
        rdr.setPassword(sp)
        rdr.setLanguage(sLang)
        rdr.setSala(SessionManager.instance(activity)!!.getCurrentSala()!!.idSala.toString())
        rdr.setIdTable(mTavolo!!.idTable)
        rdr.setTavolo(mTavolo!!.numTable)
        rdr.setCoperti(mNumCoperti!!.text.toString())
        rdr.setTotale("")
        rdr.setBaby(SessionManager.instance(activity)!!.getCurrentSegmenti().toString())
        rdr.setDataCmd(buildDataComanda())

        // If no API client can be built, only the overlay is hidden and the call is skipped. The
        // close button stays disabled, because nothing re-enables it on this path.
        val sa = ServerApi.Factory.create(activity) ?: return run { hideOverlay() }
        val call: Call<Rec_Response>? = sa.receiveComanda(rdr)

        call?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {

                // Callbacks may run after the fragment has lost its activity, so getString and the
                // other UI calls could throw. The whole body is wrapped so such an error is only
                // printed.
                try {
                    mChiudeTavolo!!.isEnabled = true

                    hideOverlay()

                    // The response, its body and its reply text may each be null.
                    // Util.checkResponseIfErrMsg decides success, and a null result from it is
                    // treated as success.
                    val rr: Rec_Response? = response?.body()

                    var sRisposta: String? = rr?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $rr")

                    val sErrMsg = Util.checkResponseIfErrMsg(sRisposta)

                    Log.v(TAG, "-- errMessage: >$sErrMsg<")

                    // The activity is told to release the table only when it is a ComandaActivity.
                    // Other hosts just see the toast.
                    if (sErrMsg == null) {
                        val sMessaggio = getString(R.string.msg_send_command_ok)
                        Util.catchedToastMessage(activity, sMessaggio, Toast.LENGTH_SHORT)

                        if (activity is ComandaActivity) {
                            mTavolo = null
                            mMsgBase = null
                            (activity as ComandaActivity?)!!.disimpegnaTavoloFromNetwork(mTavolo)
                        }
                    }
                    else {
                        // The error snackbar shows the generic error text followed by the server's
                        // message.
                        sRisposta = getString(R.string.err_generic_error) + ": " + sErrMsg
                        AnimationUtil.showErrorSnackBar(mRootView, sRisposta)
                    }

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            // On a transport failure the button is re-enabled and only the generic error is shown.
            // No server message is available here.
            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {

                try {
                    t.printStackTrace()

                    mChiudeTavolo!!.isEnabled = true

                    hideOverlay()

                    val sMessaggio = getString(R.string.err_generic_error)

                    AnimationUtil.showErrorSnackBar(mRootView, sMessaggio)

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun sendScontrinoFromNetwork(strTipoPagamento:String?) {

        // The receipt button is disabled until one of the callbacks below runs.
        mStampaScontrino!!.isEnabled = false

        showOverlay()

        val sLogin: String = "NOLOGIN"
        // A failure reading the stored password is caught, and the request then goes out with an
        // empty password.
        var sPwd: String? = ""
        try {
            sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val sLang = SessionManager.instance(activity)!!.getCurLang()

        val rdr = Rec_ReceiveComandaRequest()
        rdr.setComando(Constants.CMD_SEND_STAMPASCONTRINO)
        rdr.setLogin(sLogin)
        rdr.setPassword(sPwd)
        rdr.setLanguage(sLang)
        rdr.setSala(SessionManager.instance(activity)!!.getCurrentSala()!!.idSala.toString())
        rdr.setIdTable(mTavolo!!.idTable)
        rdr.setTavolo(mTavolo!!.numTable)

        rdr.setCoperti(mNumCoperti!!.text.toString())

        // Extra1 carries the payment type chosen by the caller for this receipt.
        rdr.setExtra1(strTipoPagamento)

        rdr.setTotale("")

        val sNoteComanda = mNoteComanda!!.text.toString()
        rdr.setLanguage(sNoteComanda)

        val sBaby: String = SessionManager.instance(activity)!!.getCurrentSegmenti().toString()
        rdr.setBaby("")
        rdr.setDataCmd(buildDataComanda())

        val sa = ServerApi.Factory.create(activity) ?: return run { hideOverlay() }
        val call: Call<Rec_Response>? = sa.receiveComanda(rdr)

        call?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {

                try {
                    mStampaScontrino!!.isEnabled = true

                    hideOverlay()
                    var sRisposta: String? = null

                    val rr: Rec_Response? = response?.body()

                    sRisposta = rr?.risposta

                    Log.v(TAG, "-- sendScontrinoFromNetwork: $rr")

                    var sErrMsg = Util.checkResponseIfErrMsg(sRisposta)

                    Log.v(TAG, "-- errMessage: >$sErrMsg<")

                    // A successful receipt immediately sends the close-table command. In test mode
                    // sendChiudeTavolo sends nothing, so the table stays open.
                    if (sErrMsg == null) {
                        val sMessaggio = getString(R.string.btn_print_done)

                        // Dopo la stampa dello scontrino chiudo il tavolo
                        sendChiudeTavolo()
                    }
                    else {
                        sRisposta = getString(R.string.err_generic_error) + ": " + sErrMsg
                        AnimationUtil.showErrorSnackBar(mRootView, sRisposta)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {

                try {
                    t.printStackTrace()

                    mStampaScontrino!!.isEnabled = true

                    hideOverlay();
                    val sMessaggio = getString(R.string.err_generic_error)

                    AnimationUtil.showErrorSnackBar(mRootView, sMessaggio);
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun sendStampaPrecontoFromNetwork(strNomeStampante:String?) {

        // The pre-bill button is disabled until one of the callbacks below runs.
        mStampaPreconto!!.isEnabled = false

        showOverlay()

        val sLogin: String = "NOLOGIN"
        var sPwd: String? = ""
        try {
            sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val sLang = SessionManager.instance(activity)!!.getCurLang()

        val rdr = Rec_ReceiveComandaRequest()
        rdr.setComando(Constants.CMD_SEND_STAMPAPRECONTO)
        rdr.setLogin(sLogin)
        rdr.setPassword(sPwd)
        rdr.setLanguage(sLang)
        rdr.setSala(SessionManager.instance(activity)!!.getCurrentSala()!!.idSala.toString())
        rdr.setIdTable(mTavolo!!.idTable)
        rdr.setTavolo(mTavolo!!.numTable)

        rdr.setCoperti(mNumCoperti!!.text.toString())

        // For the pre-bill, Extra1 carries the printer name instead of a payment type.
        rdr.setExtra1(strNomeStampante)

        rdr.setTotale("")

        val sNoteComanda = mNoteComanda!!.text.toString()
        rdr.setLanguage(sNoteComanda)

        rdr.setBaby(SessionManager.instance(activity)!!.getCurrentSegmenti().toString())
        rdr.setDataCmd(buildDataComanda())

        val sa = ServerApi.Factory.create(activity) ?: return run { hideOverlay() }
        val call: Call<Rec_Response>? = sa.receiveComanda(rdr)

        call?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {

                try {
                    mStampaPreconto!!.isEnabled = true

                    hideOverlay()
                    var sRisposta: String? = null

                    val rr: Rec_Response? = response?.body()

                    sRisposta = rr?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $rr")

                    val sErrMsg = Util.checkResponseIfErrMsg(sRisposta)

                    Log.v(TAG, "-- errMessage: >$sErrMsg<")

                    // On success the table is released through disimpegnaTavolo, not
                    // disimpegnaTavoloFromNetwork. mTavolo is kept, so the table can still be
                    // closed afterwards.
                    if (sErrMsg == null) {
                        val sMessaggio = getString(R.string.msg_send_comanda_ok)
                        Util.catchedToastMessage(activity, sMessaggio, Toast.LENGTH_SHORT)

                        if(activity is ComandaActivity) {
                            (activity as ComandaActivity?)!!.disimpegnaTavolo(mTavolo)
                        }
                    }
                    else {
                        sRisposta = getString(R.string.err_generic_error) + ": " + sErrMsg
                        AnimationUtil.showErrorSnackBar(mRootView, sRisposta)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {

                try {
                    t.printStackTrace()

                    mStampaPreconto!!.isEnabled = true

                    hideOverlay();
                    val sMessaggio = getString(R.string.err_generic_error)

                    AnimationUtil.showErrorSnackBar(mRootView, sMessaggio);
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Builds a fixed client list locally, with no server request. It stores the list in the
     * session, then hands it to the loaded handler only when hosted by ComandaActivity.
     */
    fun sendRicercaElencoClientiFromAssets() {

        val nc: MutableList<Clienti> = mutableListOf()
        val nc10 = Clienti()
        val nc11 = Clienti()
        val nc12 = Clienti()

        nc10.setcodCliente("10000001")
        nc10.setdescrizione("ROSSI, MARIO")
        nc10.settelefono("(311) 1111 2222")
        nc.add(nc10)

        nc11.setcodCliente("10000001")
        nc11.setdescrizione("ADAM, SMITH")
        nc11.settelefono("(311) 2222 3333")
        nc.add(nc11)

        nc12.setcodCliente("10000001")
        nc12.setdescrizione("DOE, JOHN")
        nc12.settelefono("(311) 3333 4444")
        nc.add(nc12)

        val rsrec = Rec_SendRicercaElencoClientiResponse()
        rsrec.setClienti(nc)

        SessionManager.instance(activity)!!.setClienti(rsrec)

        if(activity is ComandaActivity) {
            onsendRicercaElencoClientiLoaded(rsrec)
        }
    }

    companion object {
        /**
         * The arguments are stored under the keys "param1" and "param2" and may be null.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?) =
            ComandaFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

}
