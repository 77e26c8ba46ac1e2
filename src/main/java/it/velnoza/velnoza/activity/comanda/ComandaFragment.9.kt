package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Util
import java.util.ArrayList

class ComandaFragment : Fragment() {

    /**
     * Shows the receipt-print dialog with one option per payment type. An empty strComando prints
     * the receipt alone; any other value, null included, sends the order with the receipt.
     */
    fun showCustomMaterialDialog(context: Context, strComando: String?) {
        val strings = arrayOf("CONTANTI", "PAGAMENTO ELETTRONICO")

        val customTitle = TextView(context).apply {
            text = "STAMPA SCONTRINO"
            textSize = 20f
            setTextColor(Color.WHITE)
            setGravity(Gravity.CENTER)
            setPadding(20,40,20,40)
        }

        val layoutInner = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }

        val builder = MaterialAlertDialogBuilder(context).apply {
            setCustomTitle(customTitle)
        }

        // Assigned by builder.create() below, before show(). The click listeners run only after
        // that, so they never see it unassigned.
        lateinit var dialog: AlertDialog

        // Option labels and sent keys are matched by index. Reordering strings means updating the
        // key mapping below as well.
        for (i in strings.indices){
            val button = TextView(context).apply {
                text = strings[i]
                textSize = 24f
                setTextColor(Color.BLACK)
                gravity = Gravity.START
                setBackgroundColor(Color.WHITE)
                setPadding(32,52,32,52)
                setOnClickListener {
                    dialog.dismiss()
                    // The sent key can differ from the label: index 1 shows "PAGAMENTO
                    // ELETTRONICO" but sends "BANCOMAT".
                    val key = when (i){
                        0 -> "CONTANTI"
                        1 -> "BANCOMAT"
                        2 -> "CARTA CREDITO"
                        else -> ""
                    }
                    // An empty key means an index with no mapping, and nothing is sent for it.
                    if (key != "") {
                        // This compares to the empty string only, so null takes the else branch.
                        if (strComando == "") {
                            sendScontrinoFromNetwork(key)
                        } else {
                            sendReceiveComandaFromNetwork("SCONTRINO", key)
                        }
                    }
                }
            }

            layoutInner.addView(button)
            // A spacer goes only between options, never after the last one.
            if (i < strings.lastIndex) {
                // Aggiungi spazio tra i pulsanti
                val spacer = TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        24
                    )
                }
                layoutInner.addView(spacer)
            }
        }

        // The options sit in a scroll view so they stay reachable on short screens.
        val scrollView = ScrollView(context).apply {
            addView(layoutInner)
        }

        builder.setView(scrollView)

        // Pulsante Annulla
        builder.setNegativeButton("ANNULLA", null)

        dialog = builder.create()

        // The negative button exists only once the dialog is shown, so it is styled here rather
        // than right after create().
        dialog.setOnShowListener { dialogInterface ->
            val cancelButton = (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
            cancelButton.setTextColor(Color.BLACK)
            cancelButton.setBackgroundColor(Color.WHITE)  // o altro colore
            // Assumes the button's layout params support margins; the cast throws otherwise.
            val layoutParams = cancelButton.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = 20
            cancelButton.layoutParams = layoutParams
        }

        dialog.show()

        // The window and decor view are available only after show(), so the background is set
        // here.
        dialog.window?.decorView?.setBackgroundColor(Color.parseColor("#530000"))
    }

    /**
     * First disables all nine preconto printer slots, then re-enables those named in the session's
     * list. If the list has exactly one printer, it prints there at once.
     */
    private fun enableOrdiniPrinters() {

        Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)
        mOrdPrinter1!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter2!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter3!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter4!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter5!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter6!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter7!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter8!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }
        mOrdPrinter9!!.apply {
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener(null)
        }

        // Requires a session and a preconto list with at least nine entries. Fewer entries throw
        // when the labels are filled.
        val session = SessionManager.instance(activity)

        mStampantiPreconto = session!!.listStampantiPreconto
        mOrdTextPrinter1!!.text = mStampantiPreconto!![0]
        mOrdTextPrinter2!!.text = mStampantiPreconto!![1]
        mOrdTextPrinter3!!.text = mStampantiPreconto!![2]
        mOrdTextPrinter4!!.text = mStampantiPreconto!![3]
        mOrdTextPrinter5!!.text = mStampantiPreconto!![4]
        mOrdTextPrinter6!!.text = mStampantiPreconto!![5]
        mOrdTextPrinter7!!.text = mStampantiPreconto!![6]
        mOrdTextPrinter8!!.text = mStampantiPreconto!![7]
        mOrdTextPrinter9!!.text = mStampantiPreconto!![8]

        // Se ho 1 solo item, simulo che l'utente abbia cliccato subito quello
        if (mStampantiPreconto!![0].isNotEmpty() && mStampantiPreconto!![1].isEmpty()) {
            sendStampaPrecontoFromNetwork(mStampantiPreconto!![0])
        } else {
            // Every index below the list size is enabled, empty names included. Indices from 9 up
            // have no slot and are ignored.
            for (i in 0..<mStampantiPreconto!!.size) {
                when (i) {
                    0 -> {
                        mOrdPrinter1!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter1!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter1!!.setOnClickListener {
                            // Each listener reads the list at click time, not when it is attached,
                            // so a later reassignment of mStampantiPreconto changes the target.
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![0])
                        }
                    }

                    1 -> {
                        mOrdPrinter2!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter2!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter2!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![1])
                        }
                    }

                    2 -> {
                        mOrdPrinter3!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter3!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter3!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![2])
                        }
                    }

                    3 -> {
                        mOrdPrinter4!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter4!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter4!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![3])
                        }
                    }

                    4 -> {
                        mOrdPrinter5!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter5!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter5!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![4])
                        }
                    }

                    5 -> {
                        mOrdPrinter6!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter6!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter6!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![5])
                        }
                    }

                    6 -> {
                        mOrdPrinter7!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter7!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter7!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![6])
                        }
                    }

                    7 -> {
                        mOrdPrinter8!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter8!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter8!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![7])
                        }
                    }

                    8 -> {
                        mOrdPrinter9!!.setBackgroundResource(R.drawable.bg_button_light)
                        mOrdTextPrinter9!!.setTextColor(Color.parseColor("#FFFFFF"))
                        mOrdPrinter9!!.setOnClickListener {
                            sendStampaPrecontoFromNetwork(mStampantiPreconto!![8])
                        }
                    }
                }
            }
        }

    }

    companion object {

        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Bundle arguments survive fragment recreation, unlike constructor parameters. Null values
         * are stored as given.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?) =
            ComandaFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

     /**
      * These start null and must be bound to views before enableOrdiniPrinters runs, or the !!
      * accesses throw.
      */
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

    private var mStampantiPreconto : ArrayList<String>? = null

}
