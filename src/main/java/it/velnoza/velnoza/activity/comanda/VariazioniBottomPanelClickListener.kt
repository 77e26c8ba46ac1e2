package it.velnoza.velnoza.activity.comanda

import android.view.View

/**
 * Consumes clicks on the bottom panel without doing anything.
 */
internal class VariazioniBottomPanelClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // No action on click
    }
}
