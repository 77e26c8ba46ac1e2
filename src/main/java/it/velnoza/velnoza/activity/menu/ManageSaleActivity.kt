/*
 * Hosts ManageSaleFragment and adds a new sala when the floating button is pressed. The click
 * loads all sale from storage, picks the next id with nextSalaId, creates the sala through
 * Sale4Server.createSala, adds it and saves the whole set. It then asks the fragment to refresh,
 * which reloads from storage.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle

import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.bean.server.SalaInfo
import it.velnoza.velnoza.bean.server.Sale4Server
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import it.velnoza.velnoza.util.Util

class ManageSaleActivity : BaseActivity() {
    private val TAG = "ManageSaleActivity"

    var mManageSaleFragment: ManageSaleFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "-- ManageSaleActivity OnCreate ")
        init()

        if (savedInstanceState == null) {
            intent.extras
        }

        hideActionBar()
        showFab {
            Log.i(TAG, "New Sala")
            val context: Context = this
            val sale = StorageUtil.loadAllSale(context)
            val listaSale = sale.listaSale
            listaSale?.forEach {
                Log.i(TAG, "Sala: " + it.idSala + " - " + it.nomeSala);
            }
            // Computed from the list before the new sala is added, so the id is one above the
            // current highest.
            val nextSalaId = nextSalaId(sale)
            Log.i(TAG, "Next Sala Id: " + nextSalaId);
            val nuovaSala: SalaInfo = Sale4Server.createSala(nextSalaId, context)
            sale.addSala(nuovaSala)
            // Saving comes before notifyChange because the fragment reloads from storage rather
            // than reading this object.
            StorageUtil.saveSale(sale, context)
            if (mManageSaleFragment != null) {
                mManageSaleFragment?.notifyChange()
            }
        }
    }

    /**
     * This returns the highest numeric idSala plus one. For example, ids "1", "3" and "2" sort to
     * 3 first, so the result is 4. With no sala stored the result is 1; the top entry must have a
     * numeric id.
     */
    fun nextSalaId(sale: Sale4Server): Int {
        // toInt runs on every entry, so any non-numeric id throws. Null ids give null keys, which
        // sort last in descending order, so a null id is picked only when every id is null, and
        // the result is then 1.
        val listaOrdinataPerId = sale.listaSale?.sortedByDescending { it.idSala?.toInt() }
        val maxSalaId = listaOrdinataPerId?.firstOrNull()?.idSala?.toInt()
        return ((maxSalaId ?: 0)+1)
    }

    private fun init() {
        val extras = intent.extras
        mManageSaleFragment =
            ManageSaleFragment.newInstance(null, null)
        // The intent extras replace the bundle built by newInstance, so the fragment's param keys
        // are read from the extras.
        mManageSaleFragment!!.arguments = extras
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.body_ep, mManageSaleFragment!!)
        // Runs on every onCreate, including recreation, so a fresh fragment replaces whatever is
        // in body_ep.
        Util.commitIfActivityAlive(this, ft)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
