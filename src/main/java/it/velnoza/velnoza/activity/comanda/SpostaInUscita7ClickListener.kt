/*
 * Clicking sets the item's comanda uscita to 7, then calls the binder's actionDone, which runs
 * after the new value is in place.
 */
package it.velnoza.velnoza.activity.comanda

import android.view.View

internal class SpostaInUscita7ClickListener(
    private val item: ComandaFragment.ComandaItem,
    private val binder: ComandaItemClickListener
) : View.OnClickListener {
    override fun onClick(v: View) {
        spostaInUscita(7,item)
    }
    private fun spostaInUscita(uscita: Int,item: ComandaFragment.ComandaItem) {
        item.comanda!!.uscita = uscita
        binder.actionDone()
    }
}
