package it.velnoza.velnoza.activity.comanda

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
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
import it.velnoza.velnoza.util.BeanSerialiazer
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@SuppressLint("RestrictedApi")
class ComandaFragment : Fragment() {

    internal lateinit var TAG: String
    internal var mRootView: View? = null
    private var mOverlayRootView: View? = null
    var mInviaComanda: View? = null
    private var mNoteComanda: TextView? = null
    var mRicercaClientiBtn: TextView? = null
    private var mDataCliente: TextView? = null
    private var mNumCoperti: EditText? = null

    var mTavolo: Tavolo? = null
    private var mCurrentCliente: Clienti? = null
    private val mCliente: String? = null

    /**
     * Visible only when the overlay view exists and is VISIBLE; GONE, INVISIBLE or a null view all
     * read as false.
     */
    val isOverlayVisible: Boolean
        get() = if (mOverlayRootView != null && mOverlayRootView!!.visibility == View.VISIBLE) true else false

    fun sendRicercaElencoClientiFromAssets() {
        val ASSETS_RICERCACLIENTI_JSON = "RicercaElencoClienti_allPOSITIVE.json"

        val mJsonSendRicercaElencoClientiResponse = Util.readStringFromFile(activity, ASSETS_RICERCACLIENTI_JSON)

        val response = BeanSerialiazer.json2Bean("json", mJsonSendRicercaElencoClientiResponse, Rec_SendRicercaElencoClientiResponse::class.java) as Rec_SendRicercaElencoClientiResponse
        val clienti = response.clienti

        // The asset must hold at least one client; an empty or missing list shows the generic
        // error and opens no dialog.
        if (clienti == null || clienti.size == 0) {
            val strErr = getString(R.string.err_generic_error)
            AnimationUtil.showErrorSnackBar(mRootView, strErr)
            Log.v(TAG, "-- <ComandaFragment> SendRicercaElencoClienti error")
        } else {
            Log.v(TAG, "-- <ComandaFragment> SendRicercaElencoClienti ok: $response")

            SessionManager.instance(activity!!)!!.setClienti(response)
            onsendRicercaElencoClientiLoaded(response)
        }
    }

    fun hideOverlay() {
        mOverlayRootView!!.visibility = View.GONE
        // The exit animation is attached after the view is set GONE.
        mOverlayRootView!!.animation = (AnimationUtils.makeOutAnimation(activity, true) as Animation?)!!
    }

    fun showOverlay() {
        mOverlayRootView!!.visibility = View.VISIBLE
        mOverlayRootView!!.animation = (AnimationUtils.makeInAnimation(activity, false) as Animation?)!!
    }

    fun sendRicercaElencoClientiFromNetwork(sCliente: String?, sTelefono: String?) {
        // In test mode the client list is read from a bundled asset file and no request goes out;
        // the search button is shown again at once.
        if (SessionManager.instance(activity)!!.isTest) {
            sendRicercaElencoClientiFromAssets()
            mRicercaClientiBtn!!.visibility = View.VISIBLE
            return
        }

        android.util.Log.v(TAG, "-- sendRicercaElencoClientiFromNetwork")
        showOverlay()

        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val language = SessionManager.instance(activity)!!.curLang

        val serverApi = ServerApi.Factory.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }

        val request = Rec_MessageBase()
        request.comando = Constants.CMD_SEND_RICERCAELENCOCLIENTI
        request.login = "NOLOGIN"
        request.password = password
        request.language = language
        // The generic message fields are reused for this search: sala carries the client name and
        // tavolo the phone number.
        request.sala = sCliente
        request.tavolo = sTelefono
        request.uid = Util.getStringFromSharedPref(Constants.SHARED_UUID, activity)

        val call = serverApi.sendRicercaElencoClienti(request)

