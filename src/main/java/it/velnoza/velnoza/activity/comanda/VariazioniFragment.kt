/*
 * Lets the user build the variation lines of an order item, or a free note with category and
 * price, and hands the result to an OnVariazioneListener. The editable state is the list
 * mVariazioni plus the note text in mNote, which every entry path updates together. Entry paths
 * are the catalogue buttons, search results, manual entry, the edit dialog and the delete dialog.
 * initFragment reads the menu, reparto and an optional ArticoliItem from the arguments, and the
 * mode it picks decides which of these are offered. The caller must put the ARG_* keys into the
 * arguments and set listener. ImpostaArticoloSelezionato only has an effect if it is called before
 * onCreateView.
 */
package it.velnoza.velnoza.activity.comanda

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.DeviceInfo
import it.velnoza.velnoza.util.VelnoZaUtil
import it.velnoza.velnoza.util.Util
import java.util.Collections
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 * Use the [VariazioniFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class VariazioniFragment : Fragment()
{
    /**
     * Log tag used by every Log.v and Log.i call in this class.
     */
    val TAG = "VariazioniFragment"

    private var mParam1: String? = null
    private var mParam2: String? = null

    private var mRootView: View? = null
    /**
     * View references stay null until onCreateView binds them; the handlers dereference them with
     * !!, so none may run before the view exists.
     */
    public  var mDigtaNoteLabel: TextView? =null
    public  var mNote: EditText? = null
    public  var mProdottoCollegatoLabel: TextView? = null
    public  var mProdottoCollegato: TextView? = null
    public  var mListaVariazioni: RecyclerView? = null
    public  var mAggiungi: LinearLayout? = null
    public  var mAggiungiA: LinearLayout? = null
    public  var mBtnDone: View? = null
    public  var btnEliminaVariazioni: View? = null
    public  var btnModVariazioni: View? = null
    public  var mPrezzoPanel: View? = null
    public  var mPrezzo: EditText? = null
    /**
     * Set only by ImpostaArticoloSelezionato. When true, onCreateView removes the manual, edit and
     * delete buttons and pre-fills the note and price. The back arrow then pops the back stack and
     * finishes the activity instead of reporting to the listener.
     */
    public  var isCambiaPrezzo:Boolean=false
    /**
     * Held from ImpostaArticoloSelezionato until onCreateView copies it into mNote; prezzoItem
     * goes to mPrezzo the same way.
     */
    private var descrizioneItem:String?=null
    private var prezzoItem:Double?=null
    public  var mBtnSelCategoria: TextView? = null
    /**
     * Category chosen in the category dialog or restored from ARG_CUR_CATEGORIA; the done button
     * copies it into the note's reparto when there is no articolo.
     */
    public  var mCurrentReparto: RepartiWrapper? = null
    public  var mBackArrow: View? = null
    /**
     * Set in onAttach only when the host activity implements OverlayLoader; without one,
     * showOverlay and hideOverlay do nothing.
     */
    public  var mOvlLoader : OverlayLoader? = null

    /**
     * The manual-entry button reads this flag to choose between opening and closing the bottom
     * panel; tapping the panel background also clears it.
     */
    public var isBottomPanelVisible : Boolean = false
    public var mBottomPanel : LinearLayout? = null
    public var mVariazioniPanel : LinearLayout? = null

    public var mVariazioneManualePanel : View? = null
    public var mVariazioneManualePrezzo : EditText? = null
    public var mVariazioneManuale : EditText? = null
    public var mBtnVariazioneManuale : View? = null
    public var mBtnAggiungiVariazione : View? = null

    /**
     * showSearchPanel sets this to true only after 500 ms. Until then, the layout listener, which
     * closes the search whenever the keyboard height drops, cannot close the panel while the
     * keyboard is still opening.
     */
    public var isSearchOpen : Boolean = false
    public var mBtnSearch : LinearLayout? = null
    public var mSearchArea : EditText? = null
    public var mSearchResult : RecyclerView? = null
    public var mSearchAdapter : SearchResultAdapter? = null
    public var mSearchLayoutManager : LinearLayoutManager? = null

    public var listener : OnVariazioneListener? = null
    public var mRepartoWrapper: RepartiWrapper? = null
    public var mArticoloItem: SelezionaArticoliFragment.ArticoliItem? = null
    /**
     * Working list of variations. It is filled from the articolo's existing variations, button
     * taps, search picks and manual entries. The edit dialog replaces it with a filtered list and
     * the delete dialog clears it. On done it is written into the articolo.
     */
    public var mVariazioni: MutableList<SelezionaArticoliFragment.ArticoliItem.Variazione>? = ArrayList()
    /**
     * Pending "+ " or "- " prefix. The next non-sign tap prepends it to the new variation's text
     * and then resets it to "". Example: tap "+" then "Olive": the note gets "+ " then "Olive\n",
     * and the stored variazione is "+ Olive\n".
     */
    public var mLastVariazioneLine : String = ""
    public var mAdapter: VariazioniFragment.VariazioniListAdapter? = null
    public var mLayoutManager : LinearLayoutManager? = null

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment; the delayed
     * search-flag and keyboard callbacks run there.
     */
    public var mHandler = Handler()

    public var mMenuWrapper: MenuWrapper? = null
    public var mUscita: Int? = null

    /**
     * Closes the search overlay. It restores the variations panel, empties the search field and
     * results, hides the keyboard and shows the variation list again.
     */
    private fun hideSearchPanel()
    {
        isSearchOpen = false
        mVariazioniPanel!!.setAlpha(1f)
        // Clearing the text fires the search TextWatcher, which takes the empty-text path of
        // updateSearchResult.
        mSearchArea!!.setText("")
        if (mSearchAdapter != null)
        {
            mSearchAdapter!!.clear()
            mSearchAdapter!!.notifyDataSetChanged()
        }
        AnimationUtil.hideKeyboard(activity)

        // The second false posted after 500 ms overrides a true still queued by showSearchPanel
        // when the panel is closed within half a second of opening.
        mHandler.postDelayed({isSearchOpen = false}, 500)

        mSearchArea!!.visibility = View.GONE
        mSearchResult!!.visibility = View.GONE

        mListaVariazioni!!.visibility = View.VISIBLE
    }

    /**
     * Opens the search overlay. The variation list and panel are hidden by visibility and alpha
     * rather than removed, the results are emptied, and focus and the keyboard move to the search
     * field.
     */
    private fun showSearchPanel()
    {
        // INVISIBLE keeps the list's layout space, unlike the GONE the layout listener uses when
        // the keyboard is up.
        mListaVariazioni!!.visibility = View.INVISIBLE
        mSearchArea!!.setText("")

        mVariazioniPanel!!.setAlpha(0f)
        mSearchArea!!.setHint(R.string.hint_cerca_variazioni)
        mSearchArea!!.setText("")

        if (mSearchAdapter != null)
        {
            mSearchAdapter!!.clear()
            mSearchAdapter!!.notifyDataSetChanged()
        }

        mSearchArea!!.visibility = View.VISIBLE
        mSearchResult!!.visibility = View.VISIBLE

        mSearchArea!!.requestFocus()
        AnimationUtil.showKeyboardOnFocus(requireActivity(), mSearchArea)
        mHandler.postDelayed({isSearchOpen = true}, 500)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * The keyboard is hidden on every resume; initFragment opens it again after 200 ms in
     * free-note mode.
     */
    override fun onResume() {
        super.onResume()
        AnimationUtil.hideKeyboard(activity)

    }


    /**
     * The host activity can supply the overlay view used by showOverlay and hideOverlay.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OverlayLoader)
            mOvlLoader = context
    }

    /**
     * Fades in the host's overlay over Constants.OVERLAY_FADE_TIME.
     */
    fun showOverlay()
    {
        if (mOvlLoader != null)
            AnimationUtil.showOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
    }

    /**
     * Fades out the host's overlay over Constants.OVERLAY_FADE_TIME.
     */
    fun hideOverlay()
    {
        if (mOvlLoader != null)
            AnimationUtil.hideOverlay(mOvlLoader!!.getOverlay(), Constants.OVERLAY_FADE_TIME)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            mParam1 = it.getString(ARG_PARAM1)
            mParam2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Inflates the layout, binds every view, then runs initFragment. The price-change adjustments
     * come last so that they override initFragment's visibility settings, such as the hidden done
     * button.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        mRootView = inflater.inflate(R.layout.fragment_variazioni, container, false)
        // The "as TextView" style casts are non-null casts, so a missing id or a view of another
        // type throws here.
        mDigtaNoteLabel = mRootView?.findViewById<View>(R.id.frag_variazioni_digita_label) as TextView
        mNote = mRootView?.findViewById<View>(R.id.frag_variazioni_note) as EditText
        mProdottoCollegatoLabel = mRootView?.findViewById<View>(R.id.frag_variazioni_prodotto_collegato_label) as TextView
        mProdottoCollegato = mRootView?.findViewById<View>(R.id.frag_variazioni_prodotto_collegato) as TextView
        mListaVariazioni = mRootView?.findViewById<View>(R.id.frag_variazioni_lista_variazioni) as RecyclerView
        mBottomPanel = mRootView?.findViewById<View>(R.id.frag_variazioni_bottom_panel) as LinearLayout
        mVariazioniPanel = mRootView?.findViewById(R.id.frag_variazioni_variazioni_panel)
        mVariazioneManualePanel = mRootView?.findViewById(R.id.frag_variazioni_variazioni_manuale_panel)
        mVariazioneManuale = mRootView?.findViewById<View>(R.id.frag_variazioni_var_manuale) as EditText
        mBtnVariazioneManuale = mRootView?.findViewById(R.id.frag_variazioni_btn_variazione_manuale)
        mVariazioneManualePrezzo = mRootView?.findViewById<View>(R.id.frag_variazioni_var_manuale_prezzo) as EditText
        mBtnAggiungiVariazione = mRootView?.findViewById(R.id.frag_variazioni_btn_aggiungi_variazione)
        mBtnSearch = mRootView?.findViewById(R.id.frag_variazioni_btn_search)
        mSearchArea = mRootView?.findViewById(R.id.frag_variazioni_search_area)
        mSearchResult = mRootView?.findViewById(R.id.frag_variazioni_search_result)
        mAggiungi = mRootView?.findViewById<View>(R.id.frag_variazioni_aggiungi_btn) as LinearLayout
        mAggiungiA = mRootView?.findViewById<View>(R.id.frag_variazioni_aggiungi_a_btn) as LinearLayout
        mBtnDone = mRootView?.findViewById(R.id.frag_variazioni_btn_done)
        btnEliminaVariazioni = mRootView?.findViewById(R.id.frag_variazioni_btn_delete_variazioni)
        btnModVariazioni = mRootView?.findViewById(R.id.frag_variazioni_btn_mod_variazioni)
        mPrezzoPanel = mRootView?.findViewById(R.id.frag_variazioni_prezzo_panel)
        mPrezzo = mRootView?.findViewById<View>(R.id.frag_variazioni_prezzo) as EditText
        mBtnSelCategoria = mRootView?.findViewById<View>(R.id.frag_variazioni_sel_categoria) as TextView
        mBackArrow = mRootView?.findViewById(R.id.frag_variazioni_back_arrow)

        // When the activity is not alive, no listener is attached and the bare inflated view is
        // returned.
        if (Util.isActivityAlive(this.activity))
            initFragment(savedInstanceState)
        if (isCambiaPrezzo) {
            btnEliminaVariazioni!!.visibility = View.VISIBLE
            mBtnDone!!.visibility = View.VISIBLE
            (mBtnVariazioneManuale!!.parent as? ViewGroup)?.removeView(mBtnVariazioneManuale)
            (btnModVariazioni!!.parent as? ViewGroup)?.removeView(btnModVariazioni)
            (btnEliminaVariazioni!!.parent as? ViewGroup)?.removeView(btnEliminaVariazioni)
            // Setting the note fires the TextWatcher that initFragment added, when it ran, and
            // that watcher shows mBtnDone again.
            if (descrizioneItem != null) {
                mNote?.setText(descrizioneItem)
            }
            if (prezzoItem != null) {
                // Double.toString formats the price, so 5.0 shows as "5.0" and 10000000.0 as
                // "1.0E7".
                val dec: Double = prezzoItem!!.toDouble();
                mPrezzo?.setText(dec.toString())
            }
        }
        return mRootView
    }

    /**
     * Shows a multi-choice dialog over mVariazioni with every entry pre-checked. On confirm it
     * rebuilds mVariazioni from the checked labels and rewrites the note from the kept entries, so
     * unchecked variations disappear from both.
     */
    private fun setModVariazAction(variazioniView: View)
    {
        val listaReparti = SessionManager.instance(activity)!!.listReparti
        val listaArticoli = SessionManager.instance(activity)!!.articoli

        // Holds 0..size-1, so every entry starts checked.
        val indexes = arrayOfNulls<Int>(mVariazioni!!.size)
        if (mVariazioni != null)
        {
            var i = 0
            for (variaz in mVariazioni!!)
            {
                indexes[i] = i

                i++
            }

            MaterialDialog.Builder(activity!!)
                    .backgroundColor(Color.WHITE)
                    .titleColor(Color.BLACK)
                    .contentColor(Color.BLACK)
                    .title(R.string.btn_mod_variazioni)
                    .items(mVariazioni!!)
                    .itemsCallbackMultiChoice(indexes, object : MaterialDialog.ListCallbackMultiChoice
                    {
                        override fun onSelection(dialog: MaterialDialog?, which: Array<out Int>?, text: Array<out CharSequence>?): Boolean
                        {
                            val listA_varfiltrate : MutableList<SelezionaArticoliFragment.ArticoliItem.Variazione> = ArrayList()
                            var varstring: String = ""

                            // A variation is kept for a checked label when its toNoPrezzoString
                            // contains that label and no kept entry already holds the same
                            // variazione. The inner break keeps at most one match per label, in
                            // list order.
                            for (sel in text!!)
                            {
                                for (varschelez in mVariazioni!!)
                                {
                                    val str: String = sel.toString()
                                    val artmin = varschelez.toNoPrezzoString()

                                    var isfounded:Boolean=false;
                                    for (added_Varz in listA_varfiltrate)
                                    {
                                        // === compares references, so two entries with equal text
                                        // held in different String objects are treated as distinct
                                        // here.
                                        if (added_Varz.variazione === varschelez.variazione)
                                        {

                                            isfounded=true;
                                            break;
                                        }
                                    }
                                    if (artmin.contains(str) && !isfounded) {
                                        listA_varfiltrate.add(varschelez)
                                        // Texts are joined with no separator; entries added by
                                        // taps and search already end in "\n", so "Olive\n" +
                                        // "Funghi\n" still gives two lines.
                                        varstring +=varschelez.variazione;
                                        break
                                    }
                                }
                            }

                            // The filtered list replaces the field outright. Returning true lets
                            // the dialog accept the selection.
                            mVariazioni = listA_varfiltrate;
                            mNote!!.setText(varstring)
                            return true
                        }
                    })
                    .positiveText(R.string.btn_ok)
                    .show()
        }
    }

    /**
     * Wires the search panel, bottom panel, delete, edit and back controls, then reads the
     * arguments to pick a mode. With an articolo, the note is pre-filled from its variations and
     * the catalogue list is built. Without one, the fragment acts as a free note with a category
     * picker, a price field and an auto-opened keyboard.
     */
    private fun initFragment(savedInstanceState: Bundle?)
    {
        setGlobalListener()
        initBottomPanel()


        setSearchPanel()

        mNote!!.setTextColor(Color.WHITE)
        mNote!!.setBackgroundColor(Color.DKGRAY)
        // Shown by default; the free-note branch below hides them again.
        btnEliminaVariazioni!!.visibility = View.VISIBLE
        btnModVariazioni!!.visibility = View.VISIBLE
        btnEliminaVariazioni!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {

                // Confirmation dialog; OK empties both the variation list and the note. The
                // buttons are styled after build() and before show().
                val dialog_scorporo: MaterialDialog = MaterialDialog.Builder(activity!!)
                        .title(R.string.title_elimina_variazioni)
                        .content(R.string.msg_elimina_variazioni)
                        .positiveText("OK")
                        .negativeText(R.string.btn_cancel)
                        .onPositive(object : MaterialDialog.SingleButtonCallback
                        {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction)
                            {
                                mVariazioni!!.clear()
                                mNote!!.setText("")
                            }
                        })
                        .build()
                dialog_scorporo.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok);
                dialog_scorporo.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
                dialog_scorporo.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok);
                dialog_scorporo.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)

                val params = dialog_scorporo.getActionButton(DialogAction.NEGATIVE).layoutParams
                // Widens the cancel button to 120 dp converted to pixels by DeviceInfo.dpiToPx.
                params!!.width = DeviceInfo.dpiToPx(120)
                dialog_scorporo.getActionButton(DialogAction.NEGATIVE).layoutParams = params
                dialog_scorporo.show()

            }
        })
        btnModVariazioni!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                setModVariazAction(v);
            }
        })
        // Done stays hidden until a later edit to the note or the manual field reveals it.
        mBtnDone!!.visibility = View.INVISIBLE
        // Acts only when a listener is set. In articolo mode it reports the articolo with
        // isForClose false and without writing mVariazioni into it, so the articolo keeps the
        // variations it arrived with. Otherwise it reports a note built from the raw note text.
        mBackArrow!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                if (listener != null)
                {
                    if (isCambiaPrezzo)
                    {
                        requireActivity().supportFragmentManager.popBackStack()
                        activity?.finish()

                        return;


                    }
                    else
                    {

                        val nota = SelezionaArticoliFragment.ArticoliItem.Variazione()
                        nota.variazione = mNote!!.text.toString()
                        try
                        {
                            // trim { it <= ' ' } drops leading and trailing spaces and control
                            // characters, so " 3.50 " parses as 3.5. A blank or non-numeric price
                            // throws, and the catch leaves the default price.
                            val prezzoStr = mPrezzo!!.text.toString().trim { it <= ' ' }
                            nota.prezzo = prezzoStr.toDouble()
                        }
                        catch (t: Throwable)
                        {
                            t.printStackTrace()
                        }
                        if (mArticoloItem != null)
                            listener!!.OnVariazioneArticoloDone(mArticoloItem, false)
                        else
                            listener!!.OnVariazioneOrdineDone(nota)
                    }
                }
            }
        })
        // consumes clicks on the root so they don't reach the views underneath
        mRootView!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
            }
        })

        // The arguments are kept across a restore, so they come first; the saved state is read
        // only when there are none.
        var bundle = this.arguments
        if (bundle == null)
            bundle = savedInstanceState
        if (bundle != null)
        {
            // A missing key makes getSerializable return null, which the nullable casts accept.
            mMenuWrapper = bundle.getSerializable(ARG_CUR_MENU) as MenuWrapper?
            mRepartoWrapper = bundle.getSerializable(ARG_REPARTO) as RepartiWrapper?
            mUscita = bundle.getSerializable(ARG_CUR_USCITA) as Int?
            val sourceItem = bundle.getSerializable(ARG_ARTICOLO) as SelezionaArticoliFragment.ArticoliItem?
            mArticoloItem = if (sourceItem != null) sourceItem.clone() else null
            if (mArticoloItem != null)
            {
                mBtnSelCategoria!!.visibility = View.GONE
                mDigtaNoteLabel!!.text = getString(R.string.label_seleziona_variaz)
                mProdottoCollegato!!.text = " " + mArticoloItem!!.articolo?.deskArt
                if (mArticoloItem!!.variazioni != null)
                {
                    // Joins the existing variations into the note, adding a newline between
                    // entries unless the text already ends with one. Example: "Olive", "Funghi\n",
                    // "Extra" gives "Olive\nFunghi\nExtra", with no newline after the last.
                    var curText = ""
                    var i: Int = 0
                    for (variaz in mArticoloItem!!.variazioni!!)
                    {
                        mVariazioni!!.add(variaz)
                        curText += variaz.variazione
                        if (i < mArticoloItem!!.variazioni!!.size - 1)
                        {
                            if (!curText.endsWith("\n") && curText.length != 0)
                                curText += "\n"
                        }
                        i++
                    }
                    mNote!!.setText(curText)
                }
            }
            else
            {
                // Free-note branch: no catalogue list or search, a category picker, a visible
                // price field and focus on the note.
                mBtnSearch!!.visibility = View.INVISIBLE
                mNote!!.isFocusableInTouchMode = true
                mBtnSelCategoria!!.setOnClickListener(object : View.OnClickListener
                {
                    override fun onClick(v: View)
                    {
                        val listaReparti = SessionManager.instance(activity)!!.listReparti
                        MaterialDialog.Builder(activity!!)
                                .title(R.string.label_categorie)
                                .items(listaReparti)
                                .itemsCallback(object : MaterialDialog.ListCallback
                                {
                                    override fun onSelection(dialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence?)
                                    {
                                        // The list is read again from SessionManager and indexed
                                        // by the tapped position, so the pick matches only if
                                        // listReparti is unchanged since the dialog opened.
                                        mCurrentReparto = SessionManager.instance(activity)!!.listReparti?.get(position)
                                        mBtnSelCategoria!!.text = text.toString().trim()
                                    }
                                })
                                .show()
                    }
                })

                mCurrentReparto = bundle.getSerializable(ARG_CUR_CATEGORIA) as RepartiWrapper?
                if (mCurrentReparto != null)
                    // descReparto!! throws when the restored category has no description.
                    mBtnSelCategoria!!.setText(mCurrentReparto!!.descReparto!!.trim());
                btnEliminaVariazioni!!.visibility = View.GONE
                btnModVariazioni!!.visibility = View.GONE
                mBtnVariazioneManuale!!.visibility = View.GONE
                mNote!!.requestFocus()
                mPrezzoPanel!!.visibility = View.VISIBLE
                mProdottoCollegato!!.visibility = View.GONE
                mProdottoCollegatoLabel!!.visibility = View.GONE
            }

        }

            // The watcher is added after the pre-fill above, so loading the existing variations
            // does not reveal done. Any later edit shows done, delete and edit, even in free-note
            // mode where they were hidden.
            mNote!!.addTextChangedListener(object : TextWatcher
            {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
                {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
                {

                }

                override fun afterTextChanged(s: Editable)
                {
                    try
                    {
                        mBtnDone!!.visibility = View.VISIBLE
                        btnEliminaVariazioni!!.visibility = View.VISIBLE
                        btnModVariazioni!!.visibility = View.VISIBLE
                    }
                    catch (t: Throwable)
                    {
                        t.printStackTrace()
                    }

                }
            })

        mAggiungi!!.visibility = View.INVISIBLE
        mAggiungi!!.isEnabled = false

        // The catalogue list depends on the articolo's reparto and codArt, so it is built only in
        // articolo mode.
        if (mArticoloItem != null)
            loadListaVariazioni()

        setBtnDone()

        // Free-note mode opens the keyboard on the note after 200 ms. The try covers activity!!
        // throwing when the fragment is detached by then.
        if (mArticoloItem == null)
        {
            mHandler.postDelayed(object : Runnable
            {
                override fun run()
                {
                    try
                    {
                        AnimationUtil.showKeyboardOnFocus(activity!!, mNote)
                    }
                    catch (t: Throwable)
                    {
                        t.printStackTrace()
                    }

                }
            }, 200)
        }
    }

    /**
     * The search button toggles the overlay based on whether the search field is visible. Every
     * text change rebuilds the results, and empty text clears them. Without an articolo the !!
     * throws and the catch logs it, so nothing is listed; the search button is hidden in that
     * mode.
     */
    private fun setSearchPanel()
    {
        mBtnSearch!!.setOnClickListener(View.OnClickListener
        {
            if (mSearchArea!!.visibility == View.VISIBLE)
            {
                hideSearchPanel()
            } else
            {
                showSearchPanel()
            }
        })

        mSearchArea!!.addTextChangedListener(object : TextWatcher
        {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
            {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
            {

            }

            override fun afterTextChanged(s: Editable)
            {
                try
                {
                    val curText = s.toString()
                    val iRepCurrentArticolo = mArticoloItem!!.articolo?.reparto
                    if (curText.length > 0)
                    {
                        updateSearchResult(curText, iRepCurrentArticolo)
                    }
                    else
                    {
                        updateSearchResult(null, iRepCurrentArticolo)
                    }
                }
                catch (t: Throwable)
                {
                    t.printStackTrace()
                }

            }
        })
    }

    /**
     * A null text only empties the current adapter. Otherwise each call creates a new adapter and
     * layout manager from a fresh result list.
     */
    private fun updateSearchResult(curText: String?, iRepCurrentArticolo: Int?)
    {
        if (curText == null)
        {
            if (mSearchAdapter != null)
            {
                mSearchAdapter!!.clear()
                mSearchAdapter!!.notifyDataSetChanged()
            }
        } else
        {
            val searchItems: MutableList<SearchItem> = buildSearchItemsList(curText, iRepCurrentArticolo)
            mSearchAdapter = SearchResultAdapter(searchItems)
            mSearchLayoutManager = LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
            )
            mSearchResult!!.setAdapter(mSearchAdapter)
            mSearchResult!!.setLayoutManager(mSearchLayoutManager)
        }
    }

    /**
     * Lists the catalogue items that are variations for the current menu, belong to the category
     * (VelnoZaUtil.isArticolo4Category) and are not suspended, and whose deskArt contains the
     * text, ignoring case. Example: "oli" matches "Olive".
     */
    private fun buildSearchItemsList(curText: String, iRepCurrentArticolo: Int?): MutableList<SearchItem>
    {     val strMenu : Int = mMenuWrapper!!.menuIdx
        // menuIdx counts from 1 and the per-menu flags from 0, so menu 3 reads the third character
        // of disable.
        val i = strMenu-1

        val textToFind = curText.lowercase(Locale.getDefault())
        Log.v(TAG, "-- <buildSearchItemsList> textToFind: $textToFind")

        val searchItems: MutableList<SearchItem> = ArrayList()
        val listaArticoli = SessionManager.instance(activity)!!.articoli
        if (listaArticoli != null)
        {
            listaArticoli.articoli?.let {
                for (articolo in it) {
                    val flgIsVariazione = checkIsVariazione(articolo)
                    val flgIsInCategory = VelnoZaUtil.isArticolo4Category(articolo, mRepartoWrapper!!, iRepCurrentArticolo)
                    // A disable string shorter than menuIdx throws
                    // StringIndexOutOfBoundsException. The watcher's catch then drops the whole
                    // search.
                    val strDisable = articolo.disable!!.substring(i, i+1)
                    var flgIsSospeso : Boolean = strDisable.startsWith("S")

                    //se è una variazione ed è nella giusta categoria
                    if (flgIsVariazione && flgIsInCategory && !flgIsSospeso) {
                        Log.v(
                            TAG,
                            "-- <buildSearchItemsList> articolo in category: " + articolo.deskArt
                        )
                        //se il testo cercato corrisponde a parte del nome del pulsante
                        if (articolo.deskArt?.lowercase(Locale.getDefault())!!.contains(textToFind)) {
                            Log.v(
                                TAG,
                                "-- <buildSearchItemsList> articolo matched: " + articolo.deskArt
                            )
                            val searchItem = SearchItem()
                            searchItem.articolo = articolo
                            searchItems.add(searchItem)
                        } else {
                            Log.v(
                                TAG,
                                "-- <buildSearchItemsList> articolo not matched: " + articolo.deskArt
                            )
                        }
                    } else {
                        Log.v(
                            TAG,
                            "-- <buildSearchItemsList> articolo non in category: " + articolo.deskArt
                        )
                    }
                }
            }
        }
        return searchItems
    }

    /**
     * Treats a gap of more than 500 px between the root height and the visible window frame as the
     * keyboard being open, and hides the variation list then. Example: root 1920, frame 0..1100,
     * gap 820, so the list is hidden. Below the threshold the list returns and an open search is
     * closed. The listener is never removed and runs on every layout pass, and errors are
     * swallowed.
     */
    private fun setGlobalListener()
    {
        mRootView!!.getViewTreeObserver()
            .addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
                try
                {
                    val r: Rect = Rect()

                    mRootView!!.getWindowVisibleDisplayFrame(r)
                    val screenHeight: Int = mRootView!!.getRootView().getHeight()

                    val keypadHeight = screenHeight - (r.bottom - r.top)
                    Log.v(TAG, "-- setGlobalListener: " + keypadHeight)

                    if (keypadHeight > 500)
                    {
                        mListaVariazioni!!.visibility = View.GONE
                    }
                    else
                    {
                        mListaVariazioni!!.visibility = View.VISIBLE
                        if (isSearchOpen) hideSearchPanel()
                    }

                }
                catch (ex: Exception)
                {
                }
            })
    }

    /**
     * Sets up the manual-entry bottom panel. The manual button toggles it, a tap on its background
     * closes it, typing reveals done, and the add button turns the typed text into one or more
     * variations.
     */
    private fun initBottomPanel()
    {
        // consumes clicks on the panel so they don't close it
        mVariazioneManualePanel!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
            }
        })

        AnimationUtil.initBottomPanel(mBottomPanel!!)
        mBottomPanel!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                // Tapping outside the inner panel closes it and clears the visibility flag.
                AnimationUtil.hideBottomPanel(mBottomPanel!!)
                isBottomPanelVisible = false
            }
        })

        mBtnVariazioneManuale!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                if (isBottomPanelVisible == false)
                {
                    isBottomPanelVisible = true
                    // The fields are reset before the panel slides in, so a previous entry never
                    // shows.
                    prepareBottomPanel()

                    AnimationUtil.showBottomPanel(mBottomPanel!!)
                    mVariazioneManuale!!.requestFocus()
                    AnimationUtil.showKeyboardOnFocus(activity!!, mVariazioneManuale)
                } else
                {
                    isBottomPanelVisible = false
                    AnimationUtil.hideBottomPanel(mBottomPanel!!)
                }
            }
        })

        mVariazioneManuale!!.addTextChangedListener(object : TextWatcher
        {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
            {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
            {

            }

            override fun afterTextChanged(s: Editable)
            {
                try
                {
                    mBtnDone!!.visibility = View.VISIBLE
                }
                catch (t: Throwable)
                {
                    t.printStackTrace()
                }

            }
        })
        // Splits the typed text with getVariazioniList into pieces no longer than SHARED_LENNOTE.
        // Only the first piece carries the typed price and the rest get 0.0. Each piece is
        // appended to mVariazioni and the note, then the panel and keyboard close. Example: "Senza
        // cipolla" with price "2", within the limit, gives one variation priced 2.0 and appends
        // "Senza cipolla\n".
        mBtnAggiungiVariazione!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                if (checkVariazioneManuale())
                {
                    try
                    {
                        val varList = getVariazioniList(mVariazioneManuale!!.text.toString())
                        var prezzoStr = mVariazioneManualePrezzo!!.text.toString().trim { it <= ' ' }
                        for (index in varList.indices)
                        {
                            val variaz = varList[index]
                            variaz.prezzo = 0.0
                            if (prezzoStr.isNotEmpty() && index == 0)
                                // A non-numeric price throws before this piece is added, so the
                                // catch leaves the list unchanged and the panel open.
                                variaz.prezzo = prezzoStr.toDouble()

                            mVariazioni!!.add(variaz)

                            val curString = mNote!!.text.toString()
                            // prezzoStr now holds CheckFixNote's result, which ends in "\n"
                            // whenever CheckFixNote completes. The branch with a leading "\n" runs
                            // only when it returned "" after catching an error.
                            prezzoStr = CheckFixNote(curString, variaz.prezzo!!)
                            if (prezzoStr.endsWith("\n"))
                            {
                                mNote!!.setText(mNote!!.text.toString() + variaz.variazione + "\n")
                            } else
                            {
                                mNote!!.setText(mNote!!.text.toString() + "\n" + variaz.variazione + "\n")
                            }
                        }
                        AnimationUtil.hideBottomPanel(mBottomPanel!!)
                        AnimationUtil.hideKeyboard(this@VariazioniFragment.activity)
                    }
                    catch (t: Throwable)
                    {
                        t.printStackTrace()
                    }
                }
            }

            // Accepts any non-empty description, leaving the price optional. An empty one shows a
            // toast and hides the keyboard.
            private fun checkVariazioneManuale(): Boolean
            {
                val variazione = mVariazioneManuale!!.text.toString()
                val prezzo = mVariazioneManualePrezzo!!.text.toString()
                if (variazione.length == 0)
                {
                    val msg = getString(R.string.msg_scrivi_variazione)
                    Util.catchedToastMessage(this@VariazioniFragment.activity, msg, Toast.LENGTH_SHORT)
                    AnimationUtil.hideKeyboard(this@VariazioniFragment.activity)
                    return false
                }
                return true
            }
        })
    }

    /**
     * Formats a note against the line length stored under Constants.SHARED_LENNOTE. If the note
     * fits, the result is the toString of a Variazione carrying the text and dPrezzo, plus "\n".
     * If not, it is the trimmed pieces from VelnoZaUtil.splitEqually, each followed by "\n",
     * without the price. A null note gives "". A missing or non-numeric preference throws, and the
     * catch then returns "".
     */
    private fun CheckFixNote(noteStr: String?, dPrezzo: Double): String
    {
        var fixedNote = "";

        try {


        if (noteStr != null)
        {
            val tmpLenNotaston: String? = (Util.getStringFromSharedPref(
                Constants.SHARED_LENNOTE,
                this.activity
            ))

            val lennotastonstr: Int = tmpLenNotaston!!.toInt()

            if (noteStr.length <= lennotastonstr)
            {                              // SOLO UNA RIGA
                val nota = SelezionaArticoliFragment.ArticoliItem.Variazione()
                nota.prezzo = dPrezzo
                nota.variazione = noteStr
                fixedNote = "${nota.toString()}\n";

            }
            else
            {

                val parts: List<String?> =
                    VelnoZaUtil.splitEqually(noteStr, lennotastonstr);

                for (str in parts)
                {
                    fixedNote += str!!.trim { it <= ' ' } + "\n";

                }



            }
        }
        }catch (t: Throwable)
    {
        t.printStackTrace()
    }
        return fixedNote;
    }


    /**
     * Splits the text into Variazione objects: one when it fits SHARED_LENNOTE, otherwise one per
     * trimmed piece from splitEqually. Prices are left for the caller to set. A null text gives an
     * empty list. A missing preference throws out of this method, and the add button's catch
     * handles it.
     */
    private fun getVariazioniList(variazioneStr: String?): MutableList<SelezionaArticoliFragment.ArticoliItem.Variazione>
    {
        val variazioneList = ArrayList<SelezionaArticoliFragment.ArticoliItem.Variazione>()
        if (variazioneStr != null)
        {



                val tmpLenNotaston: String? = (Util.getStringFromSharedPref(
                    Constants.SHARED_LENNOTE,
                    this.activity
                ))
                val lennotastonstr: Int = tmpLenNotaston!!.toInt()

                if (variazioneStr.length <= lennotastonstr)
                {                              // SOLO UNA RIGA
                    val nota = SelezionaArticoliFragment.ArticoliItem.Variazione()
                    nota.variazione = variazioneStr
                    variazioneList.add(nota);

                }
                else
                {
                    val parts: List<String?> =
                        VelnoZaUtil.splitEqually(variazioneStr, lennotastonstr);

                    for (str in parts)
                    {
                        val nota = SelezionaArticoliFragment.ArticoliItem.Variazione()
                        nota.variazione = str!!.trim { it <= ' ' }
                        variazioneList.add(nota);

                    }
                }


        }
        return variazioneList
    }

    /**
     * Empties both manual fields and reapplies their colors each time the panel opens.
     */
    private fun prepareBottomPanel()
    {
        mVariazioneManualePrezzo!!.setText("")
        mVariazioneManuale!!.setText("")
        mVariazioneManuale!!.setTextColor(Color.WHITE)
        mVariazioneManuale!!.setBackgroundColor(Color.DKGRAY)
    }

    /**
     * Done reports the result. With an articolo, mVariazioni and its normalized string from
     * VelnoZaUtil.buildVariazioniAsString go into the clone, reported with isForClose true.
     * Without one, a single Variazione goes out with the category, the price and the note
     * formatted by CheckFixNote.
     */
    private fun setBtnDone()
    {
        mBtnDone!!.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                // The button is disabled before anything else, which blocks repeated taps; with no
                // listener it stays disabled and nothing is reported.
                mBtnDone!!.setEnabled(false)
                if (listener != null)
                {
                    if (mArticoloItem != null)
                    {
                        (mArticoloItem!!).variazioni = mVariazioni;
                        (mArticoloItem!!).variazioniNorm = VelnoZaUtil.buildVariazioniAsString(mVariazioni);
                        Log.i(TAG, "-- <VariazioniFragment> mBtnDone called with listener: " + listener + " mArticoloItem: " + mArticoloItem)
                        listener!!.OnVariazioneArticoloDone(mArticoloItem, true)
                    } else
                    {

                        val nota = SelezionaArticoliFragment.ArticoliItem.Variazione()
                        nota.variazione = ""
                        nota.prezzo = 0.0
                        nota.reparto = mCurrentReparto
                        try
                        {
                            val prezzoStr = mPrezzo!!.text.toString().trim { it <= ' ' }
                            // A blank or unparsable price leaves prezzo at 0.0, so "" and "abc"
                            // both report 0.0.
                            if (prezzoStr.trim { it <= ' ' }.length != 0) {
                                nota.prezzo = prezzoStr.toDouble()
                            }
                        }
                        catch (t: Throwable)
                        {
                            t.printStackTrace()
                        }


                        val curString = mNote!!.text.toString()
                        var prezzo = nota.prezzo
                           nota.variazione =  CheckFixNote(curString, prezzo!!)
                        listener!!.OnVariazioneOrdineDone(nota)
                    }
                }
            }
        })
    }

    /**
     * Switches to price-change mode with the text and price to pre-fill; onCreateView applies
     * them, so the call must come first.
     */
    fun ImpostaArticoloSelezionato(strTesto: String, dPrezzo: Double)
    {
        isCambiaPrezzo = true
        descrizioneItem = strTesto
        prezzoItem = dPrezzo
    }

    /**
     * Builds the three-per-row catalogue list and attaches it with a vertical layout manager.
     */
    private fun loadListaVariazioni()
    {
        var listaVariazioni : List<VariazioniFragment.VariazioneItem> = buildVariazioniItem()
        mAdapter = VariazioniListAdapter(listaVariazioni)
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        mListaVariazioni!!.setLayoutManager(mLayoutManager)
        mListaVariazioni!!.setAdapter(mAdapter)
    }

    /**
     * Derives each catalogue item's ordBottone from the current menu's 4-character slice of
     * bottoni and sorts as SessionManager's ORDER_BY says. It then packs the items that pass all
     * filters into rows of three. The sort is applied in place to the list SessionManager holds.
     */
    private fun buildVariazioniItem(): List<VariazioniFragment.VariazioneItem>
    {
        val strMenu : Int = mMenuWrapper!!.menuIdx
        val i = strMenu-1

        val varList : MutableList<VariazioniFragment.VariazioneItem> = ArrayList()
        val iReparto = mArticoloItem!!.articolo?.reparto
        val listaArticoli = SessionManager.instance(activity)!!.articoli
        if (listaArticoli != null)
        {

                for (articolo in listaArticoli.articoli!!)
                {
                    // Example: menuIdx 2 gives i 1, so ordBottone is characters 4 to 7 of bottoni;
                    // a shorter bottoni string throws.
                    val btn = articolo.bottoni!!.substring(i*4, (i*4)+4)
                    articolo.ordBottone = btn
                }

         //se è abilitato l'ordinamento
        val tipoOrdine = SessionManager.instance(activity)!!.ORDER_BY
        // An ORDER_BY that starts with none of the three prefixes keeps the current order.
        when {
            tipoOrdine.startsWith("BTN") -> {
                Collections.sort(listaArticoli.articoli, Comparator<Articoli> { a, b -> compareValues(a.ordBottone, b.ordBottone) })
            }
            tipoOrdine.startsWith("CODART") -> {
                Collections.sort(listaArticoli.articoli, Comparator<Articoli> { a, b -> compareValues(a.codArt, b.codArt) })
            }
            tipoOrdine.startsWith("DESKART") -> {
                Collections.sort(listaArticoli.articoli, Comparator<Articoli> { a, b -> compareValues(a.deskArt, b.deskArt) })
            }
        }

            for (articolo in listaArticoli.articoli!!)
            {
                var item : VariazioniFragment.VariazioneItem?= null
                if (varList.size > 0)
                    item = varList.get(varList.size-1)

                var flgIsVariazione = checkIsVariazione(articolo)
                var flgIsInCategory=VelnoZaUtil.isArticolo4Category(articolo, mRepartoWrapper!!, iReparto)

                // The linked product's codArt is trimmed before VelnoZaUtil.isArticoloAbbinato
                // checks it against abbinamentoVariazioni; a null codArt throws.
                var strCodArtCollegato=mArticoloItem!!.articolo?.codArt!!.trim();
                var disable_status= articolo.disable!!.substring(i, i+1);
                var flgIsAbbinato= VelnoZaUtil.isArticoloAbbinato(strCodArtCollegato,articolo,listaArticoli.abbinamentoVariazioni)

                if (flgIsVariazione && flgIsInCategory && flgIsAbbinato)
                {
                    // A flag starting with "S" in this menu's position of disable keeps the item
                    // off the list.
                    if (!disable_status.startsWith("S")) {

                        //se non ho concluso la prima riga di variazioni
                        if (item == null || !item.addArticolo(articolo))
                        {
                            // A new row starts only when there is none yet or the last one already
                            // holds three, so 7 matches give rows of 3, 3 and 1.
                            item = VariazioneItem()
                            item.addArticolo(articolo)
                            varList.add(item)
                        }
                    }


                }
            }
        }
        return varList
    }

    private fun checkIsVariazione(articolo: Articoli): Boolean
    {
        return VelnoZaUtil.checkIfArticoloIsVariazione(articolo.bottoni, mMenuWrapper!!)
    }

    /**
     * One row of the catalogue list, filled left to right in up to three slots.
     */
    inner class VariazioneItem
    {
        var articolo1 : Articoli? = null
        var articolo2 : Articoli? = null
        var articolo3 : Articoli? = null

        // Puts the item in the first free slot. It returns false and changes nothing when all
        // three are taken.
        public fun addArticolo(articolo: Articoli): Boolean
        {
            var result: Boolean = true
            if (articolo1 == null)
                articolo1 = articolo
            else if (articolo2 == null)
                articolo2 = articolo
            else if (articolo3 == null)
                articolo3 = articolo
            else
                result = false
            return result
        }
    }

    /**
     * Shows one VariazioneItem per row. Every bind reattaches the click actions and resets each
     * slot's state.
     */
    inner class VariazioniListAdapter(itemList: List<VariazioniFragment.VariazioneItem>?) : RecyclerView.Adapter<VariazioniFragment.ViewHolder>()
    {
        val itemList: List<VariazioniFragment.VariazioneItem>?

        init
        {
            this.itemList = itemList
        }

        /**
         * Returns null when there is no list; an index out of range throws.
         */
        public fun getItemAtPosition(position: Int): VariazioniFragment.VariazioneItem? {
            if (itemList != null)
                return itemList!!.get(position)
            return null
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): VariazioniFragment.ViewHolder {
            val v: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_variazioni, viewGroup, false)
            val vh: VariazioniFragment.ViewHolder = ViewHolder(v)
            return vh
        }

        /**
         * Recycled holders keep their old state, so each slot is explicitly shown and enabled, or
         * made invisible and disabled. Invisible slots keep the three-column spacing.
         */
        override fun onBindViewHolder(customViewHolder: VariazioniFragment.ViewHolder, pos: Int) {
            val item: VariazioniFragment.VariazioneItem? = itemList!!.get(pos)
            var articolo : Articoli?

            //VARIAZIONE 1
            if (item!!.articolo1 != null)
            {
                customViewHolder.var1Panel!!.isEnabled = true
                customViewHolder.var1Panel!!.visibility = View.VISIBLE
                customViewHolder.var1!!.setText(item!!.articolo1!!.deskArt)
                articolo = item!!.articolo1
                addActionVariazione(customViewHolder.var1, articolo)
            }
            else
            {
                customViewHolder.var1Panel!!.visibility = View.INVISIBLE
                customViewHolder.var1Panel!!.isEnabled = false
            }

            //VARIAZIONE 2
            if (item!!.articolo2 != null)
            {
                customViewHolder.var2Panel!!.isEnabled = true
                customViewHolder.var2Panel!!.visibility = View.VISIBLE
                customViewHolder.var2!!.setText(item!!.articolo2!!.deskArt)
                articolo = item!!.articolo2
                addActionVariazione(customViewHolder.var2, articolo)
            }
            else
            {
                customViewHolder.var2Panel!!.visibility = View.INVISIBLE
                customViewHolder.var2Panel!!.isEnabled = false
            }

            //VARIAZIONE 3
            if (item!!.articolo3 != null)
            {
                customViewHolder.var3Panel!!.isEnabled = true
                customViewHolder.var3Panel!!.visibility = View.VISIBLE
                customViewHolder.var3!!.setText(item!!.articolo3!!.deskArt)
                articolo = item!!.articolo3
                addActionVariazione(customViewHolder.var3, articolo)
            }
            else
            {
                customViewHolder.var3Panel!!.visibility = View.INVISIBLE
                customViewHolder.var3Panel!!.isEnabled = false
            }
        }

        /**
         * A tap on "+" or "-" only stores it as a pending prefix and appends it to the note. Any
         * other tap creates a Variazione with the prefix, the text and "\n", priced like the
         * articolo, and appends it to both the list and the note. The cursor then moves to the end
         * of the note.
         */
        private fun addActionVariazione(panel: View?, articolo: Articoli?) {
            panel!!.setOnClickListener(View.OnClickListener {
                val variazione = articolo?.deskArt!!.trim { it <= ' ' }
                val isSubVariazione = (variazione.equals("+", true) || variazione.equals(
                        "-",
                        true
                ))

                if (isSubVariazione == false) {
                    val varToAdd: String = variazione + "\n"
                    val nota: SelezionaArticoliFragment.ArticoliItem.Variazione =
                        SelezionaArticoliFragment.ArticoliItem.Variazione()
                    nota.variazione = mLastVariazioneLine + varToAdd
                    mLastVariazioneLine = ""
                    nota.prezzo = articolo.prezzo
                    mVariazioni!!.add(nota)
                    mNote!!.setText(mNote!!.text.toString() + varToAdd)
                } else {
                    mLastVariazioneLine = variazione + " "
                    mNote!!.setText(mNote!!.text.toString() + mLastVariazioneLine)
                }
                mNote!!.setSelection(mNote!!.text.length)
            })
        }

        /**
         * The list is non-null whenever the adapter comes from loadListaVariazioni.
         */
        override fun getItemCount(): Int {
            return itemList!!.size
        }
    }

    /**
     * Binds the three panel and button pairs of a row_variazioni row.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        public var var1Panel : View? = null
        public var var1: Button? = null
        public var var2Panel : View? = null
        public var var2: Button? = null
        public var var3Panel : View? = null
        public var var3 : Button? = null

        init {
            var1Panel = itemView.findViewById(R.id.row_variazione_var1_panel)
            var1 = itemView.findViewById<View>(R.id.row_variazione_var1) as Button
            var2Panel = itemView.findViewById(R.id.row_variazione_var2_panel)
            var2 = itemView.findViewById<View>(R.id.row_variazione_var2) as Button
            var3Panel = itemView.findViewById(R.id.row_variazione_var3_panel)
            var3 = itemView.findViewById<View>(R.id.row_variazione_var3) as Button
        }
    }

    /**
     * Wraps one catalogue item matched by buildSearchItemsList.
     */
    inner class SearchItem
    {
        var articolo: Articoli? = null
    }

    /**
     * Lists search matches. A tap applies the same prefix-or-add logic as the catalogue buttons
     * and then closes the search overlay.
     */
    inner class SearchResultAdapter(itemList: MutableList<SearchItem>?) : RecyclerView.Adapter<VariazioniFragment.SearchViewHolder>()
    {
        val itemList: MutableList<SearchItem>?

        init {
            this.itemList = itemList
        }

        public fun getItemAtPosition(position: Int): SearchItem? {
            if (itemList != null) return itemList!!.get(position)
            return null
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): VariazioniFragment.SearchViewHolder {
            val v: View =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.row_search_variazioni, viewGroup, false)
            val vh: VariazioniFragment.SearchViewHolder = SearchViewHolder(v)
            return vh
        }

        override fun onBindViewHolder(customViewHolder: VariazioniFragment.SearchViewHolder, pos: Int)
        {
            var item: SearchItem = itemList!!.get(pos)

            customViewHolder.searchItem!!.text = item.articolo!!.deskArt
            customViewHolder.itemView.setOnClickListener(View.OnClickListener {
                val variazione = item.articolo!!.deskArt!!.trim { it <= ' ' }
                val isSubVariazione = (variazione.equals("+", true) || variazione.equals(
                        "-",
                        true
                ))

                if (isSubVariazione == false) {
                    val varToAdd: String = variazione + "\n"
                    val nota: SelezionaArticoliFragment.ArticoliItem.Variazione =
                        SelezionaArticoliFragment.ArticoliItem.Variazione()
                    nota.variazione = mLastVariazioneLine + varToAdd
                    mLastVariazioneLine = ""
                    nota.prezzo = item.articolo!!.prezzo
                    mVariazioni!!.add(nota)
                    mNote!!.setText(mNote!!.text.toString() + varToAdd)
                } else {
                    mLastVariazioneLine = variazione + " "
                    mNote!!.setText(mNote!!.text.toString() + mLastVariazioneLine)
                }
                mNote!!.setSelection(mNote!!.text.length)
                // Closing empties the search text and this adapter's list.
                hideSearchPanel()
            })
        }

        /**
         * Empties the backing list in place; callers must notify the adapter afterwards.
         */
        public fun clear()
        {
            itemList!!.clear()
        }

        override fun getItemCount(): Int
        {
            return itemList!!.size
        }
    }

    /**
     * Binds the text view of a row_search_variazioni row.
     */
    inner class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        public var searchItem: TextView? = null

        init
        {
            searchItem = itemView.findViewById(R.id.row_search_variazioni_variazione) as TextView?
        }
    }

    /**
     * Clearing the listener means the back and done actions report nothing after detach until the
     * caller sets it again.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun onButtonPressed( operation: Int) {
    }

    /**
     * Receives the variations edited in this fragment.
     */
    interface OnVariazioneListener
    {
        // isForClose is true from the done button and false from the back arrow, which also skips
        // writing the edited variations.
        fun OnVariazioneArticoloDone(articoloItem: SelezionaArticoliFragment.ArticoliItem?, isForClose: Boolean)
        // Receives the free note: from done, the text formatted by CheckFixNote with category and
        // price; from back, the raw note text.
        fun OnVariazioneOrdineDone(nota: SelezionaArticoliFragment.ArticoliItem.Variazione?)
    }
    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }
    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        @JvmField
        var ARG_REPARTO = "reparto"
        @JvmField
        var ARG_ARTICOLO = "articolo"
        @JvmField
        var ARG_CUR_MENU = "cur_menu"
        @JvmField
        var ARG_CUR_USCITA = "cur_uscita"
        @JvmField
        var ARG_CUR_CATEGORIA = "cur_categoria"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment VariazioniFragment.
         */
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): VariazioniFragment {

            // Only param1 and param2 go into the arguments here; the keys initFragment reads must
            // be added to the same Bundle before the view is created.
            var fragment = VariazioniFragment()
            var args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

}
