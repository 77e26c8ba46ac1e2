package it.velnoza.velnoza.activity.comanda

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.github.aakira.expandablelayout.ExpandableLayout
import androidx.fragment.app.Fragment
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import java.io.Serializable

class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {

    private var mCurrentMenu: MenuWrapper? = null
    private var mCurrentReparto: RepartiWrapper? = null
    private var articoliSelectedMap: MutableMap<Int, MutableMap<String, ArticoliItem>>? = null
    private var mCurrentSelectedMap: MutableMap<String, ArticoliItem>? = null
    private var mVariazioniFrag: VariazioniFragment? = null

    private var mCurrentUscita = 0

    private var mCambiaUscitaAccordion: ExpandableLayout? = null

    private val TAG: String = SelezionaArticoliFragment::class.java.simpleName
    private lateinit var mHandler: Handler
    private var mAdapter: ArticoliListAdapter? = null

    fun prepareFragmentVariazioni(item: ArticoliItem?) {
        var argument = arguments
        if (null == argument) {
            argument = Bundle()
        }

        // Reuses this fragment's own arguments when present, so VariazioniFragment also receives
        // keys such as "livello" along with the context written here.
        argument.putSerializable(VariazioniFragment.ARG_REPARTO, mCurrentReparto)
        item?.let {
            argument.putSerializable(VariazioniFragment.ARG_ARTICOLO, it)
        }
        argument.putSerializable(VariazioniFragment.ARG_CUR_MENU, mCurrentMenu)
        argument.putSerializable(VariazioniFragment.ARG_CUR_USCITA, mCurrentUscita)
        // The category slot holds the same reparto object as ARG_REPARTO.
        argument.putSerializable(VariazioniFragment.ARG_CUR_CATEGORIA, mCurrentReparto)
        mVariazioniFrag = VariazioniFragment.newInstance(null, null)
        mVariazioniFrag!!.arguments = argument
        mVariazioniFrag!!.setListener(this)

        // INFO Creo il fragment
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        ft.replace(R.id.frag_selez_articoli_left_panel, mVariazioniFrag!!)
        Util.commitIfActivityAlive(activity, ft)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun setFastButtons(customViewHolder: ViewHolder, item: ArticoliItem) {
        val fast4Listener = buildFastListenerButton(customViewHolder, item, 4)
        val fast6Listener = buildFastListenerButton(customViewHolder, item, 6)
        val fast8Listener = buildFastListenerButton(customViewHolder, item, 8)
        val fast10Listener = buildFastListenerButton(customViewHolder, item, 10)
        val fast12Listener = buildFastListenerButton(customViewHolder, item, 12)
        val fast14Listener = buildFastListenerButton(customViewHolder, item, 14)
        val fast16Listener = buildFastListenerButton(customViewHolder, item, 16)
        val fast18Listener = buildFastListenerButton(customViewHolder, item, 18)
        val fastHalfListener = buildFastListenerHalf(customViewHolder, item)
        customViewHolder.fast4!!.setOnClickListener(fast4Listener)
        customViewHolder.fast6!!.setOnClickListener(fast6Listener)
        customViewHolder.fast8!!.setOnClickListener(fast8Listener)
        customViewHolder.fast10!!.setOnClickListener(fast10Listener)
        customViewHolder.fast12!!.setOnClickListener(fast12Listener)
        customViewHolder.fast14!!.setOnClickListener(fast14Listener)
        customViewHolder.fast16!!.setOnClickListener(fast16Listener)
        customViewHolder.fast18!!.setOnClickListener(fast18Listener)
        customViewHolder.fastHalf!!.setOnClickListener(fastHalfListener)
    }

    private fun buildFastListenerButton(
        customViewHolder: ViewHolder,
        item: ArticoliItem,
        qta: Int
    ): OnClickListener {
        return OnClickListener {
            var aItem: ArticoliItem? = null
            // Detach the listener before forcing the checkbox on, otherwise setting isChecked
            // would fire setArticleSelected and overwrite the chosen quantity with a fresh item of
            // quantity 1.
            customViewHolder.checkArticolo!!.setOnCheckedChangeListener(null)
            customViewHolder.checkArticolo!!.isChecked = true
            // Re-attaches the checkbox listener that was detached above, so later taps by the user
            // still select or unselect the article.
            setOnCheckSelection(customViewHolder, item)
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
            customViewHolder.qtaArticolo!!.text = qta.toString()
            if (mCurrentSelectedMap != null) {
                aItem = mCurrentSelectedMap!![item.internalCode]
            }
            if (mCurrentSelectedMap == null) {
                mCurrentSelectedMap = HashMap()
                // The per-uscita map is created lazily and registered under the current uscita, so
                // selections made here are visible through articoliSelectedMap; this assumes
                // articoliSelectedMap was already initialised.
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }
            // A fast button sets the quantity outright: an article already at 3 becomes 8 after
            // pressing the 8 button, it is not added to.
            if (aItem != null) {
                aItem.qta = qta.toDouble()
            } else {
                aItem = ArticoliItem(mCurrentUscita, item.articolo)
                aItem.qta = qta.toDouble()
                // Keyed by internalCode (article code plus uscita), so the same article chosen for
                // two different uscite is stored as two separate entries.
                mCurrentSelectedMap!![item.internalCode] = aItem
            }
            customViewHolder.fastQtaPanel!!.collapse()
        }
    }

    private fun buildFastListenerHalf(
        customViewHolder: ViewHolder,
        item: ArticoliItem
    ): OnClickListener {
        return OnClickListener {
            var aItem: ArticoliItem? = null
            customViewHolder.checkArticolo!!.setOnCheckedChangeListener(null)
            customViewHolder.checkArticolo!!.isChecked = true
            setOnCheckSelection(customViewHolder, item)
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
            if (mCurrentSelectedMap != null) {
                aItem = mCurrentSelectedMap!![item.internalCode]
            }
            if (mCurrentSelectedMap == null) {
                mCurrentSelectedMap = HashMap()
                articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
            }
            // Unlike the numeric buttons, the half button adds to the existing quantity: with the
            // default 0.5, an article at 2 becomes 2.5, then 3.0 on a second tap.
            if (aItem != null) {
                var qtaPorzione = SessionManager.instance(activity)!!.qtaMezzaPorzione
                // A session value of zero or below falls back to half a portion, so the quantity
                // always grows by a positive amount.
                if (qtaPorzione <= 0) qtaPorzione = 0.5.toDouble()
                aItem.qta = aItem.qta + qtaPorzione
            } else {
                aItem = ArticoliItem(mCurrentUscita, item.articolo)
                var qtaPorzione = SessionManager.instance(activity)!!.qtaMezzaPorzione
                qtaPorzione = if (qtaPorzione <= 0) 0.5 else qtaPorzione
                aItem.qta = qtaPorzione
                mCurrentSelectedMap!![item.internalCode] = aItem
            }
            // The label is taken from the stored item rather than a constant, because the half
            // button accumulates and the shown quantity must match the map.
            customViewHolder.qtaArticolo!!.text = aItem.qta.toString()
            customViewHolder.fastQtaPanel!!.collapse()
        }
    }

    private fun setMoreQtaPanel(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.moreQta!!.setOnClickListener { v: View? ->
            var aItem: ArticoliItem? = null
            if (mCurrentSelectedMap != null) {
                aItem = mCurrentSelectedMap!![item.internalCode]
            }
            mCambiaUscitaAccordion!!.collapse()
            // Tapping "more" toggles: an open quick-quantity panel is closed, otherwise every
            // other row is collapsed and only this one is expanded.
            if (customViewHolder.fastQtaPanel!!.isExpanded) {
                customViewHolder.fastQtaPanel!!.collapse()
                // A row the user opened but never picked goes back to white; rows already in the
                // selection keep the selected colour.
                if (aItem == null) customViewHolder.itemView.setBackgroundColor(Color.WHITE)
            } else collapseAllRowItemAndReloadAdapter(item)
        }
    }

    /**
     * Passing null just collapses every row; passing an item leaves that single row expanded,
     * because the flags are reset first and the chosen one is set afterwards.
     */
    fun collapseAllRowItemAndReloadAdapter(expandedItem: ArticoliItem?) {
        var contentWasExpanded = false
        val itemList = mAdapter!!.itemList
        for (it in itemList) {
            if (it.isExpanded) {
                contentWasExpanded = true
            }
            it.isExpanded = false
        }
        expandedItem?.let { it.isExpanded = true }
        // The adapter is refreshed only if some row actually changed state, which avoids a full
        // rebind when nothing was expanded.
        if (contentWasExpanded || null != expandedItem) {
            // The refresh is posted instead of run straight away because this can be reached from
            // inside a checkbox callback during binding, when RecyclerView rejects a synchronous
            // notify.
            mHandler.postDelayed({ mAdapter!!.notifyDataSetChanged() }, 0)
        }
        if (mCambiaUscitaAccordion!!.isExpanded) {
            mCambiaUscitaAccordion!!.collapse()
        }
    }

    /**
     * Rebinds a recycled row from the selection map, so the colour, quantity and checkbox always
     * reflect the current uscita and never the row's previous content.
     */
    private fun setRowWithArticle(customViewHolder: ViewHolder, item: ArticoliItem) {
        var aItem: ArticoliItem? = null
        if (mCurrentSelectedMap != null) {
            aItem = mCurrentSelectedMap!![item.internalCode]
        }
        if (aItem != null) { // INFO l'articolo è stato selezionato
            Log.v(
                TAG,
                "-- setRowWithArticle: " + item.articolo!!.deskArt
            )
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
            customViewHolder.qtaArticolo!!.text = "" + aItem.qta
            // The old listener is removed before isChecked is changed, so restoring the state
            // during binding does not count as a user selection.
            customViewHolder.checkArticolo!!.setOnCheckedChangeListener(null)
            customViewHolder.checkArticolo!!.isChecked = true
            customViewHolder.qtaAvailable!!.text =
                getString(R.string.msg_qty_available) + " " + item.articolo!!.available
            aItem.variazioniNorm?.let {
                // Variations made only of whitespace are not shown, which avoids an empty "( )"
                // under the name.
                if (it.trim { c -> c <= ' ' }.isNotEmpty()) {
                    customViewHolder.variazioniArticolo!!.text = "(" + aItem.variazioniNorm + ")"
                }
            }
            setOnCheckSelection(customViewHolder, item)
        } else {
            customViewHolder.itemView.setBackgroundColor(Color.WHITE)
            customViewHolder.qtaArticolo!!.text = "0"
            customViewHolder.checkArticolo!!.setOnCheckedChangeListener(null)
            customViewHolder.checkArticolo!!.isChecked = false
            setOnCheckSelection(customViewHolder, item)
        }
    }

    /**
     * Attaches the listener that the bind and fast-button paths detach before they set isChecked
     * by code; it has to run after those assignments.
     */
    private fun setOnCheckSelection(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.qtaAvailable!!.text =
            getString(R.string.msg_qty_available) + " " + item.articolo!!.available
        customViewHolder.checkArticolo!!.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            mCambiaUscitaAccordion!!.collapse()
            if (isChecked) {
                setArticleSelected(customViewHolder, item)
            } else {
                setArticleUnselected(customViewHolder, item)
            }
            // Any check change collapses every row and schedules a refresh, so the expanded panel
            // closes once an article is picked or removed.
            collapseAllRowItemAndReloadAdapter(null)
        }
    }

