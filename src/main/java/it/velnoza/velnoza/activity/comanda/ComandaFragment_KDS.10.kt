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
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Rec_SendRicercaElencoClientiResponse
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.jvm.JvmStatic

class ComandaFragment_KDS : Fragment() {

    @JvmField
    val TAG = javaClass.simpleName

    @JvmField
    var mTavolo: Tavolo? = null

    var mChiudeTavolo: View? = null
    var mStampaPreconto: View? = null
    private var mNumCoperti: EditText? = null
    private var mNoteComanda: TextView? = null
    @JvmField
    var mRootView: View? = null

    fun sendChiudiTavoloFromNetwork() {
        // disable button
        mChiudeTavolo!!.isEnabled = false

        showOverlay()
        var login = "NOLOGIN"
        var password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val locale = SessionManager.instance(activity)!!.getCurLang()

        var request = Rec_ReceiveComandaRequest()
        request.comando = Constants.CMD_SEND_CHIUDITAVOLO
        request.login = login
        request.password = password
        request.language = locale

        // The room id is sent as a string. The current room must be set in the session, or the !!
        // throws before anything is sent.
        request.sala = "${SessionManager.instance(activity)!!.getCurrentSala()!!.idSala}"
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        request.totale = ""
        request.baby = SessionManager.instance(activity)!!.getCurrentSegmenti().toString()
        // compila dataComanda strutturata
        request.dataCmd = buildDataComanda()

        // call service
        val api = ServerApi.Factory.create(activity)
        // When no API can be built, the overlay is hidden but the button stays disabled, because
        // the callback that would enable it never runs.
        if (api == null) {
            hideOverlay()
            return
        }
        val server = api.receiveComanda(request)
        server?.enqueue(object: Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                // Every callback body is wrapped in try/catch. The fragment may be detached by the
                // time the reply arrives, and then getString and the !! on views would throw.
                try {
                    // enable button
                    mChiudeTavolo!!.isEnabled = true

                    hideOverlay()
                    val body = response?.body()
                    var strResp = body?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $body")
                    val strMsg = Util.checkResponseIfErrMsg(strResp)
                    Log.v(TAG, "-- errMessage: >$strMsg<")
                    // il tavolo viene liberato solo a seguito di una esecuzione con successo
                    if (strMsg == null) { // return success
                        // Success is only when checkResponseIfErrMsg returns null for the reply
                        // text. Any non-null value is shown in a snackbar as the server's error.
                        var strMsg = getString(R.string.msg_send_command_ok)
                        Util.catchedToastMessage(activity, strMsg, Toast.LENGTH_SHORT)

                        if (activity is ComandaActivity_KDS) {
                            // Keep the table in a local before clearing mTavolo, because the table
                            // must still reach disimpegnaTavoloFromNetwork after the fragment has
                            // forgotten it.
                            val tavolo = mTavolo
                            mTavolo = null
                            // The fragment's table and message are cleared before the activity is
                            // told, so nothing later in this fragment acts on a table that was
                            // just closed.
                            setMMsgBase(null)

                            (activity!! as ComandaActivity_KDS).disimpegnaTavoloFromNetwork(tavolo)
                        }
                    } else {
                        var errStr = getString(R.string.err_generic_error) + ": " + strMsg
                        AnimationUtil.showErrorSnackBar(mRootView, errStr)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    // enable button
                    mChiudeTavolo!!.isEnabled = true

                    hideOverlay()
                    var errStr = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, errStr)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    var mRicercaClientiBtn: TextView? = null

    fun sendStampaPrecontoFromNetwork(strNomeStampante: String?) {
        // disable button
        mStampaPreconto!!.isEnabled = false

        showOverlay()
        var login = "NOLOGIN"
        var password = ""
        // Here a failure to read the stored password is caught and an empty password is sent. The
        // close-table path above does not catch this.
        try {
            password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        val locale = SessionManager.instance(activity)!!.getCurLang()

        var request = Rec_ReceiveComandaRequest()
        request.comando = Constants.CMD_SEND_STAMPAPRECONTO
        request.login = login
        request.password = password
        request.language = locale

        request.sala = "${SessionManager.instance(activity)!!.getCurrentSala()!!.idSala}"
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        // The printer name chosen by the caller travels in extra1. A null name is sent as it is.
        request.extra1 = strNomeStampante
        request.totale = ""
        // This assignment overwrites the locale set a few lines above. In this request the
        // language field carries the order note text.
        request.language = mNoteComanda!!.text.toString()
        request.baby = SessionManager.instance(activity)!!.getCurrentSegmenti().toString()
        // compila dataComanda strutturata
        request.dataCmd = buildDataComanda()

        // call service
        val api = ServerApi.Factory.create(activity)
        if (api == null) {
            hideOverlay()
            return
        }
        val server = api.receiveComanda(request)
        server?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    // enable button
                    mStampaPreconto!!.isEnabled = true

                    hideOverlay()
                    val body = response?.body()
                    var strResp = body?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $body")
                    val strMsg = Util.checkResponseIfErrMsg(strResp)
                    Log.v(TAG, "-- errMessage: >$strMsg<")

                    // il tavolo viene disimpegnato solo a seguito di una esecuzione con successo
                    if (strMsg == null) { // return success
                        var strMsg = getString(R.string.msg_send_comanda_ok)
                        Util.catchedToastMessage(activity, strMsg, Toast.LENGTH_SHORT)
                        if (activity is ComandaActivity_KDS) {
                            (activity!! as ComandaActivity_KDS).disimpegnaTavolo(mTavolo)
                        }
                    } else {
                        var errStr = getString(R.string.err_generic_error) + ": " + strMsg
                        AnimationUtil.showErrorSnackBar(mRootView, errStr)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    // enable button
                    mStampaPreconto!!.isEnabled = true

                    hideOverlay()
                    var errStr = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, errStr)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Builds three sample customers and stores them in the session the same way as a network
     * reply. All three share the same code, so the code cannot tell them apart.
     */
    fun sendRicercaElencoClientiFromAssets() {
        val listClienti: MutableList<Clienti> = mutableListOf<Clienti>()
        val cliente1 = Clienti()
        val cliente2 = Clienti()
        val cliente3 = Clienti()

        cliente1.setcodCliente("10000001")
        cliente1.setdescrizione("ROSSI, MARIO")
        cliente1.settelefono("(311) 1111 2222")
        listClienti.add(cliente1)

        cliente2.setcodCliente("10000001")
        cliente2.setdescrizione("ADAM, SMITH")
        cliente2.settelefono("(311) 2222 3333")
        listClienti.add(cliente2)

        cliente3.setcodCliente("10000001")
        cliente3.setdescrizione("DOE, JOHN")
        cliente3.settelefono("(311) 3333 4444")
        listClienti.add(cliente3)

        val rec = Rec_SendRicercaElencoClientiResponse()
        rec.clienti = listClienti
        SessionManager.instance(activity)!!.clienti = rec
        if (activity is ComandaActivity_KDS) {
            val comandaActivity = activity as ComandaActivity_KDS
            onsendRicercaElencoClientiLoaded(rec)
        }
    }

    fun sendRicercaElencoClientiFromNetwork(sCliente: String?, sTelefono: String?) {
        // In test mode the network is skipped and a fixed local list is loaded instead. The search
        // button is made visible again here, because the network callbacks that would normally do
        // it never run.
        if (SessionManager.instance(activity)!!.isTest) {
            sendRicercaElencoClientiFromAssets()
            mRicercaClientiBtn!!.visibility = View.VISIBLE
            return
        }

        android.util.Log.v(TAG, "-- sendRicercaElencoClientiFromNetwork")
        showOverlay()

        var password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val locale = SessionManager.instance(activity)!!.getCurLang()

        // call service
        val api = ServerApi.Factory.create(activity)
        if (api == null) {
            hideOverlay()
            return
        }
        val server = api.sendRicercaElencoClienti(Rec_MessageBase().apply {
            comando = Constants.CMD_SEND_RICERCAELENCOCLIENTI
            login = "NOLOGIN"
            this.password = password
            language = locale
            // The search request reuses the generic message fields. The customer name goes in sala
            // and the phone number in tavolo.
            sala = sCliente // sala = nome cliente, tavolo = telefono
            tavolo = sTelefono
            UID = Util.getStringFromSharedPref(Constants.SHARED_UUID, activity)
        })
        server?.enqueue(object : Callback<Rec_SendRicercaElencoClientiResponse> {

            override fun onResponse(call: Call<Rec_SendRicercaElencoClientiResponse>, response: Response<Rec_SendRicercaElencoClientiResponse>) {
                try {
                    hideOverlay()
                    var rec = response.body()
                    if (rec != null) {
                        val clienti = rec.clienti
                        if (clienti != null && clienti.size != 0) {
                            android.util.Log.v(TAG, "-- <MainActivity> SendRicercaElencoClienti ok: " + response)
                            SessionManager.instance(activity)!!.clienti = rec
                            if (activity is ComandaActivity_KDS) {
                                val comandaActivity = activity as ComandaActivity_KDS
                                onsendRicercaElencoClientiLoaded(rec)
                            }
                        } else {
                            // clienti is non-null when its size is 0, so this branch shows "not
                            // found". A null list reaches the !! and throws; the catch below
                            // swallows it, so no snackbar is shown and the search button stays
                            // hidden.
                            if (clienti!!.size == 0) {
                                var errStr = getString(R.string.label_not_found)
                                AnimationUtil.showErrorSnackBar(mRootView, errStr)
                            } else {
                                var errStr = getString(R.string.err_generic_error)
                                AnimationUtil.showErrorSnackBar(mRootView, errStr)
                                android.util.Log.v(TAG, "-- <MainActivity> SendRicercaElencoClienti error")
                            }
                        }
                    } else {
                        // rec is null here, for example on an HTTP error, which Retrofit still
                        // delivers to onResponse. The overlay was already hidden at the top, so
                        // hiding it again does no harm.
                        hideOverlay()
                        var errStr = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(mRootView, errStr)
                        android.util.Log.v(TAG, "-- <ComandaFragment_KDS>  SendRicercaElencoClientiResponse error")
                    }

                    // The button is shown again after every handled reply, whether it succeeded or
                    // failed, so the user can search again.
                    mRicercaClientiBtn!!.visibility = View.VISIBLE
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_SendRicercaElencoClientiResponse>, t: Throwable) {
                try {
                    hideOverlay()
                    var errStr = getString(R.string.err_connection_error)
                    AnimationUtil.showErrorSnackBar(mRootView, errStr)
                    Log.v(TAG, "-- SendRicercaElencoClienti response failure")
                    mRicercaClientiBtn!!.visibility = View.VISIBLE
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        })
    }



    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment_KDS {
            // Both values are stored under "param1" and "param2" in the arguments Bundle. Nulls
            // are stored as they are.
            return ComandaFragment_KDS().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
        }
    }
}
