package it.velnoza.velnoza.activity.comanda

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Util

/**
 * Fragment with nine printer buttons, each a View paired with a TextView label. Index n of
 * mStampantiPreconto drives mOrdPrinter(n+1) and mOrdTextPrinter(n+1).
 */
class ComandaFragment_KDS : Fragment() {
    private var mOrdPrinter1: View? = null
    private var mOrdPrinter2: View? = null
    private var mOrdPrinter3: View? = null
    private var mOrdPrinter4: View? = null
    private var mOrdPrinter5: View? = null
    private var mOrdPrinter6: View? = null
    private var mOrdPrinter7: View? = null
    private var mOrdPrinter8: View? = null
    private var mOrdPrinter9: View? = null
    private var mOrdTextPrinter1: TextView? = null
    private var mOrdTextPrinter2: TextView? = null
    private var mOrdTextPrinter3: TextView? = null
    private var mOrdTextPrinter4: TextView? = null
    private var mOrdTextPrinter5: TextView? = null
    private var mOrdTextPrinter6: TextView? = null
    private var mOrdTextPrinter7: TextView? = null
    private var mOrdTextPrinter8: TextView? = null
    private var mOrdTextPrinter9: TextView? = null
    private var mStampantiPreconto: ArrayList<String> = ArrayList()

    companion object {
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment_KDS {
            val kds = ComandaFragment_KDS()
            val bundle = Bundle()
            bundle.putString("param1", param1)
            bundle.putString("param2", param2)
            kds.arguments = bundle
            return kds
        }
    }
    /**
     * Enable Printer for pre-conto
     */
    private fun enableOrdiniPrinters() {
        Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        // Every button is first greyed out and its listener cleared, so only the positions enabled
        // below stay clickable after a repeat call.
        mOrdPrinter1!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter1!!.setOnClickListener(null)
        mOrdPrinter2!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter2!!.setOnClickListener(null)
        mOrdPrinter3!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter3!!.setOnClickListener(null)
        mOrdPrinter4!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter4!!.setOnClickListener(null)
        mOrdPrinter5!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter5!!.setOnClickListener(null)
        mOrdPrinter6!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter6!!.setOnClickListener(null)
        mOrdPrinter7!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter7!!.setOnClickListener(null)
        mOrdPrinter8!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter8!!.setOnClickListener(null)
        mOrdPrinter9!!.setBackgroundColor(Color.DKGRAY)
        mOrdPrinter9!!.setOnClickListener(null)
        // This throws if SessionManager.instance returns null.
        val gsm = SessionManager.instance(activity)!!
        mStampantiPreconto = gsm.getListStampantiPreconto()
        // The list must hold at least nine entries, because indexes 0 to 8 are read without a size
        // check. A shorter list throws IndexOutOfBoundsException here.
        mOrdTextPrinter1!!.setText(mStampantiPreconto[0])
        mOrdTextPrinter2!!.setText(mStampantiPreconto[1])
        mOrdTextPrinter3!!.setText(mStampantiPreconto[2])
        mOrdTextPrinter4!!.setText(mStampantiPreconto[3])
        mOrdTextPrinter5!!.setText(mStampantiPreconto[4])
        mOrdTextPrinter6!!.setText(mStampantiPreconto[5])
        mOrdTextPrinter7!!.setText(mStampantiPreconto[6])
        mOrdTextPrinter8!!.setText(mStampantiPreconto[7])
        mOrdTextPrinter9!!.setText(mStampantiPreconto[8])

        // When only the first name is set and the second is empty, the pre-bill is sent straight
        // to that printer and no button is enabled. If the first name is empty, the else branch
        // runs instead.
        if (mStampantiPreconto[0].isNotEmpty() && mStampantiPreconto[1].isEmpty()) {
            var sPrintNamePrinter = mStampantiPreconto[0]
            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
        }else {
            // Abilita il bottone di stampa per ogni posizione presente nella lista
            for (i in mStampantiPreconto.indices) {
                when(i) {
                    0 -> {
                        mOrdPrinter1!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter1!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter1!!.setOnClickListener {
                            // The lambda reads the mStampantiPreconto field at click time, not at
                            // setup time. If the field is reassigned later, the same button prints
                            // to the new list's entry.
                            val sPrintNamePrinter = mStampantiPreconto[0]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    1 -> {
                        mOrdPrinter2!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter2!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter2!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[1]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    2 -> {
                        mOrdPrinter3!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter3!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter3!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[2]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    3 -> {
                        mOrdPrinter4!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter4!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter4!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[3]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    4 -> {
                        mOrdPrinter5!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter5!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter5!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[4]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    5 -> {
                        mOrdPrinter6!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter6!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter6!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[5]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    6 -> {
                        mOrdPrinter7!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter7!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter7!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[6]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    7 -> {
                        mOrdPrinter8!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter8!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter8!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[7]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                    8 -> {
                        mOrdPrinter9!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter9!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter9!!.setOnClickListener {
                            val sPrintNamePrinter = mStampantiPreconto[8]
                            sendStampaPrecontoFromNetwork(sPrintNamePrinter)
                        }
                    }
                }
            }
        }

    }

    fun sendChiudeTavolo() {
        val gsm = SessionManager.instance(activity)!!
        // In test sessions the close-table request is never sent.
        if (!gsm.isTest) {
            sendChiudiTavoloFromNetwork()
        }
    }
    fun sendReceiveComandaFromAssets() {
        val message = getString(R.string.msg_send_comanda_ok)
        Util.catchedToastMessage(activity, message, Toast.LENGTH_SHORT)
        // The toast is shown before finish, so the message stays visible after the activity
        // closes.
        requireActivity().finish()
    }

}