        call?.enqueue(object : Callback<Rec_SendRicercaElencoClientiResponse?> {
            override fun onResponse(call: Call<Rec_SendRicercaElencoClientiResponse?>, response: Response<Rec_SendRicercaElencoClientiResponse?>) {

                try {
                    // The overlay is hidden first so that it goes away whatever the body holds.
                    hideOverlay()
                    val body = response.body()

                    if (body == null) {
                        hideOverlay()
                        val strErr = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(mRootView, strErr)
                        android.util.Log.v(TAG, "-- <ComandaFragment>  SendRicercaElencoClientiResponse error")
                    } else {
                        val clienti = body.clienti
                        printClienti(body!!)
                        // An empty list means nothing matched and shows "not found"; a null list
                        // is treated as a generic error.
                        if (clienti == null || clienti.size == 0) {
                            if (clienti != null && clienti.size == 0) {
                                val strErr = getString(R.string.label_not_found)
                                AnimationUtil.showErrorSnackBar(mRootView, strErr)
                            } else {
                                val strErr = getString(R.string.err_generic_error)
                                AnimationUtil.showErrorSnackBar(mRootView, strErr)
                                android.util.Log.v(TAG, "-- <MainActivity> SendRicercaElencoClienti error")
                            }
                        } else {
                            android.util.Log.v(TAG, "-- <MainActivity> SendRicercaElencoClienti ok: $response")

                            SessionManager.instance(activity)!!.setClienti(body)

                            // The picker dialog opens only when hosted by ComandaActivity; the
                            // list is stored in the session either way.
                            if (activity is ComandaActivity) {
                                onsendRicercaElencoClientiLoaded(body)
                            }
                        }
                    }

                    // The search button is shown again on every outcome, including the null-body
                    // case.
                    mRicercaClientiBtn!!.visibility = View.VISIBLE
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }

            private fun printClienti(msg: Rec_SendRicercaElencoClientiResponse) {
                val mJsonSendRicercaElencoClientiResponse = BeanSerialiazer.bean2JsonString("json", msg)
                val str = "Rec_SendRicercaElencoClientiResponse: $mJsonSendRicercaElencoClientiResponse"

                System.out.print(str)
            }

            override fun onFailure(call: Call<Rec_SendRicercaElencoClientiResponse?>, t: Throwable) {
                try {
                    hideOverlay()

                    val strErr = getString(R.string.err_connection_error)
                    AnimationUtil.showErrorSnackBar(mRootView, strErr)
                    Log.v(TAG, "-- SendRicercaElencoClienti response failure")

                    mRicercaClientiBtn!!.visibility = View.VISIBLE
                } catch (t2: Throwable) {
                    t2.printStackTrace()
                }

            }
        })
    }

