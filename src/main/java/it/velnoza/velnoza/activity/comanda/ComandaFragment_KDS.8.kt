package it.velnoza.velnoza.activity.comanda

import android.app.AlertDialog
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
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.VelnoZaUtil
import java.util.Locale
import kotlin.math.min

class ComandaFragment_KDS() : Fragment() {
  private var mCurrentCliente: Clienti? = null
  // associa tutti i componenti grafici a degli oggetti Java
  private var mRicercaClientiBtn: TextView? = null // Clienti
  private var mRicercaFiltroClienteBtn: TextView? = null
  private var mNumCoperti: EditText? = null
  private var mTotale: TextView? = null
  private var mNoteComanda: TextView? = null
  private var mLessBtn: ImageView? = null
  private var mMoreBtn: ImageView? = null
  private var mDataCliente: TextView? = null
  @JvmField
  var mDeliveryTime: TextView? = null

  private var mPanelDelivery: RelativeLayout? = null
  private var mTavoloSala: TextView? = null

  private var mOrdAccordion: ExpandableLayout? = null
  private var mMsgBase: Rec_ResponseImpegnaBlocca? = null
  @JvmField
  var mRootView: View? = null
  @JvmField
  var mTavolo: Tavolo? = null
/**
 * imposta l'header della comanda
 */
private fun setHeaderInfo() {
  try {

    // inserisce i valori di defualt nell'header
    mRicercaFiltroClienteBtn!!.text = ""
    mDataCliente!!.text = ""
    mNoteComanda!!.text = mMsgBase!!.note

    // recupero codcliente corrente se c'è
    var strCodCliente = mMsgBase!!.codCliente

    // The customer fields are filled only when the code is not blank; otherwise the customer text
    // stays as the empty default set above.
    if (strCodCliente!!.trim { it <= ' ' } != "") {
      // compila l'oggetto cliente
      mCurrentCliente!!.setcodCliente(mMsgBase!!.codCliente)
      mCurrentCliente!!.setdescrizione(mMsgBase!!.deskCliente)
      mCurrentCliente!!.settelefono(mMsgBase!!.telefono)

      // mostro textview selected per l'informazione cliente
      mDataCliente!!.text = mCurrentCliente!!.getdescrizione()
      // The phone is appended after " ✆ " only when it is non-blank. A null phone throws here and
      // ends the whole header setup at the outer catch.
      if (mCurrentCliente!!.gettelefono()!!.trim { it <= ' ' } != "")
        mDataCliente!!.text = mCurrentCliente!!.getdescrizione() + " ✆ " + mCurrentCliente!!.gettelefono()

    }

    // se è impostato in opzione dalla sala selezionata crea il pannello delivery

    val sessionManager = SessionManager.instance(activity)!!
    val sala = sessionManager.getCurrentSala()

    val numTavoloSala = VelnoZaUtil.getNumTable(sala, mTavolo!!)
    val nomeSala = sala!!.nomeSala!!
    // Room names are cut to at most 20 characters; shorter names are kept whole.
    val strSala = nomeSala.substring(0, min(nomeSala.length, 20))

    var strArray = getString(R.string.label_sala).uppercase(Locale.getDefault()) + ": " + strSala + "  " +
            getString(R.string.label_tavolo).uppercase(Locale.getDefault()) + ": " + numTavoloSala

    // For the takeaway room the label becomes "<room> -  #<table>#" and replaces the room/table
    // label built above. It is the only case that shows the delivery panel.
    if (sala.salaIsAsporto) {
      var displayNameTavolo = "#$numTavoloSala#  "

      // per la sala asporto aggiunge l'id comanda se presente e valido
      if (mTavolo!!.sIdComanda != null &&
        mTavolo!!.sIdComanda!!.contains("-1") == false
      ) {
        displayNameTavolo += " " + mTavolo!!.sIdComanda
      }
      val nomeSalaAsporto = sala.nomeSala!!
      val strSala = nomeSalaAsporto.substring(0, min(nomeSalaAsporto.length, 20))
      strArray = strSala + " -  " + displayNameTavolo
      mPanelDelivery!!.visibility = View.VISIBLE
    } else
      mPanelDelivery!!.visibility = View.GONE

    mDeliveryTime!!.text = mTavolo!!.timeDelivery


    // popola il tavolo con disk/nome_sala e il numero o il nome del tavolo

    mTavoloSala!!.text = strArray

    // clicl click per assegnare il cliente

    // pulisce l'elenco dal filtro base
    // costruisce click da applicare al pulsante di ricerca elenco clienti

    mRicercaClientiBtn!!.setOnClickListener { view ->

      // nasconde il pulsantino per cercare gli elenchi
      mRicercaClientiBtn!!.visibility = View.GONE
      var sCliente = ""
      var sTelefono = ""

      // recupera il cliente o altro da cercare facendo attenzione che l'utente a ricercato
      // solo numeri il mCliente . text conterrà il numero di telefono altrimenti il nome del
      // c'ente
      sCliente = mRicercaFiltroClienteBtn!!.text.toString().trim { it <= ' ' }
      // An all-digit query is sent as a phone number with an empty name; anything else is sent as
      // a name. An empty query also counts as digits, so both values go out empty.
      if (TextUtils.isDigitsOnly(sCliente)) {
        sTelefono = sCliente
        sCliente = ""
      }
      // The filter is cleared before the request, so each search starts from empty input.
      mRicercaFiltroClienteBtn!!.text = ""
      sendRicercaElencoClientiFromNetwork(sCliente, sTelefono)

    }
    mDeliveryTime!!.setOnClickListener {

      // Tapping the time label opens the same picker as tapping the panel.
      mPanelDelivery!!.performClick()


    }

    mPanelDelivery!!.setOnClickListener { view ->
      try {
        // context, theme:Int, listener, hour:Int, minute:Int, is24HourView:Boolean
        // recupero l'ultima ora dal campo
        val ora = mDeliveryTime!!.text.toString().substring(0, 2).toInt()
        val min = mDeliveryTime!!.text.toString().substring(3).toInt()
        val mTimePicker = RangeTimePickerDialog(
          requireActivity(),
          AlertDialog.THEME_HOLO_DARK,
          { _, hourOfDay, minute ->
              if (hourOfDay < 10 && minute < 10)
                mDeliveryTime!!.text = "0$hourOfDay:0$minute"
              else if (hourOfDay < 10 && minute > 9)
                mDeliveryTime!!.text = "0$hourOfDay:$minute"
              else if (minute < 10 && hourOfDay > 9)
                mDeliveryTime!!.text = "$hourOfDay:0$minute"
              else
                mDeliveryTime!!.text = "$hourOfDay:$minute"
          }, ora, min, true
        )
        mTimePicker.setTitle("Select Time")
        mTimePicker.show()
      } catch (t: Throwable) {
        t.printStackTrace()
      }
    }

    mNumCoperti!!.setText(mTavolo!!.coperti)

    mLessBtn!!.setOnClickListener { v ->
      try {
        // Non-numeric text makes the parse throw and the count stays unchanged. There is no lower
        // bound, so the count can go to zero or below.
        var numCoperti = Integer.parseInt(mNumCoperti!!.text.toString())
        numCoperti--
        mNumCoperti!!.setText(numCoperti.toString())
      } catch (t: Throwable) {
        t.printStackTrace()
      }
    }

    mMoreBtn!!.setOnClickListener { v ->
      try {
        var numCoperti = Integer.parseInt(mNumCoperti!!.text.toString())
        numCoperti++
        mNumCoperti!!.setText(numCoperti.toString())
      } catch (t: Throwable) {
        t.printStackTrace()
      }
    }
    // controllo mTavoli.getTotale non è null
    var fTotale = "0.0"
    if (mTavolo!!.totale != null)
      fTotale = mTavolo!!.totale.toString()
    mTotale!!.text = fTotale

  } catch (t: Throwable) {
    t.printStackTrace()
  }
}
fun sendReceiveComanda(strStampare: String) {
  // Test mode reads the order from the bundled assets instead of the network.
  if (SessionManager.instance(activity)!!.isTest == false) {
    sendReceiveComandaFromNetwork(strStampare)
  } else {
    sendReceiveComandaFromAssets()
  }
}

fun sendStampaPreconto() {
  if (SessionManager.instance(activity)!!.isTest == false) {
    // se ci sono prodotti ancora da inviare mostra un errore
    if (checkIfComandaToSend()) {
      AnimationUtil.showErrorSnackBar(
        mRootView,
        getString(R.string.err_comanda_product_da_inviare)
      )
      return
    }

    // controlla se il listview è già aperto , se aperto lo chiude altrimenti
    // visualizza
    // la stampante di default e lo apre
    if (mOrdAccordion!!.isExpanded) {
      mOrdAccordion!!.collapse()
    } else {
      enableOrdiniPrinters()

      mOrdAccordion!!.expand()

    }
  }
}

companion object {

    @JvmStatic
    fun newInstance(param1: String?, param2: String?): ComandaFragment_KDS =
        ComandaFragment_KDS().apply {
            arguments = Bundle().apply {
                putString("param1", param1)
                putString("param2", param2)
            }
        }
  }
}
