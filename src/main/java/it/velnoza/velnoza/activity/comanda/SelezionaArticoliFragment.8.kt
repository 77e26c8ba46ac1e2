package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.NumPostoWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.DeviceInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {
    /**
     * Listener per comunicare al chiamante gli articoli selezionati
     */
    interface ArticoliSelectedListener {
        // Segnala al chiamante gli articoli selezionati da inserire nell'ordine.
        fun onArticoliSelected(selectedArticle: ArrayList<ArticoliItem?>)
    }

    /**
     * Root view del fragment
     */
    private var mRootView: View? = null

    /**
     * Bottone back nell'header
     */
    private var mBackBtn: ImageView? = null

    /**
     * Bottone della customizzazione dell'articolo
     */
    private var mAddNoteBtn: View? = null

    /**
     * Bottone variazioni prezzo articoli
     */
    private var mAChgPriceBtn: View? = null

    /**
     * Bottone per inserisci nell'ordine
     */
    var mAddToOrderBtn: View? = null

    /**
     * Indica se il pannello sinistro è aperto
     */
    private var isLeftPanelOpen = false

    /**
     * Bottone con la scritta Menu (apre lista/diag)
     */
    private var mBtnMenu: View? = null

    /**
     * Label Menu
     */
    private var mMenu: TextView? = null

    /**
     * Bottone con la scritta Categoria (apre lista/diag)
     */
    private var mBtnCategoria: View? = null

    /**
     * Label  Categoria
     */
    private var mCategoria: TextView? = null

    /**
     * Bottone con la scritta Uscita (apre lista/diag)
     */
    private var mBtnUscita: View? = null

    /**
     * Label  Uscita
     */
    private var mUscita: TextView? = null

    /**
     * Bottone per la selezione del numero di posto
     */
    private var mBtnNumPosto: View? = null
    private var mNumPosto: View? = null
    private var mTextNumPosto: TextView? = null
    private var mLeftPanel: LinearLayout? = null

    private val TAG: String = SelezionaArticoliFragment::class.java.simpleName

    /**
     * Indica l'uscita corrente
     * Definisce il "gruppo" di articoli che si popola
     */
    private var mCurrentUscita = 0

    /**
     * Indica il menu corrente
     */
    private var mCurrentMenu: MenuWrapper? = null

    /**
     * Categoria/Reparto corrente
     */
    private var mCurrentReparto: RepartiWrapper? = null

    /**
     * Numero posto corrente
     */
    private var mCurrentNumPosto: NumPostoWrapper? = null

    /**
     * Handler per le azioni ritardate
     */
    private var mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Mappa contentente gli item selezionati nella comanda (per tutte le uscite)
     */
    var articoliSelectedMap: MutableMap<Int?, MutableMap<String?, ArticoliItem>?>? = null

    /**
     * Mappa contentente gli item selezionati relativi all'uscita corrente
     */
    private var mCurrentSelectedMap: MutableMap<String?, ArticoliItem>? = null

    /**
     * Il listener che verrà eseguito al click su ok
     */
    var listener: ArticoliSelectedListener? = null
    private var iLivelloCam: Int? = null

    /**
     * Inizializza e setta i listeners per i pulsanti nell'header view del fragment
     */
    private fun setHeaderButtons() {
        // Torna ai tavoli
        mBackBtn!!.setOnClickListener {
            val title = getString(R.string.title_comanda)
            val content = getString(R.string.msg_exit_order)
            val alert: MaterialDialog = MaterialDialog.Builder(
                requireActivity()
            )
                .title(title)
                .content(content)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog: MaterialDialog, which: DialogAction ->
                    requireActivity().finish()
                }
                .build()
            alert.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            // -0x1 is opaque white (0xFFFFFFFF) as a signed ARGB int.
            alert.getActionButton(DialogAction.POSITIVE).setTextColor(-0x1)
            alert.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            alert.getActionButton(DialogAction.NEGATIVE).setTextColor(-0x1)
            val btnSNParams = alert.getActionButton(DialogAction.NEGATIVE).layoutParams
            // Only the negative button gets a fixed 120 dp width.
            btnSNParams.width = DeviceInfo.dpiToPx(120)
            alert.getActionButton(DialogAction.NEGATIVE).layoutParams = btnSNParams
            alert.show()
        }

        // Aggiungi un'annotazione/variante richiesta all'articolo
        mAddNoteBtn!!.setOnClickListener { v: View? ->

            if (iLivelloCam!! > 3){
                AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_livello_utente))
            } else {
                isLeftPanelOpen = true
                AnimationUtil.showLeftPanel(mLeftPanel!!)
                // The variations fragment is prepared 100 ms after the left panel starts showing,
                // to let the panel animation begin first.
                mHandler.postDelayed({ prepareFragmentVariazioni(null) }, 100)
            }
        }

        // Cambio prezzo ad un articolo
        mAChgPriceBtn!!.setOnClickListener { v: View? ->
            if (iLivelloCam!! > 3){
                AnimationUtil.showErrorSnackBar(mRootView, getString(R.string.err_livello_utente))
            } else {
                // The map for the current course is created before the price-change panel opens,
                // so the panel works on an existing entry even when nothing has been selected yet.
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
                if (mCurrentSelectedMap == null) articoliSelectedMap!![mCurrentUscita] =
                    HashMap<String?, ArticoliItem>()

                isLeftPanelOpen = true
                AnimationUtil.showLeftPanel(mLeftPanel!!)
                prepareFragmentVariazioniChangePrice("")
            }
        }

        // Bottone inserisci ordine (selezionati nel fragment)
        setAddToOrderBtn()

        // Seleziona menu predefinito
        val mListMenu = SessionManager.instance(activity)!!.listMenu
        val mListNumPosto = SessionManager.instance(activity)!!.listNumPosto
        val mListReparti = SessionManager.instance(activity)!!.listReparti
        val mConfig = SessionManager.instance(activity)!!.config

        // Controllo menu predefinito
        var mFinalMenuPredefinitoStr: String? = "0"
        var mMenuPredefinitoStr: String? = "0"
        var mMenuPredefinitoInt = 0
        mMenuPredefinitoStr = if (mConfig != null) mConfig.menuPredefinito else "0"
        val mSala = SessionManager.instance(activity)!!.currentSala!!
        // Rooms that are not takeaway always use the general default menu. Takeaway rooms use
        // their own default only when it is greater than zero.
        if (!mSala.salaIsAsporto) {
            mFinalMenuPredefinitoStr = mMenuPredefinitoStr
        } else {
            val mMenuPredefinitoAspXKioskStr = if (mConfig != null) mConfig.menuPredAsporto else "0"
            // The takeaway default must be a number here. A non-numeric value throws, because this
            // parse is outside the try block below.
            if (mMenuPredefinitoAspXKioskStr!!.trim { it <= ' ' }.toInt() > 0) {
                mFinalMenuPredefinitoStr = mMenuPredefinitoAspXKioskStr
            } else {
                mFinalMenuPredefinitoStr = mMenuPredefinitoStr
            }
        }
        Log.v(TAG, "-- menuPredef ricevuto: $mFinalMenuPredefinitoStr")
        try {
            // The configured default menu is 1-based while the list is 0-based, so "3" selects
            // index 2; zero or negative values fall back to the first menu, and a non-numeric
            // value leaves the index at 0 because the exception is only logged.
            mMenuPredefinitoInt = mFinalMenuPredefinitoStr!!.trim { it <= ' ' }
                .toInt() - 1 // Il menu predefinito parte da 1, l'array da 0
            if (mMenuPredefinitoInt < 0) mMenuPredefinitoInt = 0
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
        Log.v(TAG, "-- menuPredef: $mMenuPredefinitoInt")
        // The index is clamped to 0 when the configuration points past the end of the menu list,
        // so a stale value never selects a missing menu.
        if (mListMenu.size <= mMenuPredefinitoInt) mMenuPredefinitoInt = 0

        // Reset di default
        mCurrentMenu = null
        mCurrentReparto = null
        mCurrentNumPosto = mListNumPosto[1]

        // Set defaults
        try {
            mCurrentMenu = if (mListMenu.size > 0) mListMenu.get(mMenuPredefinitoInt) else null
            mCurrentReparto = if (mListReparti.size > 0) mListReparti.get(0) else null

            val mCategoriaPredefinitaId = Util.getStringFromSharedPref(
                Constants.SHARED_CATPREDEFINITA,
                activity
            )
            val mMenuPredefinitoId = Util.getStringFromSharedPref(
                Constants.SHARED_MENUPREDEFINITO,
                activity
            )
            val mCategoriaPredefinita = mCategoriaPredefinitaId!!.toInt()
            val mMenuPredefinito = mMenuPredefinitoId!!.toInt()

            // Controllo e condiziono la selezione
            if (mCategoriaPredefinita > 0 && mCategoriaPredefinita <= mListReparti.size) mCurrentReparto =
                if (mListReparti.size > 0) mListReparti[mCategoriaPredefinita] else null
            // A stored menu preference of zero or less keeps the menu derived from the
            // configuration. Unlike the configured value, the preference value is used directly as
            // a list index.
            if (mMenuPredefinito > 0) mCurrentMenu =
                if (mListMenu.size > 0) mListMenu[mMenuPredefinito] else null
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }


        // Imposta menu scelto sull'layout del fragm.
        if (mCurrentMenu != null) {
            mMenu!!.text = mCurrentMenu!!.descMenu!!.trim { it <= ' ' }
            setMenuAction(mBtnMenu, mMenu)
        }

        // Imposta reparto scelto sull'layout del fragm.
        if (mCurrentReparto != null) {
            mCategoria!!.text = mCurrentReparto!!.descReparto!!.trim { it <= ' ' }
            setRepartiAction(mBtnCategoria, mCategoria)
        }


        // Imposta uscita scelta sul layout
        mCurrentUscita = SessionManager.instance(activity)!!.currentUscita!!
        android.util.Log.i(
            TAG,
            "articoliSelectedMap: $articoliSelectedMap mCurrentUscita: $mCurrentUscita"
        )
        // An empty map is created for the current course when none exists yet, so later lookups
        // for this course find an entry. This relies on articoliSelectedMap having been assigned
        // before this method runs.
        mCurrentSelectedMap = if (articoliSelectedMap == null) null else articoliSelectedMap!![mCurrentUscita]
        if (mCurrentSelectedMap == null) articoliSelectedMap!![mCurrentUscita] =
            HashMap<String?, ArticoliItem>()

        mUscita!!.text = "" + mCurrentUscita
        setUscitaAction(mBtnUscita)

        // Imposta num. posto scelto sull'layout del fragm.
        if (mCurrentNumPosto != null) setNumPostoAction(mBtnNumPosto, mNumPosto)
    }

    /**
     * Listener per il btn. di conferma che passa gli articoli selezionati al listener
     */
    private fun setAddToOrderBtn() {
        mAddToOrderBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (listener != null) {
                    // The button stays disabled after the first tap so the selection is not sent
                    // twice. Nothing in this method enables it again.
                    mAddToOrderBtn!!.setEnabled(false) // Disabilita il bottone dopo il primo click
                    if (articoliSelectedMap != null) {
                        // OK
                        val selectedArticles = ArrayList<ArticoliItem?>()
                        addAllSelectedItemsToOrder(selectedArticles)
                        // The listener always receives a list, which may be empty. It is never
                        // called when no listener is registered, and in that case the button also
                        // stays enabled.
                        listener!!.onArticoliSelected(selectedArticles)
                    } else {
                        // Non aggiunto nulla, ma conferma sul listener
                        listener!!.onArticoliSelected(ArrayList<ArticoliItem?>())
                    }
                }
            }
        })
    }

    /**
     * Items from every course are collected, not only the current one. Each item is given the
     * currently selected seat number before it is added, so the seat chosen last applies to the
     * whole order.
     */
    private fun addAllSelectedItemsToOrder(articoliItems: ArrayList<ArticoliItem?>) {
        val mapValues = articoliSelectedMap!!.values
        for (currentMap in mapValues) {
            Log.v(TAG, "-- addAllSelectedItemsToOrder: $currentMap")
            // The values are copied into a new list so the items can be stamped and appended
            // without iterating the live map view.
            val collection = ArrayList(currentMap!!.values)
            for (i in collection.indices) {
                val item = collection[i]!!
                item.numPosto = mCurrentNumPosto!!.numPosto!!
            }
            articoliItems.addAll(collection)
        }
    }

    /**
     * Imposta il numero di posto nella label della toolbar camerieri
     *
     * @param numposto Bottone da cliccare per popolare la lista dei numeri posto
     */
    private fun setNumPostoAction(numpostoBtn: View?, numposto: View?) {
        val mSessionManager = SessionManager.instance(activity)
        val mListNumPosto = mSessionManager!!.listNumPosto

        // Listener per cliccare sul bottone selezione numero posto
        val selectNumPostoListener = View.OnClickListener {
            MaterialDialog.Builder(requireActivity())
                .title(R.string.label_posto)
                .items(mListNumPosto)
                .dividerColor(-0xbbbbbc)
                .itemsCallback { dialog: MaterialDialog?, _view: View?, _position: Int, _text: CharSequence? ->
                    val mSM = SessionManager.instance(activity)
                    // The item is looked up again from the session list by position, so the dialog
                    // entries and this list must share the same order.
                    mCurrentNumPosto = mSM!!.listNumPosto.get(_position)
                    mTextNumPosto!!.text = mCurrentNumPosto!!.descPosto!!.trim { it <= ' ' }
                    android.util.Log.v(TAG, "-- Selected mCurrentNumPosto: $mCurrentNumPosto")
                    // Articles are reloaded after the seat changes so the list reflects the new
                    // seat.
                    reloadArticoli()
                }
                .show()
        }

        // Set listener
        numpostoBtn!!.setOnClickListener(selectNumPostoListener)
        // Both the button and the seat view open the same dialog.
        numposto!!.setOnClickListener(selectNumPostoListener)
    }

    companion object {
        /**
         * @param iLivello livello utente camerieri
         * @param param2 Parametro 2.
         * @return A new instance of fragment SelezionaArticoliFragment.
         */
        @JvmStatic
        fun newInstance(iLivello: Int?, param2: String?): SelezionaArticoliFragment {
            val fragment = SelezionaArticoliFragment()
            val args = Bundle()
            // The level is stored only when it is provided, so a missing level leaves the
            // "livello" key absent from the arguments.
            if (iLivello != null) {
                args.putInt("livello", iLivello)
            }
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
