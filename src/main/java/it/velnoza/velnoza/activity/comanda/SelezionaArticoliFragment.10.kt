package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.R
import it.velnoza.velnoza.util.Log
import java.util.Currency
import java.util.Locale

class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {

    var mListArticoli: RecyclerView? = null
    private val TAG = SelezionaArticoliFragment::class.java.simpleName

    /**
     * The list is nullable, yet the binding, counting and clearing code dereference it with !!, so
     * a null list fails as soon as the RecyclerView asks for a count.
     */
    inner class ArticoliListAdapter(private val mContext: Context?, val itemList: MutableList<ArticoliItem>? )
        : RecyclerView.Adapter<ViewHolder>() {

        private var mCardPostion = 0

        /**
         * Returns null only when the list is null; an index outside the list throws.
         */
        fun getItemAtPosition(position: Int): ArticoliItem? {
            return itemList?.get(position)
        }

        fun clear() {
            itemList!!.clear()
        }
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

            // Inflate the layout for each card article row
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.row_articoli, viewGroup, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(customViewHolder: ViewHolder, pos: Int) {
            val item = itemList!![pos]
            val articolo = item.articolo

            // Any failure while filling the texts is printed and swallowed, so the listeners below
            // are still wired even when the article or a view is null.
            try {
                Log.i(TAG, "-- onBindViewHolder ViewHolder: " + customViewHolder.descArticolo)
                Log.i(TAG, "-- onBindViewHolder articolo: $articolo")
                Log.i(TAG, "-- onBindViewHolder articolo desk: ${articolo!!.deskArt} variazioni: ${item.variazioniNorm}")
                Log.i(TAG, "-- onBindViewHolder articolo variazioni: ${item.variazioniNorm}")
                customViewHolder.descArticolo!!.text = articolo.deskArt

                // The symbol comes from the device locale, not from the article, so the same price
                // shows a different symbol on devices set to other regions.
                val currency = Currency.getInstance(Locale.getDefault())
                customViewHolder.prezzoArticolo!!.text = currency.symbol + " " + articolo.prezzo.toString()

                // The quantity shown always restarts at 0 on every bind, whatever the item held
                // before.
                customViewHolder.qtaArticolo!!.text = "0"
                if (item.variazioniNorm != null) {
                    // Whitespace-only variations count as empty; otherwise the trimmed text is
                    // wrapped, e.g. " extra cheese " becomes "( extra cheese )".
                    if (item.variazioniNorm!!.trim { it <= ' ' }.length > 0) {
                        customViewHolder.variazioniArticolo!!.text = "( " + item.variazioniNorm!!.trim { it <= ' ' } + " )"
                    } else {
                        customViewHolder.variazioniArticolo!!.text = ""
                    }
                } else {
                    customViewHolder.variazioniArticolo!!.text = ""
                }

            } catch (e: Throwable) {
                e.printStackTrace()
            }

            setFastButtons(customViewHolder, item)
            setMoreQtaPanel(customViewHolder, item)
            setRowWithArticle(customViewHolder, item)
            setOnCheckSelection(customViewHolder, item)
            setOnItemlClick(customViewHolder, item)
            setVariazioniBtn(customViewHolder, item)
            setSubArticle(customViewHolder, item)

            // Restore the expanded state of the quick quantity panel once the list is laid out
            val expanded = item.isExpanded
            // The post runs after the current layout pass, so the panel state is applied once the
            // row is attached; expanded is captured first because the holder may be rebound to
            // another item before the post runs.
            mListArticoli!!.post {
                if (expanded) {
                    customViewHolder.fastQtaPanel!!.expand()
                    // Only the expanded branch sets the selected background; the collapsed branch
                    // leaves the row colour untouched.
                    customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.articleSelected))
                } else {
                    // A collapsed row must be reset explicitly, otherwise a recycled holder keeps
                    // the expanded panel of the item it showed before.
                    customViewHolder.fastQtaPanel!!.setExpanded(false)
                }
            }

        }

        /**
         * Tapping the description panel both records the item as current and marks the row as
         * selected.
         */
        private fun setOnItemlClick(customViewHolder: ViewHolder, item: ArticoliItem) {
            customViewHolder.descArticoloPanel!!.setOnClickListener {
                setMCurrentItem(item)
                setArticleSelected(customViewHolder, item)
            }
        }

        override fun getItemCount(): Int {
            return itemList!!.size
        }

    }

    interface ArticoliSelectedListener {
        fun onArticoliSelected(selectedArticle: ArrayList<ArticoliItem>)
    }

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Declare Variables
        var fastQtaPanel: ExpandableLayout? = null
        var qtaAvailable: TextView? = null
        var descArticoloPanel: View? = null
        var descArticolo: TextView? = null
        var prezzoArticolo: TextView? = null
        var variazioniArticolo: TextView? = null
        var checkArticolo: AppCompatCheckBox? = null
        var qtaArticolo: TextView? = null
        var moreQta: View? = null
        var fast4: View? = null
        var fast6: View? = null
        var fast8: View? = null
        var fast10: View? = null
        var fast12: View? = null
        var fast14: View? = null
        var fast16: View? = null
        var fast18: View? = null
        var fastHalf: View? = null
        var addVariazione: LinearLayout? = null
        var subArticle: View? = null

        /**
         * Every lookup is a cast, so the row layout must contain each of these ids with a matching
         * view type or construction throws.
         */
        init {
            fastQtaPanel = view.findViewById(R.id.row_articoli_fast_qta) as ExpandableLayout
            qtaAvailable = view.findViewById(R.id.row_articoli_qta_available) as TextView
            descArticoloPanel = view.findViewById(R.id.row_articoli_desc_articolo_panel)
            descArticolo = view.findViewById(R.id.row_articoli_desc_articolo) as TextView
            prezzoArticolo = view.findViewById(R.id.row_articoli_prezzo_articolo) as TextView
            variazioniArticolo = view.findViewById(R.id.row_articoli_variazioni_articolo) as TextView
            checkArticolo = view.findViewById(R.id.row_articoli_check_articolo) as AppCompatCheckBox
            qtaArticolo = view.findViewById(R.id.row_articoli_qta_articolo) as TextView
            moreQta = view.findViewById(R.id.row_articoli_btn_qta_articolo)
            fast4 = view.findViewById(R.id.row_articoli_fast_qta_4)
            fast6 = view.findViewById(R.id.row_articoli_fast_qta_6)
            fast8 = view.findViewById(R.id.row_articoli_fast_qta_8)
            fast10 = view.findViewById(R.id.row_articoli_fast_qta_10)
            fast12 = view.findViewById(R.id.row_articoli_fast_qta_12)
            fast14 = view.findViewById(R.id.row_articoli_fast_qta_14)
            fast16 = view.findViewById(R.id.row_articoli_fast_qta_16)
            fast18 = view.findViewById(R.id.row_articoli_fast_qta_18)
            fastHalf = view.findViewById(R.id.row_articoli_mezza_porzione)
            addVariazione = view.findViewById(R.id.row_articoli_btn_Variazioni) as LinearLayout
            subArticle = view.findViewById(R.id.row_articoli_sub_article)

        }
    }

    companion object {

        @JvmStatic
        fun newInstance(iLivello: Int?, param2: String?) =
            SelezionaArticoliFragment().apply {
                arguments = Bundle().apply {
                    // livello is written only when given; a reader of the bundle must handle the
                    // key being absent.
                    iLivello?.let { putInt("livello", iLivello) }
                    putString("param2", param2)
                }
            }
    }
}
