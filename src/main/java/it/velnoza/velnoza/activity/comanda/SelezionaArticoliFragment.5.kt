package it.velnoza.velnoza.activity.comanda

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.aakira.expandablelayout.ExpandableLayout
import com.google.zxing.integration.android.IntentIntegrator
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Comanda
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.Log

class SelezionaArticoliFragment : Fragment(), VariazioniFragment.OnVariazioneListener {

	private var isModificaArticolo: Boolean = false
	private var isSearchOpen: Boolean = false
	private var mAdapter: ArticoliListAdapter? = null
	private var mBtnCategoria: View? = null
	private var mButtonPanel: View? = null
	private var mCambiaUscitaAccordion: ExpandableLayout? = null
	private var mCambiaUscitaAccordionBody: View? = null
	private var mCategoria: TextView? = null
	private var mCurrentReparto: RepartiWrapper? = null
	private var mLayoutManager: LinearLayoutManager? = null
	private var mRootView: View? = null
	private var mSearchArea: EditText? = null
	private val TAG: String = javaClass.simpleName
	private lateinit var mHandler: Handler
	private var mCurrentSelectedMap: MutableMap<String, ArticoliItem>? = null

	private fun initFragment() {
		setGlobalListener()

		arguments?.let {
			val comanda =  it.getSerializable("comanda") as Comanda?
			Log.i(TAG, "-- <SelezionaArticoliFragment> comanda: " + comanda)

			if(comanda != null) {
				isModificaArticolo = true
				try {
					setHeaderButtons()

					// the first two digits of the article code select the department (1-based)
					val repartoStr = (if(comanda.codArticolo != null) comanda.codArticolo!!.trim() else "-1").substring(0, 2)
					// Two-character prefix "01" maps to index 0. A missing code becomes "-1",
					// which parses to -1 and yields -2, so the clamp below sends it to the first
					// department. A code shorter than two characters throws here and is caught by
					// the catch below, which also skips the remaining setup steps.
					var repartoint = repartoStr.toInt() - 1
					if(repartoint < 0) {
						repartoint = 0
					}
					// Indexes the session's department list directly, so a prefix beyond the list
					// size throws IndexOutOfBounds and lands in the catch.
					mCurrentReparto = SessionManager.instance(activity)!!.listReparti[repartoint]
					mCategoria!!.text = mCurrentReparto!!.descReparto!!.trim()
					setRepartiAction(mBtnCategoria, mCategoria)
					setArticoliList()
					setLeftPanel()
					setPanelUscite()
					setSearch()
				} catch (e: Throwable) {
					e.printStackTrace()
					Log.v(TAG, "-- initFragment NOT " + e.message)
				}

				// The accordion body is shown only after a 100 ms delay, after the collapse call
				// below has run, so the collapsed state is applied before the body becomes
				// visible.
				mHandler.postDelayed({
					mCambiaUscitaAccordionBody!!.visibility = View.VISIBLE
				}, 100)
				mCambiaUscitaAccordion!!.setExpanded(false)

				val activity = activity as SelezionaArticoliActivity?

				if (!activity!!.isOnRecreate) {
					mHandler.postDelayed({
						findArticoloForComandaAndGO(comanda, activity)
					}, 100)
				}

			}
		}

		if(!isModificaArticolo) {
			try {
				setHeaderButtons()
				setArticoliList()
				setLeftPanel()
				setPanelUscite()
				setSearch()
			} catch (e: Throwable) {
				e.printStackTrace()
				Log.v(TAG, "-- initFragment NOT " + e.message)
			}
			mHandler.postDelayed({
				mCambiaUscitaAccordionBody!!.visibility = View.VISIBLE
			}, 100)
			mCambiaUscitaAccordion!!.setExpanded(false)
		}
	}

	private fun checkIfQrCode(): Boolean {
		arguments?.let {
			val qrcode = it.getSerializable("qrcode") as String?
			val comanda = it.getSerializable("comanda") as Comanda?
			Log.i(TAG, "-- <SelezionaArticoliFragment> comanda: " + comanda)

			if(qrcode != null && qrcode.contains("YES")) {
				Log.i(TAG, "--X <SelezionaArticoliFragment> checkIfQrCode QRCODE: " + qrcode)

				Log.i(TAG, "--X <SelezionaArticoliFragment> checkIfQrCode END")

				return true
			}
		}

		return false
	}

	fun scanFromFragment() {
		Log.v(TAG, "-XX BARCODE SCANNING")

		IntentIntegrator.forSupportFragment(this@SelezionaArticoliFragment)

			.setBeepEnabled(true)
			.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
			.initiateScan()

		Log.v(TAG, "BARCODE SCANNING 2")
	}

