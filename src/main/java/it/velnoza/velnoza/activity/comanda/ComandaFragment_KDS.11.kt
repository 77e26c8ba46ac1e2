package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.Comanda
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

class ComandaFragment_KDS : Fragment() {

    private var mDataCliente: TextView? = null

    private var mCurrentCliente: Clienti? = null
    var mTavolo: Tavolo? = null
    private var mInviaComanda: View? = null

    private var mNumCoperti: EditText? = null
    private var mNoteComanda: TextView? = null

    private var mComandaItemList: MutableList<ComandaItem>? = null
    var mRootView: View? = null
    var mOverlayLayout: View? = null
    val TAG = ""

    fun getMInviaComanda(): View? {
        return mInviaComanda
    }

    fun showOverlay() {
        Util.showOverlay(mOverlayLayout)
    }

    fun hideOverlay() {
        Util.hideOverlay(mOverlayLayout)
    }

    fun sendReceiveComandaFromNetwork(strStampare: String) {

        // Verifica se ci sono prodotti da inviare
        val comandaToSend = checkIfComandaToSend()
        val comandaToPrint = checkIfComandaToPrint()
        // The request is skipped only when nothing is pending for either sending or printing.
        // Either one alone is enough to send.
        if (!comandaToSend && !comandaToPrint) {
            val msg = getString(R.string.err_no_comanda_da_inviare)
            AnimationUtil.showErrorSnackBar(mRootView, msg)
            return
        }

        // Cannot send twice!
        getMInviaComanda()!!.isEnabled = false

        showOverlay()

        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val sessionManager = SessionManager.instance(activity)!!
        val language = sessionManager.curLang


        val req = Rec_ReceiveComandaRequest()
        if (strStampare === "NO")
            req.comando = Constants.CMD_RECEIVE_COMANDA_NOPRINT
        else
            if (strStampare === "SB")
                req.comando = Constants.CMD_RECEIVE_COMANDA_STANDBY
            else
                req.comando = Constants.CMD_RECEIVE_COMANDA
        req.login = "NOLOGIN"
        req.password = password
        req.language = language
        req.sala = SessionManager.instance(activity)!!.currentSala!!.idSala.toString()
        req.idTable = mTavolo!!.idTable
        req.tavolo = mTavolo!!.numTable
        req.coperti = mNumCoperti!!.text.toString()


        // Data-ora
        req.dataOra = mTavolo!!.dtDelivery + "#" + mTavolo!!.timeDelivery

        req.codCliente = mCurrentCliente!!.getcodCliente()
        req.note = mNoteComanda!!.text.toString()


        req.baby =
            SessionManager.instance(activity)!!.currentSegmenti.toString()


        // Build DataComanda
        val dataComanda: Rec_ReceiveComandaRequest.DataComandaObj = buildDataComanda()

        Log.v(TAG, "-- <ComandaFragment_KDS> dataComanda: $dataComanda")


        req.dataCmd = dataComanda


        val serverAPI = ServerApi.Factory.create(activity) ?: run {
            hideOverlay()
            return
        }

        serverAPI.receiveComanda(req)?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>, response: Response<Rec_Response>) {
                // Any exception in the callback is caught and only printed. For example, getString
                // throws if the fragment is no longer attached when the reply arrives.
                try {
                    getMInviaComanda()!!.isEnabled = true
                    hideOverlay()

                    val res = response.body()
                    var errMessage: String? = null
                    if (res != null)
                        errMessage = res.risposta

                    Log.v(TAG, "-- sendReceiveComanda: $res")

                    // A null body leaves errMessage null before this check. After the check, null
                    // is treated as success.
                    errMessage = Util.checkResponseIfErrMsg(errMessage)
                    Log.v(TAG, "-- errMessage: >$errMessage<")

                    if (errMessage == null) {

                        val msg_ok = getString(R.string.msg_send_comanda_ok)
                        Util.catchedToastMessage(activity, msg_ok, 0)

                        // The table is released only on success, and only when the host activity
                        // is ComandaActivity_KDS.
                        if (activity is ComandaActivity_KDS)
                            (activity as ComandaActivity_KDS).disimpegnaTavolo(mTavolo)

                    }
                    else {
                        val msg = (getString(R.string.err_generic_error) + ": "
                                + errMessage)
                        AnimationUtil.showErrorSnackBar(mRootView, msg)
                    }

                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }

            }

