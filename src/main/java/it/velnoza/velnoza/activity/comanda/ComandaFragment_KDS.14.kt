package it.velnoza.velnoza.activity.comanda

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

class ComandaFragment_KDS : Fragment() {

    private val TAG: String = javaClass.simpleName

    private var mAdapter: ComandaListAdapter? = null
    private var prvIsWorking = false // sincronizza stato chksource

    /**
     * generic class that is used to bind the structured data into a list view
     * (called internally)
     */
    inner class ComandaListAdapter(private val itemList: List<ComandaItem>) : RecyclerView.Adapter<ViewHolder>() {

        override fun onBindViewHolder(customViewHolder: ViewHolder, pos: Int) {

            // Recuperiamo il login dell'operatore e i gruppi articoli
            var comanda: Comanda?

            val sID_Login = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity as Context?)
            val sGruppoArticoli = Util.getStringFromSharedPref(Constants.SHARED_GRUPPIARTICOLI, activity as Context?)
            // An empty or blank group list gives null, and the later `!!` on listaGruppiArticoli
            // then throws, so the preference must hold at least one entry, for example
            // "AB#18,CD#".
            val listaGruppiArticoli: Array<String>? = if ("" !== sGruppoArticoli!!.trim({ it <= ' ' }))
                    sGruppoArticoli.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()  // ritorna gruppi articoli
                else
                    null

            var line: String

            val item = itemList[pos]
            comanda = item.comanda
            var codice = "" + comanda!!.codArticolo
            var table = "" + comanda.numPosto
            // A missing seat number shows as "#1".
            var postazion = "#" + if (comanda.numPosto == null) "1" else table
            var qta = "" + comanda.qta
            var desc = comanda.deskArticolo

            var prezzo = 0.0
            // The price is quantity times unit price, for example 2 × 3.50 = 7.00, and stays 0
            // when either value is missing.
            if (comanda.qta != null && comanda.prezzo != null)
                prezzo = comanda.qta!! * comanda.prezzo!!

            var textvariazioni = ""
            var variazioni: List<*>? = comanda.variazioni
            Log.v(TAG, "-- variazioni: $variazioni")
            // Variations are joined as "(a,b)" with newlines removed, so the line stays on one
            // row.
            if (variazioni != null && variazioni.isNotEmpty()) {
                line = "("
                for (i in variazioni.indices) {
                    line = line + (variazioni[i] as SelezionaArticoliFragment.ArticoliItem.Variazione).variazione
                    if (i < variazioni.size - 1)
                        line += ","
                }
                line += ")"
                textvariazioni = line.replace("\n", "")
            }

            // fill in some basic styling parameters
            customViewHolder.qta!!.setText(qta)
            customViewHolder.desc!!.setText(desc!!.trim({ it <= ' ' }))
            customViewHolder.prezzo!!.text = String.format("%.02f", prezzo)
            customViewHolder.variazioni!!.text = textvariazioni
            customViewHolder.numposto!!.text = postazion

            var skip: Int

            var isPrinted = comanda.isPrinted
            customViewHolder.chkPreparato!!.isClickable = true

            // Held true while the checkbox state is set in code, so the listener below ignores
            // these programmatic changes; it is cleared again after the try block. If this flag
            // stays true, user taps are ignored too.
            prvIsWorking = true
            val mEnable = true
            customViewHolder.chkPreparato!!.isChecked = mEnable
            skip = 0

            try {

                val isPreparato = comanda.isPreparato ?: false
                val isOldPreparazione = comanda.isOldPreparazione ?: false

                // The checkbox starts checked and is then cleared unless the item is preparato.
                // Items from an older preparation keep their state but become unclickable. The
                // skip value records how far this block got, so the log line on failure shows the
                // step.
                if (isOldPreparazione || isPreparato) {
                    // se la comanda non e' preparata toglie la spunta
                    if (!isPreparato) {
                        skip = 2
                        customViewHolder.chkPreparato!!.isChecked = false
                    }
                    if (isOldPreparazione) {
                        // comanda di una preparazione precedente: la spunta non e' modificabile
                        skip = 3
                        customViewHolder.chkPreparato!!.isClickable = false
                    }
                } else {
                    skip = 4
                    customViewHolder.chkPreparato!!.isChecked = false
                }

                // il listener si imposta solo se la comanda non e' di una preparazione precedente
                if (!isOldPreparazione) {
                    skip = 5

                    // The listener reads the position from the holder when it fires, not the bound
                    // pos, because the row may have moved since binding. It clears prvIsWorking
                    // only on success, so an exception here leaves later taps ignored until the
                    // next bind resets it.
                    customViewHolder.chkPreparato!!.setOnCheckedChangeListener listener@{ buttonView, isChecked ->
                        if (!prvIsWorking) {
                            prvIsWorking = true

                            try {

                                // recupero del modello
                                val pos = customViewHolder.layoutPosition
                                val item = itemList[pos]

                                // Rows whose code starts with the trimmed exit code act as a group
                                // header: checking one marks every item of that uscita, and the
                                // other rows change only their own isPreparato.
                                if (item.comanda!!.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA.trim({ it <= ' ' }))) {

                                    val iUsciteRiga = item.comanda!!.uscita
                                    setTuttiItemUscitaPronti(pos, iUsciteRiga!!, isChecked)

                                    // aggiorna mLista comande da quanto disegnato sulla lista corrente
                                    setListaComande()
                                    mListComande = creaItemComanda(itemList)
                                    rebuildAdapter(itemList)

                                } else {
                                    itemList[pos].comanda?.isPreparato = isChecked
                                    setListaComande()
                                    mListComande = creaItemComanda(itemList)
                                    rebuildAdapter(itemList)
                                }

                                prvIsWorking = false
                                mAdapter!!.notifyDataSetChanged()

                            } catch (e: Exception) {
                                Log.v(TAG, "-- <HomeFragment> onCheckedChanged error ")
                            }

                        }
                    }
                }
            } catch (ex: Exception) {
                Log.v(TAG, "-- <ComandaFragment_KDS> OnBidenViewHolder$skip" + ex.message)
            }

