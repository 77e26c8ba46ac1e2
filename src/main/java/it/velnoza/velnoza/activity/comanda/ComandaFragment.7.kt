package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.QCException
import it.velnoza.velnoza.R
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.BeanSerialiazer
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComandaFragment : Fragment() {
    private var mNumCoperti: EditText? = null
    private var mMessaggio: EditText? = null
    var mChatAccordion: ExpandableLayout? = null
    var mRichiediAccordion: ExpandableLayout? = null
    var mTavolo: Tavolo? = null
    var mRootView: View? = null
    lateinit var TAG: String

    /* Richiede una uscita. Prende un argomento e comunica al server che le pietanze di quella uscita sono richieste */
    fun requestUscita(uscita: Int) {
        // Test mode never touches the network: each request only shows the confirmation locally.
        val isTest = SessionManager.instance(activity as Context?)!!.isTest
        if (!isTest)
            requestUscitaFromNetwork(uscita)
        else
            requestUscitaFromAssets(uscita)
    }

    /*** Richiede una uscita in modalità test  */
    fun requestUscitaFromAssets(uscita: Int) {
        val msg = getString(R.string.msg_richiesta_uscita) + " " + uscita
        Util.catchedToastMessage(activity as Context?, msg, Toast.LENGTH_SHORT)
        mRichiediAccordion!!.collapse()
    }

    /*** Richiede una uscita in modalità standard e manda la richiesta al server  */
    fun requestUscitaFromNetwork(uscita: Int) {
        val userName = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity as Context?)
        // A login whose name starts with "KDS_" acts for a kitchen display, which may serve tables
        // from any sala.
        val bProxyKds = userName!=null && userName.startsWith("KDS_")
        // The server numbers uscite from zero, so the value shown to the user is decremented here:
        // uscita 1 is sent as "0", uscita 3 as "2". The toast messages still show the original
        // number.
        val sUscita = (uscita - 1).toString() + ""

        // Any pending comanda is dealt with before the request is built, so the server receives it
        // ahead of the uscita request.
        checkIfComandaToSend()
        showOverlay()

        // Manda la richiesta al server
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity as Context?)
        val language = SessionManager.instance(activity as Context?)!!.curLang
        val request = Rec_ReceiveComandaRequest()

        request.comando = Constants.CMD_REQUEST_USCITA
        // Requests always use the fixed login "NOLOGIN"; only the stored password is taken from
        // the saved credentials.
        request.login = "NOLOGIN" // Nessun login
        request.password = password
        request.language = language

        val sala = SessionManager.instance(activity as Context?)!!.currentSala
        // For a KDS login the current sala in the session is changed in place to the table's sala,
        // so later requests that read currentSala also use this sala. A null idSala on the table
        // leaves the session sala id null.
        if( bProxyKds) {
            sala!!.idSala = mTavolo!!.idSala?.toInt()
        }
        request.sala = sala!!.idSala.toString() // Manda la sala corrente
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        request.uscita = sUscita
        // The total is always sent empty; the server does not receive it from here.
        request.totale = ""
        request.baby = SessionManager.instance(activity as Context?)!!.currentSegmenti.toString()

        val apiService = ServerApi.Factory.create(activity as Context?)
        // When no API service can be built the overlay must still be hidden, otherwise the screen
        // stays blocked with no callback to clear it.
        if (apiService == null) {
            hideOverlay()
            return
        }

        val call = apiService.requestUscita(request)
        call?.enqueue(object : Callback<Rec_Response?> {
            override fun onResponse(call: Call<Rec_Response?>?, response: Response<Rec_Response?>?) {
                try {
                    hideOverlay()

                    // A missing body gives a null risposta, which is handed to
                    // checkResponseIfErrMsg like any other reply.
                    val responseObj = response?.body()
                    val mResponse = responseObj?.risposta

                    Log.v(TAG,"-- requestUscita (Rec_Response): " + printJson(responseObj))

                    val err = Util.checkResponseIfErrMsg(mResponse)
                    Log.v(TAG,"-- errMessage: >$err<")
                    // A null err means the server accepted the request; any other value is shown
                    // after the generic error text.
                    if (err == null) {
                        var msg = getString(R.string.msg_richiesta_uscita) + " " + uscita
                        // The login is read again when the response arrives, so the toast wording
                        // follows the login stored at that moment. KDS logins see the "uscita
                        // pronta" text instead of the request text.
                        val currentUserName = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity as Context?)
                        if (currentUserName!=null && currentUserName.startsWith("KDS_")) {
                            msg = getString(R.string.btnUscitaPronta) + " " + uscita
                        }
                        Util.catchedToastMessage(activity as Context?, msg, Toast.LENGTH_SHORT)
                        mRichiediAccordion!!.collapse()
                    } else {
                        val errMessage = getString(R.string.err_generic_error) + ": " + err
                        AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            @Throws(QCException::class)
            private fun printJson(ret: Rec_Response?): String {
                return BeanSerialiazer.bean2JsonString("json", ret)
            }

            override fun onFailure(call: Call<Rec_Response?>?, t: Throwable?) {
                try {
                    t?.printStackTrace()
                    hideOverlay()
                    val errMessage = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

            }
        })
    }

    /*** Prende il tavolo corrente e comunica al server che il conto è stato chiesto */
    fun requestConto() {
        val isTest = SessionManager.instance(activity as Context?)!!.isTest
        if (!isTest)
            requestContoFromNetwork()
        else
            requestContoFromAssets()
    }

    /*** Richiesta del conto in modalità test. Termina l'activity  */
    fun requestContoFromAssets() {
        // Avvisa che la comanda è stata ricevuta
        Util.catchedToastMessage(activity as Context?, getString(R.string.msg_send_comanda_ok), Toast.LENGTH_SHORT)
        // Termina l'activity
        requireActivity().finish()
    }

    /**
     * The network path for the conto simply delegates to InviaRichiestaConto.
     */
    fun requestContoFromNetwork() {
        InviaRichiestaConto()
    }
    /*
  =====================================================
  InviaRichiestaConto
  =====================================================
   */
    fun InviaRichiestaConto() {
        // As with an uscita, a pending comanda is handled first, so the conto request never
        // overtakes unsent orders.
        checkIfComandaToSend()
        showOverlay()

        // Manda la richiesta al server
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity as Context?)
        val language = SessionManager.instance(activity as Context?)!!.curLang
        val request = Rec_ReceiveComandaRequest()

        request.comando = Constants.CMD_REQUEST_CONTO
        request.login = "NOLOGIN" // Nessun login
        request.password = password
        request.language = language
        val sala = SessionManager.instance(activity as Context?)!!.currentSala
        request.sala = sala!!.idSala.toString()// Manda la sala corrente
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        request.totale = ""
        val baby = SessionManager.instance(activity as Context?)!!.currentSegmenti.toString()
        request.baby = baby

        val apiService = ServerApi.Factory.create(activity as Context?)
        if (apiService == null) {
            hideOverlay()
            return
        }
        val call = apiService.requestConto(request)
        call?.enqueue(object : Callback<Rec_Response?> {
            override fun onResponse(call: Call<Rec_Response?>?, response: Response<Rec_Response?>?) {
                try {
                    hideOverlay()

                    val responseObj = response?.body()
                    val mResponse = responseObj?.risposta

                    Log.v(TAG,"-- InviaRichiestaConto response (Rec_Response): " + Util.printJson(responseObj))

                    val err = Util.checkResponseIfErrMsg(mResponse)
                    Log.v(TAG,"-- errMessage: >$err<")
                    if (err == null) {
                        // Avvisa e basta che la comanda è stata ricevuta
                        Util.catchedToastMessage(activity as Context?, getString(R.string.msg_send_comanda_ok), Toast.LENGTH_SHORT)

                        // The table is released only when the host is a ComandaActivity; under any
                        // other host the conto is sent but the table is not released.
                        if (activity is ComandaActivity) {
                            val mActivity = activity as ComandaActivity?
                            mActivity!!.disimpegnaTavolo(mTavolo)
                        }

                    } else {
                        val errMessage = getString(R.string.err_generic_error) + ": " + err
                        AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response?>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    hideOverlay()
                    val errMessage = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /*** Prende il messaggio corrente e comunica al server che il messaggio deve essere inviato ad una postazione  */
    fun sendMessaggio(sNomePrinter: String, sPrinter: String, sMessaggio: String) {
        // Only the text typed into mMessaggio is checked for emptiness; the text actually sent is
        // the sMessaggio argument.
        val editMsg = mMessaggio!!.text.toString().trim { it <= ' ' }
        // An empty or blank message is never sent; the user only gets a prompt to type one.
        if (editMsg.isNotEmpty()) {
            // il metodo di invio dipende dalla modalità test
            val isTest = SessionManager.instance(activity as Context?)!!.isTest
            if (!isTest)
                chatFromNetwork(sNomePrinter, sPrinter, sMessaggio)
            else
                chatFromAssets(sNomePrinter, sPrinter, sMessaggio)
            // The field is cleared as soon as sending starts, before the server replies, so a
            // failed send loses the typed text.
            mMessaggio!!.setText("")
        } else {
            // Non si tenta neanche un invio
            val errMessage = getString(R.string.label_digit_mex)
            Util.catchedToastMessage(activity as Context?, errMessage, Toast.LENGTH_SHORT)
        }
    }

    /*** Modalità test  */
    fun chatFromAssets(sNomePrinter: String?, sPrinter: String, sMessaggio: String) {
        Util.catchedToastMessage(activity as Context?, sPrinter+" - "+sMessaggio, Toast.LENGTH_SHORT)
        mChatAccordion!!.collapse()
    }

    /*** Modalità standard  */
    fun chatFromNetwork(sNomePrinter: String, sPrinter: String, sMessaggio: String?) {
        checkIfComandaToSend()

        // A destination counts as a kitchen display when the postazione code starts with "KDS" or
        // its name starts with "*KDS"; in that case uscita is sent as "KDS" instead of empty.
        val bProxyKds = sPrinter.startsWith("KDS") || sNomePrinter.startsWith("*KDS")

        showOverlay()

        // Manda la richiesta al server
        val userName = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity as Context?)
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity as Context?)
        val language = SessionManager.instance(activity as Context?)!!.curLang
        val request = Rec_ReceiveComandaRequest()

        request.comando = Constants.CMD_SEND_CHAT
        request.login = "NOLOGIN" // Nessun login
        request.password = password
        request.language = language
        val sala = SessionManager.instance(activity as Context?)!!.currentSala
        request.sala = sala!!.idSala.toString() // Manda la sala corrente
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        // This overwrites the language set a few lines above, so the chat request carries the
        // login name in the language field rather than the current language.
        request.language = userName
        request.uscita = ""
        if (bProxyKds) {
            request.uscita = "KDS"
        }
        request.extra1 = sPrinter // è utilizzato come postazione
        request.extra2 = sNomePrinter // è utilizzato come nome postazione
        request.note = sMessaggio  // il messaggio vero e proprio richiedibile dall'utente
        request.totale = ""
        // The result of this expression is not assigned, so the chat request leaves baby unset,
        // unlike the uscita and conto requests.
        SessionManager.instance(activity as Context?)!!.currentSegmenti.toString()

        val apiService = ServerApi.Factory.create(activity as Context?)
        if (apiService == null) {
            hideOverlay()
            return
        }
        // The chat message goes through the same requestUscita endpoint; the server tells it apart
        // by comando CMD_SEND_CHAT and by extra1, extra2 and note.
        val call = apiService.requestUscita(request)
        call?.enqueue(object : Callback<Rec_Response?> {
            override fun onResponse(call: Call<Rec_Response?>?, response: Response<Rec_Response?>?) {
                try {
                    hideOverlay()

                    val responseObj = response?.body()
                    val mResponse = responseObj?.risposta

                    Log.v(TAG,"-- requestUscita: " + responseObj)

                    val err = Util.checkResponseIfErrMsg(mResponse)
                    Log.v(TAG,"-- errMessage: >$err<")
                    if (err == null) {
                        val msg = getString(R.string.btn_done)
                        Util.catchedToastMessage(activity as Context?, msg, Toast.LENGTH_SHORT)
                        mChatAccordion!!.collapse()
                    } else {
                        val errMessage = getString(R.string.err_generic_error) + ": " + err
                        AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response?>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    hideOverlay()
                    val errMessage = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView,errMessage)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    companion object {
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
