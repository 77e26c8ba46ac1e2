package it.velnoza.velnoza.activity.comanda

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

class ComandaFragment : Fragment() {
    private val TAG: String

    private var mRootView: View? = null

    /**
     * Binds ComandaItem rows; a null list shows as empty, but binding then relies on it being
     * non-null.
     */
    inner class ComandaListAdapter(private val itemList: List<ComandaItem>?) : RecyclerView.Adapter<ViewHolder>() {

        override fun getItemCount(): Int {
            return itemList?.size ?: 0
        }

        override fun onBindViewHolder(customViewHolder: ViewHolder, pos: Int) {
            val item = itemList!![pos]
            val qta = "${item.comanda!!.qta}"
            val desc = item.comanda!!.deskArticolo
            // Line total is quantity times unit price, e.g. 2 × 3.50 = 7.00; it is 0.0 when either
            // value is null.
            val prezzo = if (item.comanda!!.qta != null && item.comanda!!.prezzo != null) item.comanda!!.qta!! * item.comanda!!.prezzo!! else 0.0
            var variazioni: String? = ""
            val vars = item.comanda!!.variazioni
            Log.v(TAG,"-- variazioni: "+vars)
            // Variations are joined as "(a,b,c)" and newlines are stripped so the text stays on
            // one line; with no variations the text is empty.
            if (vars != null && vars!!.size > 0) {
                variazioni += "("
                for(a in 0..(vars.size - 1)) {
                    variazioni += vars.get(a)!!.variazione
                    if (a < (vars.size - 1)) variazioni += ","
                }
                variazioni += ")"
                variazioni = variazioni!!.replace("\n","")
            }
            // A missing seat number is shown as seat "#1".
            val numposto = "#" + (if(item.comanda!!.numPosto == null) "1" else "${item.comanda!!.numPosto}")
            val isPrinted = item.comanda!!.isPrinted
            val isInviato = if (item.comanda!!.inviato != null) {
                item.comanda!!.inviato
            } else false

            Log.i(TAG,"-- <ComandaFragment> isPrinted: "+isPrinted + " isInviato: "+isInviato)
            var pannelliUscita:Boolean = false
            // Rows whose code and description both carry the exit prefixes are exit separators;
            // only those not yet printed and not sent get the add-exit long click.
            if (item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA) && item.comanda!!.deskArticolo!!.startsWith(Constants.XXX_USCITA)) {
                pannelliUscita = true;
                if ((isPrinted == null || isPrinted == false) && isInviato == false) {
                    setUscitaLongClick(customViewHolder, item)
                }
            } else {
                // Every other row gets the general long-click handler.
                customViewHolder.itemView.setOnLongClickListener(ComandaLongClickListener(item, this@ComandaFragment, customViewHolder))
            }
            // Gestione KDS
            val kdsMode = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, this@ComandaFragment.activity)
            var isKDSMode = false
            // Any login value starting with "KDS_" switches to kitchen-display layout: larger
            // text, with price and seat panels hidden.
            if (kdsMode != null && kdsMode.startsWith("KDS_")) {
                var cDesc = customViewHolder.desc!!.textSize
                customViewHolder.qta!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                customViewHolder.desc!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                customViewHolder.prezzoPanel!!.setVisibility(View.GONE)
                customViewHolder.numpostoPanel!!.setVisibility(View.GONE)
                isKDSMode = true
            }
            Log.i(TAG, "-- <ComandaFragment> onBindViewHolder item: " + item.comanda!!.codArticolo)
            // Imposta i colori in base allo stato
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaNotPrinted))
            customViewHolder.qta!!.setTextColor(Color.BLACK)
            customViewHolder.desc!!.setTextColor(Color.BLACK)
            customViewHolder.prezzo!!.setTextColor(Color.BLACK)
            customViewHolder.numposto!!.setTextColor(Color.BLACK)
            // Order matters: exit rows win over printed state, and the negative-quantity check is
            // reached only for printed non-exit rows.
            if (!pannelliUscita && (isPrinted == null || isPrinted == false)) {
                customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaNotPrinted))
                customViewHolder.qta!!.setTextColor(Color.BLACK)
                customViewHolder.desc!!.setTextColor(Color.BLACK)
                customViewHolder.prezzo!!.setTextColor(Color.BLACK)
                customViewHolder.numposto!!.setTextColor(Color.BLACK)
            } else if (pannelliUscita) {
                customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaUscita))
                customViewHolder.qta!!.setTextColor(Color.WHITE)
                customViewHolder.desc!!.setTextColor(Color.WHITE)
                customViewHolder.prezzo!!.setTextColor(Color.WHITE)
                customViewHolder.numposto!!.setTextColor(Color.WHITE)
            } else if (item.comanda!!.qta!! < 0.0) {
                customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgRettifica))
                customViewHolder.qta!!.setTextColor(Color.LTGRAY)
                customViewHolder.desc!!.setTextColor(Color.LTGRAY)
                customViewHolder.prezzo!!.setTextColor(Color.LTGRAY)
                customViewHolder.numposto!!.setTextColor(Color.LTGRAY)
            } else if (!isKDSMode) {
                customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaPrinted))
                customViewHolder.qta!!.setTextColor(Color.BLACK)
                customViewHolder.desc!!.setTextColor(Color.BLACK)
                customViewHolder.prezzo!!.setTextColor(Color.BLACK)
                customViewHolder.numposto!!.setTextColor(Color.BLACK)
            }
            // Imposta i valori da visualizzare
            customViewHolder.qta!!.setText(qta)
            customViewHolder.desc!!.setText(desc)
            // Price always shows two decimals, using the device's default locale.
            customViewHolder.prezzo!!.setText(String.format("%.02f", prezzo))
            customViewHolder.variazioni!!.setText(variazioni)
            customViewHolder.numposto!!.setText(numposto)
            customViewHolder.itemView.setOnClickListener( ComandaClickListener(this@ComandaFragment, item, customViewHolder) )
        }

        // Counts the groups of consecutive items with the same exit; true once 8 are reached
        private fun checkMaxNumberUscite(): Boolean {
            if (itemList != null && itemList.size > 0) {
                var uscita: Int? = 0
                var numUscite = 0
                for (item in itemList) {
                    // A group starts when the exit value changes, or while it is 0; e.g. exits
                    // 1,1,2,3 count as 3 groups.
                    if (uscita == 0 || uscita != item.comanda!!.uscita) {
                        uscita = item.comanda!!.uscita
                        numUscite++
                        Log.i(TAG, "-- <ComandaFragment> checkMaxNumberUscite uscita: " + numUscite)
                        // Stops early at 8 groups, so the add-exit dialog is refused from then on.
                        if (numUscite >= 8) return true
                    }
                }
            }
            return false
        }

        private fun setUscitaLongClick(customViewHolder: ViewHolder, item: ComandaItem) {
            customViewHolder.itemView.setOnLongClickListener {
                val fragment = this@ComandaFragment
                if (!checkMaxNumberUscite()) {
                    MaterialDialog.Builder(context!!)
                            .title(R.string.title_aggiungi_uscita)
                            .content(R.string.msg_vuoi_aggiungere)
                            .positiveText("OK")
                            .negativeText("NO")
                            .onPositive(object:MaterialDialog.SingleButtonCallback{
                                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                    fragment.showOverlay()
                                    // Both the shown list and the last-added list are reordered,
                                    // so they agree after the new exit.
                                    val newlist:List<ComandaItem> = reorderComanda(itemList, item)
                                    fragment.lastItemsAdded = reorderComanda(fragment.lastItemsAdded, item)
                                    // The overlay stays up for 300 ms before the adapter is
                                    // rebuilt with the new order.
                                    fragment.mHandler.postDelayed({
                                        fragment.rebuildAdapter(newlist)
                                        fragment.hideOverlay()
                                    }, 300)
                                }
                            })
                            .build()
                            .show()
                } else {
                    // At the limit an error snackbar is shown instead of the dialog.
                    val message = getString(R.string.err_max_num_uscite)
                    AnimationUtil.showErrorSnackBar(mRootView, message)
                }
                // Returning true consumes the long click so no normal click follows it.
                true
            }
        }

        private fun printAllItems(itemList: List<ComandaItem>) {
            for (item in itemList) {
                Log.i(TAG, "-- <ComandaFragment> item in list: ${item.comanda!!.codArticolo} ${item.comanda!!.deskArticolo} ${item.comanda!!.uscita}")
            }
        }
    }

}
