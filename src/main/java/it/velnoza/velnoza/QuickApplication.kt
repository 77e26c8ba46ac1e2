/*
 * At application start, logs its creation and then reads the stored sale and categorie collections
 * through StorageUtil, logging each one; nothing it loads is kept in a field.
 */
package it.velnoza.velnoza

import android.app.Application
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil

class QuickApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "QuickApplication created")
        checkAndInitData()
    }

    /**
     * Sale is loaded before categorie, and each result is only written to the log.
     */
    private fun checkAndInitData() {
        checkAndInitSale()
        checkAndInitCategorie()
    }

    private fun checkAndInitSale() {
        val sale = StorageUtil.loadAllSale(applicationContext)
        Log.i(TAG, "Sale: " + sale)
    }

    private fun checkAndInitCategorie() {
        val categorie = StorageUtil.loadAllCategorie(applicationContext)
        Log.i(TAG, "Categorie: " + categorie)
    }

    companion object {
        const val TAG: String = "QuickApplication"
    }
}
