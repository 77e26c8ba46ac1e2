/*
 * Handles the server's reply to an exit ("uscita") request sent from the KDS fragment. It first
 * hides the fragment's overlay. On success it shows a toast, collapses the request accordion and,
 * when hosted by ComandaActivity_KDS, releases the table and finishes the activity; on an error
 * message or a call failure it shows an error snackbar instead. Both callbacks read views from the
 * fragment given at construction, so those views must exist when Retrofit delivers the reply, and
 * any exception thrown inside is caught and printed.
 */
package it.velnoza.velnoza.activity.comanda

import android.widget.Toast
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RequestUscitaCallback internal constructor(// strong reference to the outer class
    internal val kds: ComandaFragment_KDS, internal val uscita: Int
) : Callback<Rec_Response> {

    override fun onResponse(call: Call<Rec_Response>?, response: Response<Rec_Response>?) {
        try {
            // The overlay is hidden before the body is read, so it goes away even when the body is
            // null or a later step throws.
            kds.hideOverlay()

            val rr = response?.body()
            val rispostaRR = rr?.risposta

            Log.v(kds.TAG, "-- requestUscita: " + rr)
            // A null result from checkResponseIfErrMsg is taken as success; any other value
            // becomes the error text shown in the snackbar.
            val errMessage = Util.checkResponseIfErrMsg(rispostaRR)
            Log.v(kds.TAG, "-- errMessage: >$errMessage<")
            if (errMessage == null) {
                var msg = kds.getString(R.string.msg_richiesta_uscita) + " " + uscita
                val login =
                    Util.getStringFromSharedPref(Constants.SHARED_LOGIN, kds.activity)
                // The check is case-sensitive. A kitchen login (prefix "KDS_") gets the ready-exit
                // text instead, so exit 2 shows btnUscitaPronta followed by " 2".
                val isCucina = login!!.startsWith("KDS_", ignoreCase = false)
                if (isCucina) {
                    msg = kds.getString(R.string.btnUscitaPronta) + " " + uscita
                }
                Util.catchedToastMessage(kds.activity, msg, Toast.LENGTH_SHORT)
                // chiudo l'accordion della richiesta
                kds.mRichiediAccordion!!.collapse()

                // Libero il tavolo e chiudo l'activity. Posso farlo se è ComandaActivity_KDS
                if (kds.activity is ComandaActivity_KDS) {
                    val cActivity = kds.activity as ComandaActivity_KDS?
                    cActivity!!.disimpegnaTavolo(kds.mTavolo)
                    kds.requireActivity().finish()
                }
            } else {
                val msg = kds.getString(R.string.err_generic_error) + ": " + errMessage
                AnimationUtil.showErrorSnackBar(kds.mRootView, msg)
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }

    }

    /**
     * Covers network or conversion failures. Only the generic error text is shown, without the
     * throwable's message.
     */
    override fun onFailure(call: Call<Rec_Response>?, t: Throwable) {
        try {
            t.printStackTrace()
            kds.hideOverlay()
            val msg = kds.getString(R.string.err_generic_error)
            AnimationUtil.showErrorSnackBar(kds.mRootView, msg)
        } catch (th: Throwable) {
            th.printStackTrace()
        }

    }
}