	private fun findArticoloForComandaAndGO(comanda: Comanda, parent: SelezionaArticoliActivity?) {

		Log.i(TAG, "-- <SelezionaArticoliFragment> findArticoloForComandaAndGO ")

		var i = 0

		for(art in mAdapter!!.itemList!!) {
			var codLetto = ""
			if(art.articolo!!.codArt != null) {
				codLetto = art.articolo!!.codArt!!.trim()
			}

			var currentCodArticolo = "-1"
			if(comanda.codArticolo != null) {
				currentCodArticolo = comanda.codArticolo!!.trim()
			}

			// Only rows with no variations yet are matched. The first such row whose code equals
			// the comanda's code, ignoring case and whitespace, receives the comanda's variations.
			if (codLetto.equals(currentCodArticolo, ignoreCase = true) && art.variazioniNorm == null) {
				art.variazioniNorm = comanda.variazioniNorm
				art.variazioni = comanda.variazioni
				if(art.variazioniNorm == null) {
					// A null variazioniNorm is replaced by an empty string, so the second pass,
					// which requires a non-null value, can still find this row.
					mAdapter!!.itemList!![i].variazioniNorm = ""
				}

				OnVariazioneArticoloDone(art, false)
				break
			}
			i++
		}

		// The 300 ms delay gives the list time to lay out rows, because findViewByPosition returns
		// null for rows not attached yet.
		mHandler.postDelayed({

		var j = 0

		for(art in mAdapter!!.itemList!!) {

			var item: ArticoliItem = art

			// A selected entry with the same internalCode takes precedence over the adapter's row,
			// so its variations are the ones tested.
			val selectedItem = if(mCurrentSelectedMap != null) mCurrentSelectedMap!![art.internalCode] else null

			if(selectedItem != null) {
				Log.i(TAG, "-- <SelezionaArticoliFragment> found codice articolo item " + selectedItem)
				item = selectedItem
			}


			var codLetto = ""
			if(item.articolo!!.codArt != null) {
				codLetto = item.articolo!!.codArt!!.trim()
			}

			var currentCodArticolo = "-1"
			if(comanda.codArticolo != null) {
				currentCodArticolo = comanda.codArticolo!!.trim()
			}

			if (codLetto.equals(currentCodArticolo, ignoreCase = true) && item.variazioniNorm != null) {

				Log.i(TAG, "-- <SelezionaArticoliFragment> found codice articolo " + currentCodArticolo + " variazioni: " + item.variazioniNorm )


					Log.i(TAG, "-- <SelezionaArticoliFragment> found codice articolo " + currentCodArticolo + " at position: " + j + " isOnRecreate: " + parent!!.isOnRecreate)
					// The adapter index is used as the layout position. A row scrolled off screen
					// has no view, so the loop logs it and keeps looking.
					val rowView = mLayoutManager!!.findViewByPosition(j)
					if(rowView != null) {
						Log.i(TAG, "-- <SelezionaArticoliFragment> rowView found: " + rowView )

						val chkBox = rowView.findViewById<View>(R.id.row_articoli_check_articolo) as AppCompatCheckBox?
						val btnVariazioni = rowView.findViewById<View>(R.id.row_articoli_btn_Variazioni)
						if(chkBox != null && btnVariazioni != null) {
							Log.i(TAG, "-- <SelezionaArticoliFragment> btnVariazioni found: " + btnVariazioni )

							chkBox.isChecked = true
							// Checks the row, then opens its variations as a user tap would. The
							// loop stops at the first row that has both views.
							btnVariazioni.performClick()
							break
						} else {
							Log.i(TAG, "-- <SelezionaArticoliFragment> btnVariazioni not found: " + btnVariazioni )

						}

					} else {
						Log.i(TAG, "-- <SelezionaArticoliFragment> rowView not found: " + rowView )

					}
			}
			j++
		}
		}, 300)

	}

	private fun setGlobalListener() {
		mRootView!!.viewTreeObserver.addOnGlobalLayoutListener {
			val r = Rect()

			mRootView!!.getWindowVisibleDisplayFrame(r)
			// Height hidden by the soft keyboard, in pixels. A value of 350 or less is treated as
			// the keyboard being closed.
			val heightDiff = mRootView!!.rootView.height - (r.bottom - r.top)
			Log.v(TAG, "-- setGlobalListener: " + heightDiff)

			// keyboard closed while searching: leave search mode
			if (heightDiff <= 350) {
				if (isSearchOpen) {
					hideSearchPanel()
				}
			}

		}
	}

	fun showSearchPanel() {
		mSearchArea!!.setText("")
		mSearchArea!!.visibility = View.VISIBLE
		mButtonPanel!!.visibility = View.GONE
		mAdapter!!.clear()
		mAdapter!!.notifyDataSetChanged()

		mSearchArea!!.requestFocus()
		AnimationUtil.showKeyboardOnFocus(requireActivity(), mSearchArea)

		// isSearchOpen becomes true only after 500 ms, so layout passes run before the keyboard
		// has risen are not taken as a close that would immediately hide the panel.
		mHandler.postDelayed({
			isSearchOpen = true
		}, 500)
	}

	fun hideSearchPanel() {
		isSearchOpen = false

		mSearchArea!!.visibility = View.GONE
		mButtonPanel!!.visibility = View.VISIBLE
		AnimationUtil.hideKeyboard(activity)

		// Passing null reloads the full article list after the search cleared the adapter.
		reloadArticoli(null)
	}

	companion object {
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @param iLivello Level, stored only when not null.
		 * @param param2 Parameter 2.
		 * @return A new instance of fragment SelezionaArticoli.
		 */
		@JvmStatic
		fun newInstance(iLivello: Int?, param2: String?): SelezionaArticoliFragment {
			return SelezionaArticoliFragment().apply {
				arguments = Bundle().apply {
					// A null level leaves the "livello" key absent rather than storing a
					// placeholder value.
					if (iLivello != null) {
						putInt("livello", iLivello)
					}

					putString("param2", param2)
				}
			}
		}
	}
}