    /**
     * One order line. It is Serializable so that it can be passed in a Bundle to
     * VariazioniFragment.
     */
    class ArticoliItem : Serializable {
        var id: String
        var name: String? = null
        var qta = 0.0
        var idUscita: Int
        var isExpanded = false
        var variazioniNorm: String? = null
        var variazioniSupp: String? = null
        var variazioniIntegrale: String? = null
        var articolo: Articoli? = null
        var extra = false

        constructor(id: String, name: String?, qta: Double, idSala: Int) {
            this.id = id
            this.name = name
            this.qta = qta
            idUscita = idSala
        }

        /**
         * Takes the id from the article code, so a null articolo or null artCode throws here.
         */
        constructor(idUscita: Int, articolo: Articoli?) {
            this.articolo = articolo
            this.idUscita = idUscita
            id = articolo!!.artCode!!
            name = articolo.deskArt
        }

        override fun toString(): String {
            return name + ", id:" + id + ", qta:" + qta +
                ", v.normal: " + variazioniNorm +
                ", v.suppleme: " + variazioniSupp
        }

        /**
         * Identity key in the selection maps: article code plus uscita, for example "A12_2" for
         * code A12 in uscita 2.
         */
        val internalCode: String
            get() = "${id}_${idUscita}"
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameArticolo: TextView? = itemView.findViewById(R.id.articolo_name_item)
        var qtaArticolo: TextView? = itemView.findViewById(R.id.qta_articolo_item)
        var variazioniArticolo: TextView? = itemView.findViewById(R.id.variazioni_articolo_item)
        var qtaAvailable: TextView? = itemView.findViewById(R.id.qta_available_article)
        var checkArticolo: AppCompatCheckBox? = itemView.findViewById(R.id.check_articolo_item)
        var fast4: View? = itemView.findViewById(R.id.fast_4)
        var customLayoutExpand: LinearLayout? = itemView.findViewById(R.id.customLayoutExpand)
        var fast6: View? = itemView.findViewById(R.id.fast_6)
        var fast8: View? = itemView.findViewById(R.id.fast_8)
        var fast10: View? = itemView.findViewById(R.id.fast_10)
        var fast12: View? = itemView.findViewById(R.id.fast_12)
        var fast14: View? = itemView.findViewById(R.id.fast_14)
        var fast16: View? = itemView.findViewById(R.id.fast_16)
        var fast18: View? = itemView.findViewById(R.id.fast_18)
        var fastHalf: View? = itemView.findViewById(R.id.fast_half)
        var moreQta: View? = itemView.findViewById(R.id.btn_more_qta)
        var addExtra: ImageView? = itemView.findViewById(R.id.btn_add_extra)
        var fastQtaPanel: ExpandableLayout? = itemView.findViewById(R.id.fast_qta_panel)
    }

