package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.RangeTimePickerDialog
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.bean.Sala
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.VelnoZaUtil
import java.util.Locale

class ComandaFragment : Fragment() {
    var mRootView: View? = null

    private var mDataCliente: TextView? = null
    private var mTavoloSala: TextView? = null

    private var mRicercaClientiBtn: TextView? = null
    private var mRicercaFiltroClienteBtn: TextView? = null

    private var mCurrentCliente: Clienti? = null

    private var mMsgBase: Rec_ResponseImpegnaBlocca? = null
    private var mNoteComanda: TextView? = null

    var mDeliveryTime: TextView? = null
    private var mPanelDelivery: RelativeLayout? = null

    private var mNumCoperti: EditText? = null
    private var mLessBtn: ImageView? = null
    private var mMoreBtn: ImageView? = null
    var mTavolo: Tavolo? = null

    private var mTotale: TextView? = null

    private var mOrdAccordion: ExpandableLayout? = null

    private fun setHeaderInfo() {
        // Every step is in one try block, so a failure (for example a null view or a null
        // mMsgBase) skips all later steps, including the listeners that would follow.
        try {
            mRicercaFiltroClienteBtn!!.text = ""
            mDataCliente!!.text = ""

            mNoteComanda!!.text = mMsgBase!!.note

            // A null code compares unequal to "", so a null code still enters this branch like a
            // non-blank one.
            if (mMsgBase!!.getCodCliente()?.trim { it <= ' ' } != "") {
                mCurrentCliente!!.setcodCliente(mMsgBase!!.getCodCliente())
                mCurrentCliente!!.setdescrizione(mMsgBase!!.getDeskCliente())
                mCurrentCliente!!.settelefono(mMsgBase!!.getTelefono())

                mDataCliente!!.text = mCurrentCliente!!.getdescrizione()
                if (mCurrentCliente!!.gettelefono()?.trim { it <= ' ' } != "") {
                    mDataCliente!!.text = mCurrentCliente!!.getdescrizione().toString() + " ✆ " +
                            mCurrentCliente!!.gettelefono()
                }
            }

            val sManager: SessionManager = SessionManager.instance(activity)!!
            val msSala: Sala? = sManager.getCurrentSala()
            val nTavolo: String = VelnoZaUtil.getNumTable(msSala, mTavolo!!)
            var txtTavolo: String = getString(R.string.label_sala).uppercase(Locale.getDefault()) + ": " + msSala.toString() +
                    "    " + getString(R.string.label_tavolo).uppercase(Locale.getDefault()) + ": " + nTavolo

            if (msSala != null && msSala.getSalaIsAsporto()) {
                var sIdComanda:String = "#" + nTavolo + "#  "
                if (mTavolo!!.getSIdComanda() != null) {
                    // A comanda id containing "-1" is left out of the label; only the "#table#"
                    // prefix is shown.
                    if (mTavolo!!.getSIdComanda()?.contains("-1") == false) {
                        sIdComanda = sIdComanda + " " + mTavolo!!.getSIdComanda()
                    }
                }

                // The room name is cut to at most 20 characters
                val nomeSala: String? = msSala.getNomeSala()
                // In takeaway rooms the label becomes the room name, at most 20 characters, plus
                // the comanda id, and the delivery panel is shown. If the name is null, the text
                // starts with "null".
                txtTavolo = nomeSala?.substring(0, Math.min(nomeSala.length, 20)) + " -  " + sIdComanda

                mPanelDelivery!!.visibility = View.VISIBLE

            } else {
                mPanelDelivery!!.visibility = View.GONE
            }
            mDeliveryTime!!.text = mTavolo!!.getTimeDelivery()

            mTavoloSala!!.text = txtTavolo


            mRicercaClientiBtn!!.setOnClickListener {
                // The search button hides itself on click and the filter field is cleared before
                // the request goes out.
                mRicercaClientiBtn!!.visibility = View.GONE

                var sCliente : String = mRicercaFiltroClienteBtn!!.text.toString().trim { it <= ' ' }
                var sTelefono : String = ""

                // A purely numeric filter is searched as a phone number
                if (TextUtils.isDigitsOnly(sCliente)) {
                    sTelefono = sCliente
                    sCliente = ""
                }
                mRicercaFiltroClienteBtn!!.text = ""

                sendRicercaElencoClientiFromNetwork(sCliente, sTelefono)

            }


            // Tapping the time text opens the same picker as tapping the panel.
            mDeliveryTime!!.setOnClickListener { mPanelDelivery!!.performClick() }


            mPanelDelivery!!.setOnClickListener {
                try {

                    // The delivery time is read as fixed "HH:MM": hours from the first two
                    // characters, minutes from index 3 on. Any other format throws and the picker
                    // does not open.
                    val nOre = Integer.parseInt(mDeliveryTime!!.text.toString().substring(0,2))
                    val nMin = Integer.parseInt(mDeliveryTime!!.text.toString().substring(3))

                    val mRTPD = RangeTimePickerDialog(
                        requireActivity(),
                        2,
                        { view, newHour, newMinute ->
                            if (newHour < 10 && newMinute < 10) {
                                mDeliveryTime!!.text = "0" + newHour + ":0" + newMinute
                            } else if (newHour < 10 && newMinute > 9) {
                                mDeliveryTime!!.text = "0" + newHour + ":" + newMinute
                            } else if (newHour > 9 && newMinute < 10) {
                                mDeliveryTime!!.text = newHour.toString() + ":0" + newMinute
                            } else {
                                mDeliveryTime!!.text = newHour.toString() + ":" + newMinute
                            }
                        },
                        nOre,
                        nMin,
                        true
                    )


                    mRTPD.setTitle("Select Time")
                    mRTPD.show()

                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            mNumCoperti!!.setText(mTavolo!!.getCoperti())


            mLessBtn!!.setOnClickListener {

                try {

                    var nCoperti = Integer.parseInt(mNumCoperti!!.getText().toString())

                    // There is no lower bound, so the covers count can go to zero or below.
                    // Non-numeric text makes parseInt throw and the count stays unchanged.
                    nCoperti = nCoperti - 1
                    mNumCoperti!!.setText(nCoperti.toString())
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            mMoreBtn!!.setOnClickListener {

                try {

                    var nCoperti = Integer.parseInt(mNumCoperti!!.getText().toString())

                    nCoperti = nCoperti + 1
                    mNumCoperti!!.setText(nCoperti.toString())

                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }


            // A missing total is shown as "0.0".
            val sTotale: String = if (mTavolo!!.getTotale() != null) {
                 mTavolo!!.getTotale().toString()
            } else {
                 "0.0"
            }

            mTotale!!.text = sTotale

        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }


    /**
     * In test mode the comanda is loaded from assets instead of being sent over the network.
     */
    fun sendReceiveComanda(strStampare: String) {
        val sManager: SessionManager = SessionManager.instance(activity)!!
        if (!sManager.isTest()) {
            sendReceiveComandaFromNetwork(strStampare, "")
        } else {
            sendReceiveComandaFromAssets()
        }
    }

    /**
     * The pre-bill prints only outside test mode and only when no products are still waiting to be
     * sent. Each call toggles the printer accordion, and printers are enabled only when it opens.
     */
    fun sendStampaPreconto() {
        val sManager: SessionManager = SessionManager.instance(activity)!!
        if (!sManager.isTest()) {
            if (checkIfComandaToSend()) {
                val sError: String = getString(R.string.err_comanda_product_da_inviare)
                AnimationUtil.showErrorSnackBar(mRootView, sError)
                return
            }
            if (mOrdAccordion!!.isExpanded) {
                mOrdAccordion!!.collapse()
            } else {
                enableOrdiniPrinters()
                mOrdAccordion!!.expand()
            }

        }
    }

    fun sendStampaScontrino(strComando: String?) {
        val sManager: SessionManager = SessionManager.instance(activity)!!
        if (!sManager.isTest()) {
            // Only an empty command checks for unsent products; any other command goes straight to
            // the dialog. A null command skips the check as well.
            if (strComando == "") {
                if (checkIfComandaToSend()) {
                    val sError: String = getString(R.string.err_comanda_product_da_inviare)
                    AnimationUtil.showErrorSnackBar(mRootView, sError)
                    return
                }
            }

            showCustomMaterialDialog(requireContext(), strComando)
        }
    }


    companion object {

        @JvmStatic
        fun newInstance(param1: String?, param2: String?) =
            ComandaFragment().apply {

                val args: Bundle = Bundle()

                args.putString("param1", param1)
                args.putString("param2", param2)

                setArguments(args)

            }
    }
}