            override fun onFailure(call: Call<Rec_Response>, t: Throwable) {
                try {
                    t.printStackTrace()
                    getMInviaComanda()!!.isEnabled = true
                    hideOverlay()

                    val msg = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, msg)

                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }

            }
        })

    }


    fun onsendRicercaElencoClientiLoaded(clienti: Rec_SendRicercaElencoClientiResponse) {
        val clientiDialog = ArrayList<Any>()
        val clientiList = clienti.clienti
        val clientiStrList = ArrayList<String>()

        clientiStrList.clear()
        // The labels are built in the same order as clienti.clienti, one per client. This lets the
        // dialog index i pick clientiList[i] directly.
        for (cl in clienti.clienti!!) {
            // Trimming drops every character up to and including a space. A phone made only of
            // blanks is therefore left out, along with its separator.
            if (cl.gettelefono().trim { it <= ' ' } != "")
                clientiStrList.add(cl.getdescrizione().trim { it <= ' ' } + " \u2706 " + cl.gettelefono().trim { it <= ' ' })
            else
                clientiStrList.add(cl.getdescrizione().trim { it <= ' ' })
        }

        SessionManager.instance(activity)!!.clienti = clienti

        // Reset Cliente
        mDataCliente!!.text = ""
        // The current client's fields are blanked on the existing object, not replaced. If the
        // dialog is dismissed without a choice, the client stays blank.
        if (mCurrentCliente != null) {
            mCurrentCliente!!.setdescrizione("")
            mCurrentCliente!!.settelefono("")
            mCurrentCliente!!.setcodCliente("")
        }

        MaterialDialog.Builder(requireActivity())
                .title(R.string.label_Clienti)
                .items(clientiStrList)
                .itemsCallback { dialog, view, i, text ->

                    mCurrentCliente = clientiList!![i]
                    if (mDataCliente != null) {
                        // The separator is added only when a phone is present. The untrimmed
                        // description and phone are shown as stored.
                        val strTelefono = if (mCurrentCliente!!.gettelefono().trim { it <= ' ' } != "") " \u2706 " else ""
                        mDataCliente!!.text = (mCurrentCliente!!.getdescrizione() + strTelefono
                                + mCurrentCliente!!.gettelefono())
                    }
                    SessionManager.instance(activity)!!.currentCliente = mCurrentCliente

                    Log.v(TAG, "-- Selected Cliente: " + mCurrentCliente!!.getdescrizione())
                }
                .show()
    }

    /**
     * Returns true at the first real item not yet sent. A null inviato counts as not sent. A null
     * or empty list gives false.
     */
    fun checkIfComandaToSend(): Boolean {
        if (mComandaItemList != null) {
            for (x in mComandaItemList!!)
            // Check intestazione
            {
                val c = x.comanda
                Log.v(TAG, "-- Comanda inviata: " + c!!.deskArticolo + " --> " + c.inviato + " [" + c.codArticolo + "]")

                // Articles whose code starts with "===" are comment or header rows. They are never
                // counted, so a list holding only such rows reports nothing to send.
                if (c.codArticolo != null && c.codArticolo!!.startsWith("===")) // Articolo di Commento/Intestazione
                    continue

                if (c.inviato == null || c.inviato!! == false) // Comanda NON Inviata
                    return true
            }
        }
        return false
    }

    /**
     * Same scan as checkIfComandaToSend, but on isPrinted. A null value counts as not printed, so
     * an item can be sent yet still pending print.
     */
    fun checkIfComandaToPrint(): Boolean {
        if (mComandaItemList != null) {
            for (x in mComandaItemList!!)
            // Check intestazione
            {
                val c = x.comanda
                Log.v(TAG, "-- Comanda inviata: " + c!!.deskArticolo + " --> " + c.inviato + " [" + c.codArticolo + "]")

                if (c.codArticolo != null && c.codArticolo!!.startsWith("===")) // Articolo di Commento/Intestazione
                    continue

                if (c.isPrinted == null || c.isPrinted!! == false) // Comanda NON Stampata
                    return true
            }
        }
        return false
    }

    /**
     * super.clone is the shallow Object.clone. A copy shares the same comanda and the same
     * comandaList instance.
     */
    inner class ComandaItem : Cloneable {
        var comanda: Comanda? = null
        var comandaList: MutableList<Comanda> = ArrayList()
        var iItem: Int = 0

        @Throws(CloneNotSupportedException::class)
        public override fun clone(): Any {
            return super.clone()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment_KDS {
            // The arguments are stored under the keys "param1" and "param2". Either value may be
            // null.
            val fragment = ComandaFragment_KDS().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
            return fragment
        }
    }
}
