/*
 * Dialog button callback that resets the VariazioniFragment's note and variation state.
 */
package it.velnoza.velnoza.activity.comanda

import android.view.View

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal class VariazioniClearNoteDialogCallback(private val fragment: VariazioniFragment) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        // Clears the note text and the variation list, then hides the done button; each of these
        // fragment fields must be non-null, or it throws.
        fragment.mNote!!.setText("")
        fragment.mVariazioni!!.clear()
        fragment.mBtnDone!!.visibility = View.INVISIBLE
    }

}
