package it.velnoza.velnoza.activity.comanda

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.util.Log
import kotlin.jvm.JvmStatic

class ComandaFragment : Fragment() {
    private val TAG = this.javaClass.simpleName

    companion object {
        @JvmStatic
        fun newInstance(param1: String?, param2: String?): ComandaFragment {
            val fragment = ComandaFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            // Read back through getArguments under the "param1" and "param2" keys. A null value is
            // stored as a null entry.
            fragment.setArguments(args)
            return fragment
        }
    }

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    inner class ComandaListAdapter(private val itemList : List<ComandaItem>?) : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount(): Int {
            // Throws if the adapter was built with a null list.
            return itemList!!.size
        }

        // Returns copies of the items, moving every course from curitem's onwards one course forward
        private fun reorderComanda(itemList : List<ComandaItem>?, curitem : ComandaItem): List<ComandaItem> {
            val itemListCurrentUscita: MutableList<ComandaItem> = ArrayList()

            val curUscita = curitem.comanda!!.uscita

            // Output keeps the input order and has one entry per input item. An empty list gives
            // an empty result, and a null list throws.
            for (comandaItem in itemList!!) {
                // Changes are made on clonedComanda, not on the comanda in the input list. The
                // reparto reference is shared with the source item, not cloned.
                val clonedComanda = Comanda()
                comandaItem.comanda!!.cloneComanda(clonedComanda)
                val item = ComandaItem()
                item.comanda = clonedComanda
                item.reparto = comandaItem.reparto
                val itemUscita = item.comanda!!.uscita!!

                // Items before the current course keep their number. Every item at or after it is
                // moved up by one. For example, with the current course at 2, items in courses 1,
                // 2 and 3 come out as 1, 3 and 4. A null uscita on curitem or on any item throws
                // here.
                if (itemUscita < curUscita!!) {
                    Log.i(TAG, "-- <ComandaFragment> uscita precedente: " + item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita);
                    itemListCurrentUscita.add(item)

                } else if (curUscita == itemUscita && item.comanda!!.codArticolo?.startsWith("===") == true) {
                    item.comanda!!.uscita = item.comanda!!.uscita!! + 1
                    if (item.comanda!!.codArticolo?.startsWith(Constants.XXX_CODICE_USCITA) == true) {
                        // getString needs the fragment to be attached to a context.
                        val value = getString(R.string.label_uscita)
                        // Course-header rows are renamed from the old number plus one, so the
                        // header code and label match the shifted uscita. For example, header 2
                        // becomes code XXX_CODICE_USCITA + "3" and label "… 3".
                        item.comanda!!.codArticolo = Constants.XXX_CODICE_USCITA + (itemUscita + 1)
                        item.comanda!!.deskArticolo = Constants.XXX_USCITA + value + " " + (itemUscita + 1)
                    }
                    Log.i(TAG, "-- <ComandaFragment> uscita corrente: " + item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita);
                    itemListCurrentUscita.add(item)

                } else if (item.comanda!!.uscita!! >= curUscita) {
                    item.comanda!!.uscita = item.comanda!!.uscita!! + 1
                    if (item.comanda!!.codArticolo?.startsWith(Constants.XXX_CODICE_USCITA) == true) {
                        val value = getString(R.string.label_uscita)
                        item.comanda!!.codArticolo = Constants.XXX_CODICE_USCITA + (itemUscita + 1)
                        item.comanda!!.deskArticolo = Constants.XXX_USCITA + value + " " + (itemUscita + 1)
                    }
                    Log.i(TAG, "-- <ComandaFragment> uscita successiva: " + item.comanda!!.deskArticolo + " uscita: " + item.comanda!!.uscita);
                    itemListCurrentUscita.add(item)
                }
            }
            printAllItems(itemListCurrentUscita)

            return itemListCurrentUscita
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var qtaPanel: RelativeLayout
        var qta: TextView
        var descPanel: LinearLayout
        var desc: TextView
        var variazioni: TextView
        var prezzoPanel: RelativeLayout
        var numpostoPanel: RelativeLayout
        var prezzo: TextView
        var numposto: TextView

        init {
            qtaPanel = view.findViewById<View>(R.id.row_comanda_qta_panel) as RelativeLayout
            qta = view.findViewById<View>(R.id.row_comanda_qta) as TextView
            descPanel = view.findViewById<View>(R.id.row_comanda_desc_panel) as LinearLayout
            desc = view.findViewById<View>(R.id.row_comanda_desc) as TextView
            variazioni = view.findViewById<View>(R.id.row_comanda_variazioni) as TextView
            prezzoPanel = view.findViewById<View>(R.id.row_comanda_prezzo_panel) as RelativeLayout
            numpostoPanel = view.findViewById<View>(R.id.row_comanda_numposto_panel) as RelativeLayout

            prezzo = view.findViewById<View>(R.id.row_comanda_prezzo) as TextView
            numposto = view.findViewById<View>(R.id.row_comanda_numposto) as TextView
        }
    }

}