    /**
     * Works on itemList directly, so the expansion flags set by collapseAllRowItemAndReloadAdapter
     * are read the next time a row is bound.
     */
    inner class ArticoliListAdapter(var itemList: MutableList<ArticoliItem>) :
        RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutView = LayoutInflater.from(parent.context).inflate(
                R.layout.adapter_articoli_menu_list,
                null
            )
            return ViewHolder(
                layoutView
            )
        }

        @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Uses adapterPosition rather than position, which reads the holder's current position
            // after the list has changed.
            val item = itemList[holder.adapterPosition]
            holder.nameArticolo!!.text = item.name
            if (item.isExpanded) {
                holder.customLayoutExpand!!.visibility = View.VISIBLE
                holder.addExtra!!.isClickable = false
                holder.addExtra!!.visibility = View.GONE
                holder.moreQta!!.isClickable = true
                setAddExtraBtn(holder, item)
                setFastButtons(holder, item)
                setOnCheckSelection(holder, item)
                setMoreQtaPanel(holder, item)
                setRowWithArticle(holder, item)
            } else {
                holder.addExtra!!.isClickable = true
                holder.customLayoutExpand!!.visibility = View.GONE
                holder.addExtra!!.visibility = View.VISIBLE
                // A collapsed row also closes its quick-quantity panel, so a recycled holder never
                // shows another row's panel left open.
                holder.fastQtaPanel!!.collapse(!item.isExpanded)
                holder.moreQta!!.isClickable = false
                setRowWithArticle(holder, item)
            }
        }

        override fun getItemCount(): Int {
            return itemList.size
        }
    }

    private fun setArticleSelected(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
        // Checking a box always starts at quantity 1 and replaces any earlier entry for this key,
        // dropping its quantity and variations.
        customViewHolder.qtaArticolo!!.text = "1"
        if (mCurrentSelectedMap == null) {
            mCurrentSelectedMap = HashMap()
            articoliSelectedMap!![mCurrentUscita] = mCurrentSelectedMap!!
        }
        val aItem = ArticoliItem(mCurrentUscita, item.articolo)
        customViewHolder.nameArticolo!!.text = aItem.name
        mCurrentSelectedMap!![item.internalCode] = aItem
    }

    private fun setArticleUnselected(customViewHolder: ViewHolder, item: ArticoliItem) {
        customViewHolder.qtaArticolo!!.text = "0"
        // Assumes the map already exists, which holds because unchecking can only follow a
        // selection that created it.
        mCurrentSelectedMap!!.remove(item.internalCode)
        customViewHolder.itemView.setBackgroundColor(Color.WHITE)
        item.isExpanded = false
    }

    companion object {

        @JvmStatic
        fun newInstance(iLivello: Int?, param2: String?): SelezionaArticoliFragment {
            val fragment = SelezionaArticoliFragment()
            val bundle = Bundle()
            iLivello?.let { bundle.putInt("livello", it) }
            bundle.putString("param2", param2)
            fragment.arguments = bundle
            return fragment
        }

    }

}
