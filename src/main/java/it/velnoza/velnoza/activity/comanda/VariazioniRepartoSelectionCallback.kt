/*
 * List-dialog callback that sets the VariazioniFragment's current reparto from the chosen row and
 * shows its description on the category button.
 */
package it.velnoza.velnoza.activity.comanda

import android.util.Log
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import it.velnoza.velnoza.manager.SessionManager

internal class VariazioniRepartoSelectionCallback(private val fragment: VariazioniFragment) : MaterialDialog.ListCallback {
    override fun onSelection(dialog: MaterialDialog, view: View, which: Int, text: CharSequence) {
        val sessionManager = SessionManager.instance(fragment.activity)!!
        val listReparti = sessionManager.listReparti;
        // The row index selects straight from the session's listReparti, so dialog rows must
        // follow that list's order; an out-of-range index throws.
        fragment.mCurrentReparto = listReparti[which];
        // Strips leading and trailing characters up to space, control characters included, so "
        // Bar\n" shows as "Bar".
        fragment.mBtnSelCategoria!!.text = fragment.mCurrentReparto!!.descReparto!!.trim { it <= ' ' }
        Log.v(fragment.TAG, "-- Selected mCurrentReparto: " + fragment.mCurrentReparto);
    }
}