            prvIsWorking = false

            val isInviato = comanda.inviato ?: false
            Log.i(TAG, "-- <ComandaFragment_KDS> isPrinted: $isPrinted isInviato: $isInviato")

            var iTypeUscita = 0
            // Only an exit row whose description starts with the exit label gets the special long
            // click, and only while it is neither printed nor sent. Other rows fall back to the
            // normal long-click binding, so an unsent exit row that is already printed gets no
            // listener.
            if (comanda.codArticolo!!.startsWith(Constants.XXX_CODICE_USCITA)) {
                if (comanda.deskArticolo!!.startsWith(Constants.XXX_USCITA)) {
                    iTypeUscita = 1
                    if ((isPrinted == null || !isPrinted) && !isInviato) setUscitaLongClick(customViewHolder, item)
                } else {
                    customViewHolder.itemView.setOnLongClickListener(BindLongClickListener(item, this@ComandaFragment_KDS, customViewHolder))
                }
            } else {
                customViewHolder.itemView.setOnLongClickListener(BindLongClickListener(item, this@ComandaFragment_KDS, customViewHolder))
            }

            var isSpNormal: Boolean
            customViewHolder.prezzoPanel!!.visibility = View.GONE
            customViewHolder.numpostoPanel!!.visibility = View.GONE
            customViewHolder.desc!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResponsiveFontSize(customViewHolder.itemView.context, 16f))
            customViewHolder.qta!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResponsiveFontSize(customViewHolder.itemView.context, 16f))
            customViewHolder.desc!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResponsiveFontSize(customViewHolder.itemView.context, 16f))

            isSpNormal = true
            var iFindFontSize = -1

            if (listaGruppiArticoli!!.isNotEmpty()) {
                for (i in listaGruppiArticoli.indices) {
                    // Codes starting with "====" never collapse the row, whether or not any group
                    // entry matches.
                    if (codice.startsWith("====")) {
                        isSpNormal = false
                        break
                    }
                    // Each entry is matched on the first two characters of the item code, so codes
                    // shorter than two characters throw here. The text from index 3 onward, with
                    // '#' removed, is the font size, so "AB#18" gives 18 sp. An empty, non-numeric
                    // or non-positive size leaves -1, and the default sizes are kept.
                    if (listaGruppiArticoli[i].startsWith(codice.substring(0, 2))) {
                        isSpNormal = false
                        line = listaGruppiArticoli[i].substring(3).replace("#", "")
                        if ("" != line.trim({ it <= ' ' })) {
                            try {
                                iFindFontSize = Integer.parseInt(line.trim({ it <= ' ' }))
                                if (iFindFontSize <= 0)
                                    iFindFontSize = -1
                            } catch (ex: Exception) {
                                iFindFontSize = -1
                            }

                        }
                        break
                    }
                }
            } else {
                isSpNormal = true
            }

            // Items that match no configured group, or all items when the list is empty, are
            // hidden by giving the row zero height as well as GONE, so the recycler leaves no gap.
            if (isSpNormal) {
                val params: ViewGroup.LayoutParams
                // al esegue una impostazione predefinita, cosi da collassare il panel
                params = customViewHolder.rowPanel!!.layoutParams
                // imposta altezza a zero in modo che panel si chiuda
                params.height = 0
                customViewHolder.rowPanel!!.layoutParams = params
                customViewHolder.rowPanel!!.visibility = View.GONE
            }

            if (iFindFontSize > 0) {
                customViewHolder.qta!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
                customViewHolder.desc!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
                customViewHolder.prezzo!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
                customViewHolder.numposto!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
                customViewHolder.variazioni!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFindFontSize.toFloat())
            }

            Log.i(TAG, "-- <ComandaFragment_KDS> onBindViewHolder item: " + item.comanda!!.codArticolo)

            // switch backgound colorImage depending on currently selected item
            customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaNotPrinted))

            customViewHolder.qta!!.setTextColor(Color.BLACK)
            customViewHolder.desc!!.setTextColor(Color.BLACK)
            customViewHolder.prezzo!!.setTextColor(Color.BLACK)
            customViewHolder.numposto!!.setTextColor(Color.BLACK)
            customViewHolder.desc!!.paintFlags = 0


            // Printed non-exit rows with positive quantity keep the default colors set above.
            if (iTypeUscita == 0 && (isPrinted == null || !isPrinted)) {
                // elementi non stampati, tranne le uscite
                customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaNotPrinted))
                customViewHolder.qta!!.setTextColor(Color.BLACK)
                customViewHolder.desc!!.setTextColor(Color.BLACK)
                customViewHolder.prezzo!!.setTextColor(Color.BLACK)
                customViewHolder.numposto!!.setTextColor(Color.BLACK)
            } else if (iTypeUscita == 1) {
                // uscita
                customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgComandaUscita))
                customViewHolder.qta!!.setTextColor(Color.WHITE)
                customViewHolder.desc!!.setTextColor(Color.WHITE)
                customViewHolder.prezzo!!.setTextColor(Color.WHITE)
                customViewHolder.numposto!!.setTextColor(Color.WHITE)
            } else {
                // In this branch a negative quantity marks a correction line. Here qta must not be
                // null, even though the price calculation above allows a null qta.
                if (comanda.qta!! < 0.0) {
                    // comanda e' di rettifica
                    customViewHolder.itemView.setBackgroundColor(resources.getColor(R.color.bgRettifica))
                    customViewHolder.qta!!.setTextColor(Color.LTGRAY)
                    customViewHolder.desc!!.setTextColor(Color.LTGRAY)
                    customViewHolder.prezzo!!.setTextColor(Color.LTGRAY)
                    customViewHolder.numposto!!.setTextColor(Color.LTGRAY)
                }
            }

            var isOldPreparazione: Boolean? = false
            if (comanda.isOldPreparazione != null)
                isOldPreparazione = comanda.isOldPreparazione

            // Older-preparation items are also struck through. The paint flags were reset to 0
            // earlier, so the strike does not leak into reused rows.
            if (isOldPreparazione == true) {
                // colora in grigio e barra il testo
                customViewHolder.desc!!.setTextColor(Color.GRAY)
                customViewHolder.desc!!.paintFlags = customViewHolder.desc!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                customViewHolder.qta!!.setTextColor(Color.GRAY)
                customViewHolder.chkPreparato!!.setTextColor(Color.GRAY)
            }

        }
    }
}
