package it.velnoza.velnoza.activity.comanda

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.aakira.expandablelayout.ExpandableLayout
import com.google.zxing.integration.android.IntentIntegrator
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Articoli
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.NumPostoWrapper
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.DeviceInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util
import java.util.ArrayList
import java.util.LinkedHashMap

class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {

    var mCurrentUscita = 1
    private val TAG = "EmptyFragment"
    private var mParam1: String? = null
    private var mParam2: String? = null
    var listener: ArticoliSelectedListener? = null
    var mOvlLoader : OverlayLoader? = null
    var mArticoli: MutableList<Articoli> = ArrayList()
    var mHandler = Handler()
    var mCurrentMenu: MenuWrapper? =  null
    var mAdapter: ArticoliListAdapter? =  null
    var mLayoutManager: LinearLayoutManager? = null
    var isModificaArticolo = false
    var mCurrentItem: ArticoliItem? =  null
    var mCurrentReparto: RepartiWrapper? =  null
    var articoliSelectedMap: MutableMap<Int, MutableMap<String, ArticoliItem>>? = LinkedHashMap()
    var mCurrentSelectedMap: MutableMap<String, ArticoliItem>? = LinkedHashMap()
    var mCurrentNumPosto: NumPostoWrapper? =  null
    var isLeftPanelOpen = false
    var iLivelloCam: Int? = 5
    var isSearchOpen = false
    var mChiudi = false
    var isBarCodeSearh = false
    var mVariazioniFrag : VariazioniFragment ?= null
    private var mRootView: View? = null
    var mBackBtn: ImageView? = null
    var mSearchArea: EditText? = null
    var mCategoria: TextView? = null
    var mMenu: TextView? = null
    var mTextNumPosto: TextView? = null
    var mUscita: TextView? = null
    var mListArticoli : RecyclerView ?=  null
    var mBtnMenu: View? = null
    var mBtnCategoria: View? = null
    var mLeftPanel: LinearLayout ?= null
    var mBtnSearch: View? = null
    var mBtnBarCode: View? = null
    var mAddToOrderBtn: View? = null
    var mAddNoteBtn: View? = null
    var mUscita4: View? = null
    var mUscita5: View? = null
    var mUscita6: View? = null
    var mUscita2: View? = null
    var mUscita3: View? = null
    var mUscita1: View? = null
    var mUscita7: View? = null
    var mUscita8: View? = null
    var mUscita9: View? = null
    var mBtnUscita: View? = null
    var mBtnNumPosto: View? = null
    var mNumPosto: View? = null
    var mButtonPanel: View? = null
    var mCambiaUscitaAccordion : ExpandableLayout ?= null
    var mCambiaUscitaAccordionBody : View ?= null
    var mAChgPriceBtn : View ?= null

    interface ArticoliSelectedListener {
        fun onArticoliSelected(selectedArticle : ArrayList<ArticoliItem>)
    }

    companion object {

        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(iLivello : Int ?, param2: String?): SelezionaArticoliFragment {

            val fragment = SelezionaArticoliFragment()
            val args = Bundle()
            // When iLivello is null the "livello" key is left out, so the reader falls back to its
            // own default.
            if(iLivello != null)
                args.putInt("livello", iLivello)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Only the scanner's request code is handled here. Results for other request codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "-- <ComandaFragment> onActivityResult BARCODE 1 ")
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            //scan result
            if (result != null) {
                val scanContent = result.contents

                if (scanContent == null) {
                    Log.d("ScanFrag", "Cancelled scan")
                    Toast.makeText(context, "Cancelled", Toast.LENGTH_LONG).show()
                } else {
                    Log.d("onActivityResult BARCODE 1", "Scanned | " + result.contents)

                    // The length check also stops an empty scan, which would otherwise clear the
                    // list and then search for an empty string.
                    if (scanContent != null && scanContent.length != 0) {
                        EsegueRicercaBarcode(scanContent)
                    } else {
                        Util.catchedToastMessage(activity, "Scan complete, no data", Toast.LENGTH_SHORT )
                    }
                }
            }
        }
    }

    fun EsegueRicercaBarcode(strBarCode: String?) {
        // The flag is set before the text, so the search triggered by setText can tell it came
        // from a barcode.
        isBarCodeSearh = true
        mSearchArea!!.visibility = View.VISIBLE
        mButtonPanel!!.visibility = View.GONE
        // The list is emptied before the code is written into the search field, so only the rows
        // for the scanned code are left.
        mAdapter!!.clear()
        mAdapter!!.notifyDataSetChanged()
        mSearchArea!!.requestFocus()
        AnimationUtil.showKeyboardOnFocus(requireActivity() as Activity, mSearchArea)
        // setText comes last, after the field is shown and focused, so the search runs on a
        // visible field.
        mSearchArea!!.setText(strBarCode)
    }

    fun onBackPressed(): Boolean {
        // Back first closes the left panel. Only when it is already closed does it ask before
        // leaving the order.
        if (isLeftPanelOpen) {
            AnimationUtil.hideLeftPanel(mLeftPanel!!)
            isLeftPanelOpen = false
        } else {

            val title = getString(R.string.title_comanda)
            val message = getString(R.string.msg_exit_order)

            val builder = MaterialDialog.Builder(requireActivity())
                .title(title!!)
                .content(message!!)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog, which -> requireActivity().finish() }

            val dlg = builder.build()
            dlg.getActionButton(DialogAction.POSITIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dlg.getActionButton(DialogAction.POSITIVE).setTextColor(Color.WHITE)
            dlg.getActionButton(DialogAction.NEGATIVE).setBackgroundResource(R.drawable.bg_alert_button_ok)
            dlg.getActionButton(DialogAction.NEGATIVE).setTextColor(Color.WHITE)
            // Despite the name, this is the negative (cancel) button. Only that button gets the
            // 120 dp width.
            val btn_ok = dlg.getActionButton(DialogAction.NEGATIVE)
            var params = btn_ok.layoutParams
            params.width = DeviceInfo.dpiToPx(120)
            btn_ok.layoutParams = params
            dlg.show()
        }
        // It always returns true, so the caller treats back as handled in both branches and never
        // runs its own default back action.
        return true

    }

    fun OnVariazioneArticoloDone2(articoloItem: ArticoliItem?) {
        val newArticolo = articoloItem!!.articolo!!.clone_2()
        // The copy goes right after the source item: a source at position 3 gives a copy at 4, and
        // the insert at that index shifts the old item 4 and everything after it down by one. An
        // index larger than the list size throws.
        newArticolo.position = articoloItem.articolo!!.position!! + 1
        // The internal code is rebuilt only after the position changes, so the copy gets a code of
        // its own instead of the source's.
        newArticolo.internalCode = newArticolo.buildInternalCode()
        val intValue = newArticolo.position!!.toInt()
        mArticoli.add(intValue, newArticolo)

        // The copy keeps the source's uscita and shares its variation lists, so both rows show the
        // same variations.
        val lol = SelezionaArticoliFragment.ArticoliItem(articoloItem.uscita, newArticolo)
        lol.variazioni = articoloItem.variazioni
        lol.variazioniNorm = articoloItem.variazioniNorm
        updateArticoli2(lol)

        // The whole adapter is rebuilt instead of notifying one insert, so every row after the
        // copy picks up its shifted position.
        var articoliItemList = buildListArticoliItems(null)
        mAdapter = ArticoliListAdapter(this.activity, articoliItemList)
        mListArticoli!!.adapter = mAdapter
    }

}
