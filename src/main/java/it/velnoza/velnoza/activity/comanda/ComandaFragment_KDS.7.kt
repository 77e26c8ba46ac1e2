package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import kotlin.text.startsWith
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComandaFragment_KDS : Fragment() {

    var mChatAccordion: ExpandableLayout? = null
    var mNumCoperti: EditText? = null
    var mMessaggio: EditText? = null
    var mRichiediAccordion: ExpandableLayout? = null

    var mRootView: View? = null
    var mTavolo: Tavolo? = null


    private val TAG = ComandaFragment_KDS::class.java.simpleName

    fun sendMessaggio(sNomePrinter: String, sPrinter: String, sMessaggio: String) {
        // The check reads the EditText, not the sMessaggio argument. A blank field blocks sending
        // even when sMessaggio has text. Trimming drops every char up to and including space, so a
        // field holding only spaces counts as empty.
        val s = mMessaggio!!.text.toString().trim { it <= ' ' }
        if (s.length == 0) {
            Util.catchedToastMessage(activity, getString(R.string.label_digit_mex), Toast.LENGTH_SHORT)
            return
        }

        val dataManager = SessionManager.instance(activity)
        // isTest selects a local path that only shows a toast, instead of calling the server. The
        // network path needs a current sala, a table and the covers field to be set, or the !!
        // operators throw.
        if (!dataManager!!.isTest) {
            chatFromNetwork(sNomePrinter, sPrinter, sMessaggio)
        } else {
            chatFromAssets(sNomePrinter, sPrinter, sMessaggio)
        }
        // The field is cleared as soon as the request is started, before any response arrives, so
        // a failed send leaves nothing to resend.
        mMessaggio!!.setText("")
    }


    fun requestUscitaPronta(uscita: Int) {

        val dataManager = SessionManager.instance(activity)
        if (!dataManager!!.isTest) {
            requestUscitaProntaFromNetwork(uscita)
        } else {
            requestUscitaProntaFromAssets(uscita)
        }
    }



    fun chatFromAssets(sNomePrinter: String?, sPrinter: String, sMessaggio: String) {
        val s = sPrinter + " - " + sMessaggio
        Util.catchedToastMessage(activity, s, Toast.LENGTH_SHORT)
        mChatAccordion!!.collapse()
    }


    fun chatFromNetwork(sNomePrinter: String, sPrinter: String, sMessaggio: String?) {

        checkIfComandaToSend()

        // messages addressed to a KDS printer are flagged through the exit field
        var comefouno = false
        // A printer counts as KDS when its code starts with "KDS" or its name starts with "*KDS".
        // Both comparisons are case-sensitive.
        if (sPrinter.startsWith("KDS") || sNomePrinter.startsWith("*KDS")) {
            comefouno = true

        }


        // The overlay shown here must be hidden on every exit path: a null ServerApi, onResponse
        // and onFailure all call hideOverlay.
        showOverlay()
        val sLogin = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        val sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val dataManager = SessionManager.instance(activity)
        val lang = dataManager!!.curLang


        val rec_receiveCall = Rec_ReceiveComandaRequest()
        rec_receiveCall.comando = Constants.CMD_SEND_CHAT
        rec_receiveCall.login = "NOLOGIN"
        rec_receiveCall.password = sPwd
        rec_receiveCall.language = lang

        val dataManager1 = SessionManager.instance(activity)
        val cSala = dataManager1!!.getCurrentSala()
        rec_receiveCall.sala = cSala!!.getIdSala()!!.toString() + ""
        rec_receiveCall.idTable = mTavolo!!.getIdTable()
        rec_receiveCall.tavolo = mTavolo!!.getNumTable()
        rec_receiveCall.coperti = mNumCoperti!!.text.toString()
        // This replaces the language set a few lines above with the stored login, so the request
        // carries the login in the language field while login itself stays "NOLOGIN".
        rec_receiveCall.language = sLogin
        rec_receiveCall.uscita = ""

        if (comefouno) {
            rec_receiveCall.uscita = "KDS"

        }

        rec_receiveCall.extra1 = sPrinter
        rec_receiveCall.extra2 = sNomePrinter
        rec_receiveCall.note = sMessaggio
        rec_receiveCall.totale = ""
        val dataManager2 = SessionManager.instance(activity)
        // This value is computed but not put on the chat request, unlike the exit and reset
        // requests, which send it as baby.
        val curSegmenti = dataManager2!!.getCurrentSegmenti().toString()
        val serverApi = ServerApi.Factory.INSTANCE.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }
        val recResponseCall = serverApi!!.requestUscita(rec_receiveCall)
        // The call is asynchronous. The callbacks may run after the fragment is detached, when
        // activity is null and getString throws, so each body is wrapped in try/catch and any
        // error is only printed.
        recResponseCall?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {

                try {
                    hideOverlay()

                    val rec_response = response?.body()
                    val risposta = rec_response?.risposta
                    Log.v(TAG, "-- requestUscita: $rec_response")
                    // A null errMessage means success. This includes a null body or a null
                    // risposta, as far as checkResponseIfErrMsg treats them that way.
                    val errMessage = Util.checkResponseIfErrMsg(risposta)
                    Log.v(TAG, "-- errMessage: >$errMessage<")
                    if (errMessage == null) {

                        Util.catchedToastMessage(activity, getString(R.string.btn_done), Toast.LENGTH_SHORT)
                        mChatAccordion!!.collapse()
                    } else {
                        val msg = getString(R.string.err_generic_error) + ": " + errMessage
                        AnimationUtil.showErrorSnackBar(mRootView, msg)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }



            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t.printStackTrace()
                    hideOverlay()
                    val msg = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, msg)
                } catch (th: Throwable) {
                    th.printStackTrace()
                }
            }
        })
    }

    //---- REQUEST ----------------------------------------------------------------------------------------


    fun requestUscitaProntaFromAssets(uscita: Int) {
        // In test mode the exit number is shown as given, with no decrement and no table release.
        val s = getString(R.string.msg_richiesta_uscita) + " " + uscita
        Util.catchedToastMessage(activity, s, Toast.LENGTH_SHORT)
        mRichiediAccordion!!.collapse()
    }



    fun requestUscitaProntaFromNetwork(uscita: Int) {



        val sLogin = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        // The value sent is one less than the argument. With uscita 3, the server receives "2",
        // while the toast below still shows 3.
        var suscita =""+(uscita-1)






        showOverlay()
        val sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val dataManager = SessionManager.instance(activity)
        val lang = dataManager!!.curLang

        //---- building Request -------------------------------------------------------------------------------
        val rec_receiveCall = Rec_ReceiveComandaRequest()
        rec_receiveCall.comando = Constants.CMD_REQUEST_USCITA
        rec_receiveCall.login = "NOLOGIN"
        rec_receiveCall.password = sPwd
        rec_receiveCall.language = lang




        // The telefono field tags the exit request as coming from a KDS client.
        rec_receiveCall.telefono = "KDS"

        val dataManager1 = SessionManager.instance(activity)
        val cSala = dataManager1!!.getCurrentSala()
        // This overwrites the id of the session's current sala with the table's own sala before
        // the request is built. It throws NumberFormatException if the table's sala id is not an
        // integer string, and the session keeps the changed value after this call.
        cSala!!.setIdSala(Integer.parseInt(mTavolo!!.getIdSala()!!))

        val dataComanda = buildDataComanda()
        Log.v(TAG, "-- <ComandaFragment_KDS> dataComanda: $dataComanda")
        rec_receiveCall.dataCmd = dataComanda


        //---- extras -----------------------------------------------------------------------------------
        rec_receiveCall.sala = cSala.getIdSala()!!.toString() + ""
        rec_receiveCall.idTable = mTavolo!!.getIdTable()
        rec_receiveCall.tavolo = mTavolo!!.getNumTable()
        rec_receiveCall.coperti = mNumCoperti!!.text.toString()
        rec_receiveCall.uscita = suscita
        rec_receiveCall.totale = ""
        val dataManager2 = SessionManager.instance(activity)
        val curSegmenti = dataManager2!!.getCurrentSegmenti().toString()
        rec_receiveCall.baby = curSegmenti



        //---- requesting -------------------------------------------------------------------------------
        val serverApi = ServerApi.Factory.INSTANCE.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }
        val recResponseCall = serverApi!!.requestUscita(rec_receiveCall)
        recResponseCall?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    hideOverlay()
                    val rec_response = response?.body()
                    val risposta = rec_response?.risposta
                    Log.v(TAG, "-- requestUscita: $rec_response")
                    val errMessage = Util.checkResponseIfErrMsg(risposta)
                    Log.v(TAG, "-- errMessage: >$errMessage<")
                    if (errMessage == null) {


                        var msg = getString(R.string.msg_richiesta_uscita) + " " + uscita
                        val login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
                        // Logins with the "KDS_" prefix get the "exit ready" label instead of the
                        // "exit requested" one. The number shown is the original argument, not the
                        // decremented value sent.
                        if (login != null && login!!.startsWith("KDS_")) {
                            msg = getString(R.string.btnUscitaPronta) + " " + uscita
                        }
                        Util.catchedToastMessage(activity, msg, Toast.LENGTH_SHORT)
                        mRichiediAccordion!!.collapse()

                        // The table is released and the screen closed only when hosted by
                        // ComandaActivity_KDS. Under any other host the fragment stays open after
                        // success.
                        if (activity is ComandaActivity_KDS) {
                            val atti = activity as ComandaActivity_KDS
                            // The release runs before finish() so the table is freed while the
                            // activity is still alive.
                            atti.disimpegnaTavolo(mTavolo)
                            requireActivity().finish()
                        }

                    } else {
                        val msg = getString(R.string.err_generic_error) + ": " + errMessage
                        AnimationUtil.showErrorSnackBar(mRootView, msg)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t?.printStackTrace()
                    hideOverlay()
                    val msg = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, msg)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

        })

    }


    /**
     * This sends a reset of the table's exits to the server, or in test mode only confirms and
     * closes.
     */
    fun requestReset() {

        val dataManager = SessionManager.instance(activity)
        if (!dataManager!!.isTest) {
            requestResetFromNetwork()
        } else {
            requestResetFromAssets()
        }
    }


    fun requestResetFromAssets( ) {

        // In test mode no request is made and the table is not released. The activity is simply
        // finished after the toast.
        Util.catchedToastMessage(activity, getString(R.string.msg_send_comanda_ok), Toast.LENGTH_SHORT)
        requireActivity().finish()
    }


    fun requestResetFromNetwork() {

        showOverlay()
        val sLogin = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        val sPwd = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        val dataManager = SessionManager.instance(activity)
        val lang = dataManager!!.curLang

        //---- building Request -------------------------------------------------------------------------------
        val rec_receiveCall = Rec_ReceiveComandaRequest()

        // Reset reuses the exit-request command and is told apart only by uscita set to "RESET".
        rec_receiveCall.comando = Constants.CMD_REQUEST_USCITA
        rec_receiveCall.login = "NOLOGIN"
        rec_receiveCall.password = sPwd
        rec_receiveCall.language = lang


        val dataManager1 = SessionManager.instance(activity)
        val cSala = dataManager1!!.getCurrentSala()
        cSala!!.setIdSala(Integer.parseInt(mTavolo!!.getIdSala()!!))

        val dataComanda = buildDataComanda()
        Log.v(TAG, "-- <ComandaFragment_KDS> dataComanda: $dataComanda")
        rec_receiveCall.dataCmd = dataComanda


        //---- extras -----------------------------------------------------------------------------------
        rec_receiveCall.sala = cSala.getIdSala()!!.toString() + ""
        rec_receiveCall.idTable = mTavolo!!.getIdTable()
        rec_receiveCall.tavolo = mTavolo!!.getNumTable()
        rec_receiveCall.coperti = mNumCoperti!!.text.toString()

        rec_receiveCall.uscita = "RESET"

        rec_receiveCall.totale = ""
        val dataManager2 = SessionManager.instance(activity)
        val curSegmenti = dataManager2!!.getCurrentSegmenti().toString()
        rec_receiveCall.baby = curSegmenti



        //---- requesting -------------------------------------------------------------------------------
        val serverApi = ServerApi.Factory.INSTANCE.create(activity)
        if (serverApi == null) {
            hideOverlay()
            return
        }
        val recResponseCall = serverApi!!.requestUscita(rec_receiveCall)
        recResponseCall?.enqueue(object : Callback<Rec_Response> {
            override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
                try {
                    hideOverlay()
                    val rec_response = response?.body()
                    val risposta = rec_response?.risposta
                    Log.v(TAG, "-- requestUscita: $rec_response")
                    val errMessage = Util.checkResponseIfErrMsg(risposta)
                    Log.v(TAG, "-- errMessage: >$errMessage<")
                    if (errMessage == null) {


                        val msg = "RESET"
                        Util.catchedToastMessage(activity, msg, Toast.LENGTH_SHORT)
                        mRichiediAccordion!!.collapse()

                        if (activity is ComandaActivity_KDS) {
                            val atti = activity as ComandaActivity_KDS
                            atti.disimpegnaTavolo(mTavolo)
                            requireActivity().finish()
                        }

                    } else {
                        val msg = getString(R.string.err_generic_error) + ": " + errMessage
                        AnimationUtil.showErrorSnackBar(mRootView, msg)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
                try {
                    t?.printStackTrace()
                    hideOverlay()
                    val msg = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(mRootView, msg)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

        })

    }


    companion object {
        /**
         * These keys are written by newInstance. Nothing in this class reads them back.
         */
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ComandaFragment_KDS.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment_KDS {
            val fragment = ComandaFragment_KDS()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.setArguments(args)
            return fragment
        }
    }
}
