package it.velnoza.velnoza

import android.view.View

/**
 * Implementers block further user actions while a long operation runs, by showing an opaque layer.
 */
interface OverlayLoader {
    fun showOverlay()

    fun hideOverlay()

    /*
      L'overlay è un layout opaco trasparente utilizzato per segnalare all'utente di non
      compiere ulteriori azioni
     */
    fun getOverlay(): View
}