    fun sendReceiveComandaFromNetwork(strStampare: String, strTipoPagamento: String) {
        val comandaToSend = checkIfComandaToSend()
        val comandaToPrint = checkIfComandaToPrint()
        // Compares by reference (!==), not content: only a caller passing the same interned
        // "SCONTRINO" literal skips the nothing-to-send check, and any equal string built at
        // runtime is still rejected when nothing is pending.
        if (!comandaToSend && !comandaToPrint && strStampare !== "SCONTRINO") {
            val strErr = getString(R.string.err_no_comanda_da_inviare)
            AnimationUtil.showErrorSnackBar(mRootView, strErr)
            return
        }

        // The send button stays disabled until a callback re-enables it, which keeps a second
        // comanda from being queued while this one is in flight.
        mInviaComanda!!.isEnabled = false
        showOverlay()

        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val language = SessionManager.instance(activity)!!.curLang

        val request = Rec_ReceiveComandaRequest()
        // These branches also compare by identity, so only the interned literals "NO", "SB" and
        // "SCONTRINO" select their commands; any other value, or an equal but separately built
        // string, falls through to CMD_RECEIVE_COMANDA.
        if (strStampare === "NO") {
            request.comando = Constants.CMD_RECEIVE_COMANDA_NOPRINT
        } else {
            if (strStampare === "SB") {
                request.comando = Constants.CMD_RECEIVE_COMANDA_STANDBY
            } else {
                if (strStampare === "SCONTRINO") {
                    request.comando = Constants.CMD_RECEIVE_COMANDA_SCONTRINO
                } else {
                    request.comando = Constants.CMD_RECEIVE_COMANDA
                }
            }
        }
        request.login = "NOLOGIN"
        request.password = password
        request.language = language
        // The concatenated "" turns the numeric id into a String; the same pattern serves the
        // segment count below.
        request.sala = SessionManager.instance(activity)!!.currentSala!!.idSala.toString() + ""
        request.idTable = mTavolo!!.idTable
        request.tavolo = mTavolo!!.numTable
        request.coperti = mNumCoperti!!.text.toString()
        // The server receives date and time as one field joined by '#', e.g. "12/05#20:30".
        request.dataOra = mTavolo!!.dtDelivery + "#" + mTavolo!!.timeDelivery
        request.codCliente = mCurrentCliente!!.getcodCliente()
        request.note = mNoteComanda!!.text.toString()
        request.baby = SessionManager.instance(activity)!!.currentSegmenti.toString() + ""
        val mDataComanda = buildDataComanda()
        Log.v(TAG, "-- <ComandaFragment> dataComanda: $mDataComanda")
        request.dataCmd = mDataComanda
        request.extra1 = strTipoPagamento

        val serverApi = ServerApi.Factory.create(activity)
        // When no API can be created the overlay is hidden, but the send button is not enabled
        // again here.
        if (serverApi == null) {
            hideOverlay()
            return
        }

        val call = serverApi.receiveComanda(request)

        call?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    mInviaComanda!!.isEnabled = true
                    hideOverlay()

                    val body = response?.body()
                    val response_risposta = body?.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $body")

                    // A null result means the reply carries no error message and counts as
                    // success; a missing body also yields a null risposta here.
                    val errMessage = Util.checkResponseIfErrMsg(response_risposta)

                    Log.v(TAG, "-- errMessage: >$errMessage<")

                    if (errMessage == null) {

                        val strTestMessage = getString(R.string.msg_send_comanda_ok)
                        Util.catchedToastMessage(activity, strTestMessage, Toast.LENGTH_SHORT)

                        if (activity is ComandaActivity) {
                            val mActivity = activity as ComandaActivity?

                            if (strStampare === "SCONTRINO") {
                                mActivity?.setDisimpegnaCalled(true)
                                hideOverlay()
                                mActivity?.finish()

                                return
                            }

                            // After any other successful send the table is released straight away.
                            mActivity!!.disimpegnaTavolo(mTavolo)
                        }
                    } else {
                        val strErr = getString(R.string.err_generic_error) + ": " + errMessage
                        AnimationUtil.showErrorSnackBar(mRootView, strErr)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t.printStackTrace()

                    mInviaComanda!!.isEnabled = true
                    hideOverlay()

                    val strErr = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, strErr)
                } catch (t2: Throwable) {
                    t2.printStackTrace()
                }

            }
        })
    }

    fun onsendRicercaElencoClientiLoaded(clienti: Rec_SendRicercaElencoClientiResponse) {
        val items = ArrayList<Any>()
        val mClienti = clienti.clienti
        val mStringClienti = ArrayList<String>()
        mStringClienti.clear()

        if (clienti.clienti != null) {
            for (cliente in clienti.clienti!!) {
                // Trimming uses it <= ' ', so all control characters as well as spaces are removed
                // at both ends.
                val strTelefono = cliente.gettelefono()?.trim { it <= ' ' }

                // The phone number is shown next to the name only when present
                if (strTelefono != "") {
                    mStringClienti.add(cliente.getdescrizione()?.trim { it <= ' ' } + " \u2706 " + cliente.gettelefono()?.trim { it <= ' ' })
                } else {
                    mStringClienti.add(cliente.getdescrizione()!!.trim { it <= ' ' })
                }
            }
        }

        SessionManager.instance(activity)!!.setClienti(clienti)

        // The earlier selection is cleared before the dialog opens, so an abandoned dialog leaves
        // no client chosen.
        mDataCliente!!.text = ""

        if (mCurrentCliente != null) {
            // The cleared fields belong to the same object that was chosen earlier, so any other
            // holder of it sees the empty values too.
            mCurrentCliente!!.setdescrizione("")
            mCurrentCliente!!.settelefono("")
            mCurrentCliente!!.setcodCliente("")
        }

        MaterialDialog.Builder(requireActivity())
            .title(R.string.label_Clienti)
            .items(mStringClienti)
            .itemsCallback { dialog, view, which, text ->
                val selectedCliente = mClienti!![which]

                mDataCliente!!.text = text
                mCurrentCliente = selectedCliente

                val manager = SessionManager.instance(activity)!!

                // Slot 0 writes the code straight onto the current table; any other slot goes
                // through setCodiceCliente with that slot.
                if (manager.slot == 0) {
                    manager.mCurrentTavolo?.codiceCliente = selectedCliente.getcodCliente()
                } else {
                    manager.setCodiceCliente(selectedCliente.getcodCliente(), manager.slot)
                }
            }
            .show()

    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment {
            val fragment = ComandaFragment()
            val args = Bundle()
            // The two values are stored in the arguments bundle under "param1" and "param2";
            // nothing here reads them back.
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }

}
