package it.velnoza.velnoza.activity.comanda

import android.view.View

/**
 * Consumes clicks on the fragment root without doing anything.
 */
internal class VariazioniInitFragmentClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // No action on click
    }
}
