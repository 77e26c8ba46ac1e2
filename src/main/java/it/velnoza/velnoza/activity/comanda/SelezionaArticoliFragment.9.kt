package it.velnoza.velnoza.activity.comanda

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.github.aakira.expandablelayout.ExpandableLayout
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Log
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections

private const val ARG_PARAM1 = "livello"
private const val ARG_PARAM2 = "param2"

class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {

    private var mCambiaUscitaAccordion: ExpandableLayout? = null

    private var listener: ArticoliSelectedListener? = null

    private var mArticoli: List<Articoli>? = null

    private var mAdapter: ArticoliListAdapter? = null

    private var mCurrentMenu: MenuWrapper? = null
    private var mCurrentReparto: RepartiWrapper? = null

    private var mMenu: TextView? = null

    private var mCategoria: TextView? = null

    private var mCurrentUscita = 0

    private val TAG = ""


    private fun setMenuAction(
        menuBtn: View?,
        menu: TextView?
    ) {

        val listMenu = SessionManager.instance(activity)!!.listMenu

        val x = View.OnClickListener { v ->
            mCambiaUscitaAccordion!!.collapse()

            collapseAllRowItemAndReloadAdapter(null)

            SessionManager.instance(activity)!!.listMenu
            MaterialDialog.Builder(requireActivity())
                .title(R.string.label_menu)
                .items(listMenu)
                .dividerColor(Color.DKGRAY)
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(
                        dialog: MaterialDialog,
                        itemView: View,
                        position: Int,
                        text: CharSequence
                    ) {

                        // The item is read again from the session list by position, which assumes
                        // the list has not changed since the dialog was built from listMenu.
                        mCurrentMenu = SessionManager.instance(activity)!!
                            .listMenu[position] as MenuWrapper

                        mMenu!!.text = mCurrentMenu!!.descMenu!!.trim { it <= ' ' }

                        android.util.Log.v(TAG, "-- Selected mCurrentMenu: $mCurrentMenu")

                        reloadArticoli()
                    }
                })
                .show()
        }
        // Both the button and the label open the same dialog; both views must be non-null or this
        // throws.
        menuBtn!!.setOnClickListener(x)
        menu!!.setOnClickListener(x)


    }

    private fun setRepartiAction(
        repartoBtn: View?,
        reparto: TextView?
    ) {

        val listReparti = SessionManager.instance(activity)!!.listReparti
        val x = View.OnClickListener { v ->
            mCambiaUscitaAccordion!!.collapse()

            collapseAllRowItemAndReloadAdapter(null)

            SessionManager.instance(activity)!!.listMenu
            MaterialDialog.Builder(requireActivity())
                .title(R.string.label_categorie)
                .items(listReparti)
                .itemsCallback(object : MaterialDialog.ListCallback {
                    override fun onSelection(
                        dialog: MaterialDialog,
                        itemView: View,
                        position: Int,
                        text: CharSequence
                    ) {

                        mCurrentReparto = SessionManager.instance(activity)!!
                            .listReparti[position] as RepartiWrapper

                        mCategoria!!.text = mCurrentReparto!!.descReparto!!.trim { it <= ' ' }

                        android.util.Log.v(TAG, "-- Selected mCurrentReparto: $mCurrentReparto")

                        reloadArticoli()
                    }
                })
                .show()
        }

        repartoBtn!!.setOnClickListener(x)
        reparto!!.setOnClickListener(x)
    }

    private fun setNumPostoAction(numPosto: View) {
        numPosto.setOnClickListener { v ->
            mAdapter!!.notifyDataSetChanged()
            // Tapping toggles the uscita accordion; before opening it, every expanded row is
            // collapsed so only one expandable area is open at a time.
            if (mCambiaUscitaAccordion!!.isExpanded) {
                mCambiaUscitaAccordion!!.collapse()
            } else {
                collapseAllRowItemAndReloadAdapter(null)
                mCambiaUscitaAccordion!!.expand()
            }
        }
    }

    private fun setUscitaAction(uscita: View?) {
        uscita!!.setOnClickListener { v ->
            mAdapter!!.notifyDataSetChanged()
            if (mCambiaUscitaAccordion!!.isExpanded) {
                mCambiaUscitaAccordion!!.collapse()
            } else {
                collapseAllRowItemAndReloadAdapter(null)
                mCambiaUscitaAccordion!!.expand()
            }
        }
    }


    override fun onDetach() {
        super.onDetach()
        // The listener is dropped on detach so the fragment does not keep its host alive.
        listener = null
    }

    private fun buildListArticoliItems_QRCODE(filter: String?): List<ArticoliItem> {
        Log.v(TAG, "-- buildListArticoliItems_QRCODE: $filter")
        // menuIdx is 1-based, so menu 1 maps to block 0; with no menu chosen the first block is
        // used. For example menuIdx 3 gives currentMenu 2, start 8, and ordBottone is characters 8
        // to 11.
        val currentMenu = if (mCurrentMenu != null) mCurrentMenu!!.menuIdx - 1 else 0
        Log.v(TAG, "--X buildListArticoliItems_QRCODE: currentMenu" + currentMenu.toString())
        val list: MutableList<ArticoliItem> = ArrayList()
        val trimmedFilter = filter?.trim { it <= ' ' }
        Log.v(TAG, "buildListArticoliItems_QRCODE: FILTER:$trimmedFilter")
        val articoliList = mArticoli
        if (articoliList != null && articoliList.size > 0) {
            for (articoli in articoliList) {
                articoli.isNota
                val disable = articoli.disable
                val visible = checkIfArticoloVisible(articoli.bottoni)
                val hidden4Menu = checkIsHidden4Menu(disable)
                // Since && binds tighter than ||, the category check applies only when there is no
                // barcode filter, while invisible or menu-hidden articles are always skipped.
                if (filter == null && !isArticolo4Category(articoli) || !visible || hidden4Menu) {
                    continue
                }
                val deskArt = articoli.deskArt
                val barcode = articoli.codEAN?.trim { it <= ' ' } ?: ""
                // The match is a substring test on the trimmed EAN, so a partial code such as
                // "800" keeps every article whose barcode contains it; a missing EAN becomes empty
                // and only matches an empty filter.
                if (trimmedFilter != null && !barcode.contains(trimmedFilter)) {
                    continue
                }
                Log.v(TAG, "buildListArticoliItems_QRCODE:--X $deskArt  Barcode:$barcode")
                val item = ArticoliItem(mCurrentUscita, articoli)
                // Each menu owns a block of four characters inside the bottoni string
                val start = currentMenu * 4
                // The four-character block for the selected menu becomes the sort key; a bottoni
                // string shorter than (menuIdx) * 4 characters throws
                // StringIndexOutOfBoundsException here.
                val ordBottone = item.articolo!!.bottoni!!.substring(start, start + 4)
                item.articolo!!.ordBottone = ordBottone
                Log.i(TAG, "-- <SelezionaArticoliFragment>--X item added: $item")
                list.add(item)
            }
            // Sorting is skipped for zero or one item because the order cannot change.
            if (list.size > 1) {
                SessionManager.instance(activity)!!.ORDER_BY
                // ordBottone values are compared as strings, so the order is lexicographic: "0010"
                // sorts before "0009" only if the blocks are not zero-padded to the same width.
                Collections.sort(list) { o1, o2 ->
                    compareValues(o1.articolo!!.ordBottone, o2.articolo!!.ordBottone)
                }
            }
        }
        return list
    }

    class ArticoliItem(uscita: Int, articolo: Articoli?) : Serializable {
        var internalCode: String? = null
        var articolo: Articoli? = null
        var uscita = 0
        var qta = 0.0
        var variazioni: MutableList<Variazione>? = null
        var variazioniNorm: String? = null
        override fun toString(): String {
            return "ArticoliItem{" +
                    "internalCode='" + internalCode + '\'' +
                    ", articolo=" + articolo +
                    ", uscita=" + uscita +
                    ", qta=" + qta +
                    ", variazioni='" + variazioni + '\'' +
                    ", variazioniNorm='" + variazioniNorm + '\'' +
                    ", isExpanded=" + isExpanded + "'" +
                    ", numposto=" + numposto +
                    '}'
        }

        fun clone(): ArticoliItem {
            val clone = ArticoliItem(uscita, articolo!!.clone())
            clone.internalCode = internalCode
            clone.qta = qta
            // The clone gets a deep copy of the article but shares the same variazioni list, so
            // adding a variation to either item changes both.
            clone.variazioni = variazioni
            clone.variazioniNorm = variazioniNorm
            clone.variazioniNorm = variazioniNorm
            clone.numposto = numposto
            return clone
        }

        /**
         * position -1 marks an item that has no adapter row yet.
         */
        var position = -1
        var isExpanded = false
        var numposto = 0
        class Variazione : Serializable {
            var variazione: String? = null
            var prezzo: Double? = null
            var reparto: RepartiWrapper? = null
            var numposto = 1

            override fun toString(): String {
                return "$variazione($prezzo) "
            }

            fun toNoPrezzoString(): String {
                return "$variazione($prezzo) "
            }
        }

        fun addVariaizone(v: Variazione?) {
            // A null variation is ignored rather than stored.
            if (null != v) {
                variazioni!!.add(v)
            }
        }

        fun setNumPosto(n: Int) {
            numposto = n
        }

        init {
            this.uscita = uscita
            this.articolo = articolo
            // The article's internal code is built once and cached on the article itself, so every
            // item wrapping the same article shares one code.
            if (null == this.articolo!!.internalCode) this.articolo!!.internalCode =
                this.articolo!!.buildInternalCode()
            internalCode = this.articolo!!.internalCode
            // The list is created here, so addVariaizone never meets a null list unless variazioni
            // is later set to null from outside.
            variazioni = ArrayList()
        }
    }

    fun onButtonPressed(operation: Int) {}

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param iLivello Level, stored only when not null.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SelezionaArticoliFragment.
         */
        @JvmStatic
        fun newInstance(
            iLivello: Int?, param2: String?
        ): SelezionaArticoliFragment {
            val fragment = SelezionaArticoliFragment()
            val args = Bundle()
            // The level is put in the arguments only when given, so a reader must treat a missing
            // key as no level rather than relying on the Bundle default of 0.
            if (null != iLivello) args.putInt(ARG_PARAM1, iLivello)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
