package it.velnoza.velnoza.activity.comanda

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.R
import it.velnoza.velnoza.util.AnimationUtil

/**
 * Keeps one map of selected articles per exit number (1 to 9); the adapter is refreshed whenever
 * the current map or its contents change.
 */
class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {

    private val TAG: String = ""

    /**
     * 0 means no exit chosen yet, and mCurrentSelectedMap stays null until a button sets it.
     */
    private var mCurrentUscita = 0

    private var mLeftPanel: LinearLayout? = null
    private var mCambiaUscitaAccordion: ExpandableLayout? = null
    private var mUscita1: View? = null
    private var mUscita2: View? = null
    private var mUscita3: View? = null
    private var mUscita4: View? = null
    private var mUscita5: View? = null
    private var mUscita6: View? = null
    private var mUscita7: View? = null
    private var mUscita8: View? = null
    private var mUscita9: View? = null
    private var mUscita: TextView? = null
    private var mSearchArea: EditText? = null
    private var mBtnSearch: View? = null

    // mappa delle uscite selezionate
    private var articoliSelectedMap: MutableMap<Int, MutableMap<String, ArticoliItem>>? = null
    // mappa dell'uscita selezionata
    private var mCurrentSelectedMap: MutableMap<String, ArticoliItem>? = null

    private var isSearchOpen = false
    private var isBarCodeSearh = false

    private var mAdapter: ArticoliListAdapter? = null


    private fun setSearch() {
        Log.v(TAG, "-- setSearch 1")
        // impostazioni iniziali del compo di ricerca
        mSearchArea!!.setHint(R.string.hint_cerca_prodotti)
        mBtnSearch!!.setOnClickListener {
            // A tap on the search button always clears the barcode mode before toggling the panel.
            isBarCodeSearh = false
            // Toggles the search panel; showSearchPanel and hideSearchPanel are expected to keep
            // isSearchOpen in step.
            if (!isSearchOpen) {
                showSearchPanel()
            } else {
                hideSearchPanel()
            }
        }

        mSearchArea!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val textSearh = s.toString()
                // An empty field reloads with null rather than an empty filter, so clearing the
                // text restores the unfiltered list.
                if (textSearh.length > 0) {
                    // Runs on every keystroke, so each typed character triggers a full reload.
                    reloadArticoli(textSearh)
                } else {
                    reloadArticoli(null)
                }

            }
        })



    }

    /**
     * Every exit button runs the same steps: set the exit number, show it, select or create its
     * map, refresh, collapse the accordion.
     */
    private fun setPanelUscite() {

        mUscita1!!.setOnClickListener{

            mCurrentUscita = 1
            // The label shows the bare exit number, e.g. "3" for exit 3.
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 1 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                // Here a missing key throws on the second !! and is caught, ending in the same
                // null as the safe get used by the other exits.
                mCurrentSelectedMap = articoliSelectedMap!![mCurrentUscita]!!
            }catch (e:Exception){
                Log.v(TAG,"Eccezione catturata: "+e.message)
                mCurrentSelectedMap = null
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                // Stores the new empty map under the exit number, so a later click on the same
                // exit reuses it and keeps its selections.
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            // Refreshes the list after the current map is swapped, since what the adapter shows as
            // selected depends on it.
            mAdapter!!.notifyDataSetChanged()
            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita2!!.setOnClickListener {
            mCurrentUscita = 2
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 2 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
            // A null outer map yields null here, but the put below still dereferences it with !!,
            // so articoliSelectedMap must be set before any exit is clicked.
            mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita3!!.setOnClickListener {
            mCurrentUscita = 3
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 3 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap!![mCurrentUscita]!!
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita4!!.setOnClickListener {
            mCurrentUscita = 4
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 4 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }

        mUscita5!!.setOnClickListener {
            mCurrentUscita = 5
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 5 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita6!!.setOnClickListener {
            mCurrentUscita = 6
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 6 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }


            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }

        mUscita7!!.setOnClickListener {
            mCurrentUscita = 7
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 7 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita8!!.setOnClickListener {
            mCurrentUscita = 8
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 8 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }
        mUscita9!!.setOnClickListener {
            mCurrentUscita = 9
            mUscita!!.setText("" + mCurrentUscita)
            Log.v(TAG, "-- Selected mUscita: "+ mCurrentUscita)

            /**
             *  Creo la mappa relativa all'uscita 9 se non esiste già
             *  e la imposto come mappa corrente. Tale mappa conservera' l'elenco
             *  degli articoli selezionati
             */
            try {
                mCurrentSelectedMap = articoliSelectedMap?.get(mCurrentUscita)
            }catch (e:Exception){
                mCurrentSelectedMap = null
                Log.v(TAG,"Eccezione catturata: "+e.message)
            }
            if(mCurrentSelectedMap == null){
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }

            mAdapter!!.notifyDataSetChanged()

            // collapsiamo il pannello di cambio uscita
            mCambiaUscitaAccordion!!.collapse()
        }

    }

    private fun setLeftPanel(){
        // mLeftPanel must already be bound, since the !! throws on null.
        AnimationUtil.initLeftPanel(mLeftPanel!!)
    }


    override fun onVariazioneSelected(variazione: Variazioni.VariazioniItem?, extra: String?) {
        // Builds a new ArticoliItem from the extra string; a null extra throws here instead of
        // reaching the map.
        var articoloVariato: ArticoliItem = extra?.let { ArticoliItem(extra) }!!
        articoloVariato.addVariazioni(variazione)

        var mAddList: MutableList<Variazioni.VariazioniItem> = articoloVariato.variazioni!!

        // prendo il farmato in formtable
        var mPrint: String = articoloVariato.print_variazioni
        // Replaces any entry under the same key, so variations added earlier to the stored item
        // are not carried over unless the constructor restores them from extra.
        mCurrentSelectedMap!!.put(extra, articoloVariato)
        mAdapter!!.notifyDataSetChanged()

    }


    override fun onVariazioneNto(position: Int,extra: String) {
        // Expects the article keyed by extra to already be in the current exit's map; a missing
        // key throws a NullPointerException.
        var articoloVariato: ArticoliItem = mCurrentSelectedMap!!.get(extra)!!
        // The position is handed straight to delVariazioni, so it must index the item's variazioni
        // list.
        articoloVariato.delVariazioni(position)

        var mAddList: MutableList<Variazioni.VariazioniItem> = articoloVariato.variazioni!!

        // prendo il farmato in formtable
        var mPrint: String = articoloVariato.print_variazioni
        // Puts back the same instance already stored, so the map keeps its size and this only
        // ensures the entry is present before the refresh.
        mCurrentSelectedMap!!.put(extra, articoloVariato)
        mAdapter!!.notifyDataSetChanged()
    }
}
