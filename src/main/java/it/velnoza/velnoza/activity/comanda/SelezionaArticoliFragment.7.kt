package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.BuildConfig
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log
import java.io.Serializable
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.apache.commons.lang3.StringUtils

// Fragment that lists the articles of an order, filtered by reparto and menu.
public class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {
    private var mAdapter: ArticoliListAdapter? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mListArticoli: RecyclerView? = null

    private var isModificaArticolo = false

    private var mCurrentMenu: MenuWrapper? = null
    private var mCurrentReparto: RepartiWrapper? = null

    private var mArticoli: MutableList<Articoli> = ArrayList()

    private var isBarCodeSearh = false

    private val TAG = SelezionaArticoliFragment::class.java.getSimpleName()

    private var mHandler = Handler(Looper.getMainLooper())
    private var mCurrentUscita = 0


    private fun setArticoliList() {
        // The list is hidden while the adapter is rebuilt and faded in 200 ms later, so the new
        // items do not flash in partly laid out.
        mListArticoli!!.setAlpha(0f)
        try {
            // Any failure reading the session articles is printed and the list is built from
            // whatever was added before the failure.
            val session = SessionManager.instance(activity)!!
            val ra = session.articoli!!
            val articoli = ra.articoli
            if (articoli != null) {
                val N = articoli.size
                for (i in 0..<N) {
                    // Each article is cloned so that ordBottone and position can be written on the
                    // copy without touching the session's list; position records the index in the
                    // session list.
                    val clone = articoli[i].clone_2()
                    clone.position = i
                    mArticoli.add(clone)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        val aItems = buildListArticoliItems(null)
        mAdapter = ArticoliListAdapter(activity, aItems)
        mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        mListArticoli!!.setAdapter(mAdapter)
        mListArticoli!!.setLayoutManager(mLayoutManager)

        mHandler.postDelayed(Runnable {
            mListArticoli!!.animate().alpha(1f).setDuration(200)
        }, 200)
    }

    private fun reloadArticoli() {
        mListArticoli!!.setAlpha(0f)
        val aItems = buildListArticoliItems(null)
        mAdapter = ArticoliListAdapter(activity, aItems)
        mListArticoli!!.setAdapter(mAdapter)
        mHandler.postDelayed(Runnable {
            mListArticoli!!.animate().alpha(1f).setDuration(200)
        }, 200)
    }

    private fun reloadArticoli(filter: String?) {
        mListArticoli!!.setAlpha(0f)
        // The barcode flag is consumed on the first reload after it is set, so only one reload
        // uses the QR code search; a null filter leaves the list transparent because the fade-in
        // is never posted.
        if (isBarCodeSearh) {
            isBarCodeSearh = false
            if (filter == null) return
            val aItems = buildListArticoliItems_QRCODE(filter)
            mAdapter = ArticoliListAdapter(activity, aItems)
            mListArticoli!!.setAdapter(mAdapter)
            isModificaArticolo = true
            mHandler.postDelayed(Runnable {
                mListArticoli!!.animate().alpha(1f).setDuration(200)
            }, 200)
        } else {
            val aItems: List<ArticoliItem?> = buildListArticoliItems(filter)
            mAdapter = ArticoliListAdapter(activity, aItems)
            mListArticoli!!.setAdapter(mAdapter)

            mHandler.postDelayed(Runnable {
                mListArticoli!!.animate().alpha(1f).setDuration(200)
            }, 200)
        }
    }

    /**
     * Builds the items shown for the current reparto and menu, optionally filtered by
     * description, sorted according to the session's ORDER_BY field:
     * BTN
     * CODART
     * DESKART
     */
    private fun buildListArticoliItems(filter: String?): MutableList<ArticoliItem?> {
        var filter = filter
        // Menus are numbered from 1, so menuIdx 1 maps to block 0; with no current menu the first
        // block is used.
        val idxMenu = if (mCurrentMenu != null) mCurrentMenu!!.menuIdx - 1 else 0
        val items: MutableList<ArticoliItem?> = ArrayList()



        if (filter != null) {
            // The filter is lowercased and trimmed once here, and the description is matched
            // ignoring case.
            filter = filter.lowercase(Locale.getDefault())
            filter = filter.trim { it <= ' ' }
        }

        if (mArticoli != null && mArticoli.size > 0) {
            for (a in mArticoli) {
                val isNota = a.isNota
                val disable = a.disable
                val bottoni = a.bottoni


                Log.v(TAG, "-- disable: $disable")
                Log.v(TAG, "-- bottoni: $bottoni")
                
                val isArticoloVisible = checkIfArticoloVisible(bottoni)
                val isHidden4Menu = checkIsHidden4Menu(disable)

                // A text filter searches across every reparto, so the category check only applies
                // when no filter is given; visibility and the per-menu disable flag still apply in
                // both cases.
                if ((filter != null || isArticolo4Category(a)) && isArticoloVisible && !isHidden4Menu) {
                   var deskArt = a.deskArt!!.trim { it <= ' ' }
                    if (deskArt != null) {
                        val desarticolo = deskArt.lowercase(Locale.getDefault()) ?: ""
                        if (filter == null) {
                            val item: ArticoliItem? = ArticoliItem(mCurrentUscita, a)
                            // bottoni holds one 4-character block per menu, so menu index 2
                            // (idxMenu 1) reads characters 4 to 7; a bottoni shorter than the
                            // block end throws StringIndexOutOfBoundsException, which nothing here
                            // catches.
                            val ord = item!!.articolo!!.bottoni!!.substring(idxMenu * 4, idxMenu * 4 + 4)
                            item.articolo!!.ordBottone = ord
                            Log.i(TAG, "-- <SelezionaArticoliFragment> item added: " + item)
                            items.add(item)
                        } else if (StringUtils.containsIgnoreCase(desarticolo, filter)) {
                            val item: ArticoliItem? = ArticoliItem(mCurrentUscita, a)
                            val ord = item!!.articolo!!.bottoni!!.substring(idxMenu * 4, idxMenu * 4 + 4)
                            item.articolo!!.ordBottone = ord
                            Log.i(TAG, "-- <SelezionaArticoliFragment> item added: " + item)
                            items.add(item)
                        }
                    }
                }
            }

            val session = SessionManager.instance(activity)!!
            val orderBy = session.ORDER_BY
            // The checks are independent, so an ORDER_BY that starts with more than one of these
            // prefixes is sorted again by each later one; a value matching none keeps the order of
            // mArticoli. ordBottone is compared as a string, so "0010" sorts before "0200" only
            // because the blocks are zero-padded to the same width.
            if (orderBy.startsWith("BTN")) Collections.sort(items) { o1, o2 -> compareValues(o1?.articolo?.ordBottone, o2?.articolo?.ordBottone) }
            if (orderBy.startsWith("CODART")) Collections.sort(items) { o1, o2 -> compareValues(o1?.articolo?.codArt, o2?.articolo?.codArt) }
            if (orderBy.startsWith("DESKART")) Collections.sort(items) { o1, o2 -> compareValues(o1?.articolo?.deskArt, o2?.articolo?.deskArt) }
        }

        return items
    }

    private fun isArticolo4Category(a: Articoli): Boolean {
        var ok = false
        // The first two characters of codArt are the reparto number, compared as integers so "05"
        // matches a numReparto of "5"; a codArt shorter than two characters throws here.
        val codArticolo = a.codArt!!.substring(0, 2)
        val numReparto = mCurrentReparto!!.numReparto
        Log.v(TAG, "-- numReparto: $numReparto - $codArticolo")
        if (codArticolo != null && StringUtils.isNumeric(codArticolo)) {
            var codInt = codArticolo.toInt()
            if (StringUtils.isNumeric(numReparto)) {
                var numRepartoInt = numReparto!!.toInt()

                Log.v(TAG, "-- numRepartoInt: $numRepartoInt --> codInt: $codInt")
                if (numRepartoInt == codInt) ok = true
            }
        }

        return ok
    }


    private fun checkIsHidden4Menu(disable: String?): Boolean {
        var isHidden4Menu = false
        if (disable != null) {
            // A blank disable string means the article is enabled in every menu.
            val disabilitato = !disable.trim { it <= ' ' }.isEmpty()
            if (!disabilitato) return isHidden4Menu

            if (mCurrentMenu != null) {
                var menuIdx = mCurrentMenu!!.menuIdx
                // disable has one character per menu, and "S" in the current menu's position hides
                // the article for that menu; a string shorter than menuIdx throws.
                val flag = disable.substring(menuIdx - 1, menuIdx)
                Log.v(TAG, "-- flag: (" + (menuIdx - 1) + ")[" + flag + "]>" + disable + "< ")
                if (flag != null && flag.equals("S", ignoreCase = true)) {
                    isHidden4Menu = true
                    Log.v(TAG, "-- flag present true: >$flag<")
                } else {
                    Log.v(TAG, "-- flag present false: >$flag<")
                }
            }
        }
        return isHidden4Menu
    }

    // The article is visible when the 4-character block of bottoni for the current
    // menu holds a positive number.
    private fun checkIfArticoloVisible(bottoni: String?): Boolean {
        // With no current menu nothing is visible, so buildListArticoliItems returns an empty list
        // until a menu is set.
        if (mCurrentMenu == null) return false

        var isVisible = false
        val menuIdx: Int = mCurrentMenu!!.menuIdx - 1
        // A menuIdx of 0 or less is clamped to the first block instead of giving a negative
        // offset.
        var blockStart = (if (menuIdx < 0) 0 else menuIdx) * 4
        if (bottoni != null) {
            if (bottoni.trim { it <= ' ' }.isEmpty()) return isVisible

            var blockMenu = bottoni.substring(blockStart, blockStart + 4)
            if (blockMenu.trim { it <= ' ' }.length > 0) {
                try {
                    // A block such as "0000" or one that is not numeric leaves the article hidden;
                    // the parse error is only printed.
                    if (blockMenu.trim { it <= ' ' }.toInt() > 0) isVisible = true
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
            Log.v(
                TAG, "-- flagBlock4Menu: " + mCurrentMenu!!.menuIdx + ":" + blockStart + " >" + blockMenu + "< " + bottoni +
                        " isArticoloVisible: " + isVisible
            )
        }
        return isVisible
    }

    class ArticoliItem : Serializable {

        var articolo: Articoli?

        var idxMenu: Int = 0

        constructor(idxMenu: Int, articoli: Articoli) {
            this.idxMenu = idxMenu
            articolo = articoli
        }

    }

    inner class ArticoliListAdapter : RecyclerView.Adapter<ArticoliListAdapter.ViewHolder> {
        private var mModel = mutableListOf<Any>()

        private var mContext: Context? = null
        private var mInflater: LayoutInflater? = null

        var textColor: Int = 0

        var stateSaved = false

        var model: MutableList<Any>
            get() = mModel
            set(model) {
                mModel = model
            }

        override fun getItemViewType(position: Int): Int {
            // Every model entry is assumed to be an ArticoliItem; anything else throws
            // ClassCastException.
            val art = mModel.get(position) as ArticoliItem

            val isNota = art.articolo!!.isNota
            if (isNota) {
                return CDC.TYPE_NOTE
            } else {
                return CDC.TYPE_ARTICOLI
            }
        }

        override fun getItemId(position: Int): Long {
            return if (position > -1) position.toLong() else -1
        }

        fun clear() {
            mModel.clear()
        }

        operator fun get(position: Int): Any? {
            return mModel.get(position)
        }

        inner class ViewHolder : RecyclerView.ViewHolder, View.OnClickListener, View.OnLongClickListener {
            internal var row: CardView

            internal var tipologia_prezzo: TextView
            internal var disable_article: TextView? = null

            internal constructor(v: CardView?) :
                    super(v!!) {
                this.row = v!!

                tipologia_prezzo = v.findViewById<View>(R.id.tipologia_prezzo) as TextView

                v.setOnClickListener(this)
                v.setOnLongClickListener(this)
            }

            internal constructor(v: View) : super(v) {
                row = v as CardView
                disable_article = v.findViewById<View?>(R.id.labelDisableRow) as TextView
                tipologia_prezzo = v.findViewById<View?>(R.id.tipologia_prezzo) as TextView

                row.setOnClickListener(this)
                row.setOnLongClickListener(this)
            }

            override fun onClick(v: View?) {
                if (v is CardView) Log.v(this@SelezionaArticoliFragment.TAG, "-- onClick - cardview")
            }

            override fun onLongClick(v: View?): Boolean {
                if (v is CardView) Log.v(this@SelezionaArticoliFragment.TAG, "-- onLongClick - cardview (isBlocked: $mAppBlocked) ")
                return false
            }
        }

        override fun getItemCount(): Int {
            return mModel.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            var article: Articoli?
            var item: ArticoliItem? = null
            val type = getItemViewType(position)

            // getItemViewType only returns TYPE_NOTE or TYPE_ARTICOLI, so this section branch is
            // reached only if CDC.TYPE_SECTION equals one of them.
            if (type == CDC.TYPE_SECTION) {
                item = mModel.get(position) as ArticoliItem
                holder.tipologia_prezzo.text = "section"


                holder.row.setCardBackgroundColor(Color.parseColor(CDC.COLOR_SECTION_LIST))
            } else {
                item = mModel.get(position) as ArticoliItem

                article = item.articolo!!
                if (type == CDC.TYPE_ARTICOLI) {
                    val changeTextColor = article.isChangeTextColor
                    // -16777216 is opaque black (0xFF000000), the default text colour.
                    if (changeTextColor) textColor = Color.parseColor(CDC.COLOR_ARTICOLI) else textColor = -16777216

                    holder.tipologia_prezzo.setTextColor(textColor)
                    holder.tipologia_prezzo.text = item.articolo!!.deskArt

                    val codArt = item.articolo!!.codArt
                    if (codArt != null && codArt.startsWith(CDC.CODARTDOUBLE)) {
                        holder.tipologia_prezzo.text = CDC.DOUBLE_QUALIFIER + " " + item.articolo!!.deskArt
                        holder.row.setCardBackgroundColor(Color.parseColor(CDC.COLOR_ARTICOLI))
                    } else if (item.articolo!!.inputPrezzo == CDC.INPUT_PREZZO_ARTICOLO_ABSENT) {
                        val valore = item.articolo!!.valore
                        var dvalore: Double
                        try {
                            // A valore that does not parse counts as 0, which shows no price.
                            dvalore = valore.toDouble()
                        } catch (t: Throwable) {
                            dvalore = 0.0
                            t.printStackTrace()
                        }

                        if (dvalore > 0) {
                            // The Italian locale gives a comma decimal separator, so 3.5 is shown
                            // as "3,50".
                            val formatter = NumberFormat.getInstance(Locale.ITALIAN)
                            formatter.minimumFractionDigits = 2
                            formatter.maximumFractionDigits = 2


                            val sdvalore = formatter.format(dvalore)
                            holder.tipologia_prezzo.text = item.articolo!!.deskArt + " " + sdvalore + CDC.EURO_SYM
                        }
                        holder.row.setCardBackgroundColor(Color.parseColor(CDC.COLOR_OF_ORDER))
                    }

                    // Allergen styling is applied after the price and double-article colours, so
                    // its yellow background replaces them; a selected article's colour set below
                    // replaces it in turn.
                    if (item.articolo!!.isAllergeni) {
                        holder.tipologia_prezzo.setTypeface(null, Typeface.BOLD)
                        holder.row.setCardBackgroundColor(Color.YELLOW)
                    }


                    if (item.articolo!!.qtaArticolo > 0) {
                        // A positive quantity rewrites the whole text, dropping any price or
                        // double qualifier set above.
                        holder.tipologia_prezzo.text = " ( " + item.articolo!!.qtaArticolo + " ) " + item.articolo!!.deskArt
                    }

                    if (article.isSelected) {
                        holder.row.setCardBackgroundColor(CDC.COLOR_ALLERGENI1)
                        // Paint flags are only ever added, so a recycled holder keeps underline or
                        // strike-through from an earlier binding.
                        holder.tipologia_prezzo.setPaintFlags(holder.tipologia_prezzo.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
                    }
                } else if (type == CDC.TYPE_NOTE) {
                    val notacoperto = item.articolo!!.nota
                    if (notacoperto != null) {
                        val coperto = notacoperto.equals(CDC.COPERTO)
                        if (coperto) {
                            holder.tipologia_prezzo.text = "Coperto"
                            holder.row.setCardBackgroundColor(CDC.COLOR_COPERTO_ALERT)
                        } else {
                            holder.tipologia_prezzo.text = notacoperto
                            holder.row.setCardBackgroundColor(CDC.COLOR_OF_NOTE)
                        }
                    }

                    holder.disable_article?.visibility = View.GONE
                }
            }


            /* get the article. */

            article = item.articolo!!

            var disabled = article.disable.trim { it <= ' ' }

            // The disabled styling is applied only when BuildConfig.APP_LIGHT is false.
            if (BuildConfig.APP_LIGHT == false) {
                // Any non-blank disable string marks the article disabled here, unlike the
                // per-menu flag used for filtering.
                if (article.disable.trim { it <= ' ' }.length > 0) disabled = "disabled"

                if (article.disable.equals("S", ignoreCase = true)) disabled = "disabled"

                if (disabled != null && disabled.equals("disabled")) {
                    holder.disable_article?.visibility = View.VISIBLE

                    holder.row.setCardBackgroundColor(COLOR_DISABLED)
                    if (mContext != null && mAppTimeOut < article.timeOut) holder.tipologia_prezzo.setTextColor(mContext!!.getResources().getColor(R.color.md_red_800))
                    holder.tipologia_prezzo.setPaintFlags(holder.tipologia_prezzo.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
                }
            }
        }


        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            var myViewHolder: ViewHolder? = null
            // create a new view
            if (viewType == CDC.TYPE_SECTION) {
                val itemLayoutView = mInflater!!.inflate(R.layout.rec_section_row, null)
                myViewHolder = ViewHolder(itemLayoutView)
            } else if (viewType == CDC.TYPE_ARTICOLI) {
                val itemLayoutView = mInflater!!.inflate(R.layout.view_reparti_layout, null)
                myViewHolder = ViewHolder(itemLayoutView as CardView?)
            } else if (viewType == CDC.TYPE_NOTE) {
                val itemLayoutView = mInflater!!.inflate(R.layout.view_reparti_layout, null)
                myViewHolder = ViewHolder(itemLayoutView as CardView?)
            }
            // A view type other than the three handled leaves the holder null and throws here.
            return myViewHolder!!
        }


        constructor(context: Context?, model: List<ArticoliItem?>?) : super() {
            // The list is stored as given, not copied, so clear() empties the caller's list too.
            this.mModel = model as MutableList<Any>
            this.mContext = context

            if (mContext != null) {
                mInflater = LayoutInflater.from(mContext)
            }
        }
    }

    override fun onVariazioneBack(variazioni: MutableMap<Int?, String?>?, articoli: ArticoliItem?) {
        Log.v(TAG, "++ onVariazioneBack: " + variazioni + " item: " + articoli)
    }

    override fun onVariazionePulsanteRapido(variazioni: MutableMap<Int?, String?>?, articoli: ArticoliItem?) {
        Log.v(TAG, "++ onVariazioneBack: " + variazioni + " item: " + articoli)
    }

    companion object {
        /**
         * Creates a new instance of this fragment with the given level and second parameter.
         */
        @JvmStatic
        fun newInstance(iLivello: Int?, param2: String?): SelezionaArticoliFragment {
            val fragment = SelezionaArticoliFragment()
            val args = Bundle()
            // A null level leaves "livello" out of the arguments instead of storing a default.
            if (iLivello != null) args.putInt("livello", iLivello)
            args.putString("param2", param2)
            fragment.setArguments(args)
            return fragment
        }

        private val COLOR_DISABLED: Int = Color.parseColor("#C9C5C5")
    }
}
