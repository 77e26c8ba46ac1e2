/*
 * Shows the tavoli of one sala and adds a new tavolo to it from the floating action button. init
 * reads the SalaInfo passed in the intent and installs ManageTavoliFragment with the same extras,
 * so both start from the same sala. The button handler reloads every sala from StorageUtil, picks
 * the one whose idSala matches, numbers the new tavolo one past the highest existing id, and
 * creates it through Sale4Server. It then saves the sala and passes it to the fragment. init runs
 * in onCreate before the button is set up, because the handler reads salaInfo and
 * mManageTavoliFrag.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Intent
import android.os.Bundle
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.bean.server.SalaInfo
import it.velnoza.velnoza.bean.server.Sale4Server
import it.velnoza.velnoza.bean.server.TavoloInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import it.velnoza.velnoza.util.Util

class ManageTavoliActivity : BaseActivity() {
    private val TAG = "ManageTavoliActivity"
    var mManageTavoliFrag : ManageTavoliFragment? = null
    /**
     * Copy of the sala from the intent; only its idSala is used, to find the current stored
     * version.
     */
    var salaInfo: SalaInfo?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "-- ManageTavoliActivity OnCreate ")
        init()
        hideActionBar()

        showFab{
            Log.i(TAG, "New Tavolo")
            //creazione nuovo tavolo
            val listaSale = buildItems(StorageUtil.loadAllSale(this).listaSale)
            var sala = listaSale.firstOrNull{
                it.salaInfo?.idSala == salaInfo?.idSala //recupero la sala con lo stesso id
            }
            val tavoloList = sala?.salaInfo?.listaTavoli
            // A sala with no tavoli gets tavolo 1.
            val nextIdTavolo = findNextTavolo(tavoloList)
            Log.i(TAG, "nextIdTavolo: $nextIdTavolo")
            val salaFolder = StorageUtil.salaFolder(this, sala?.salaInfo!!.idSala!!.toInt());
            val tavolo = Sale4Server.createTavolo(this,
                sala?.salaInfo!!.idSala!!.toInt(),
                salaFolder,
                nextIdTavolo)
            // The tavolo is added to the stored copy, which is what gets saved and then passed to
            // the fragment.
            sala.salaInfo?.addTavolo( tavolo )
            if(sala?.salaInfo != null)
                StorageUtil.updateSalaInfo(sala.salaInfo!!, this)
            // Passes the sala object directly, so the list updates without the fragment reading
            // storage again.
            mManageTavoliFrag?.notifyChange(sala?.salaInfo!!)
        }
    }





    /**
     * Wraps each SalaInfo in a SalaInfoItem, ordered by the integer value of idSala; a null list
     * gives an empty result.
     */
    private fun buildItems(listaSale: List<SalaInfo>?) : List<SalaInfoItem> {
        val items = ArrayList<SalaInfoItem>()
        var lista = listaSale?.sortedBy{it.idSala?.toInt()}
        lista?.forEach {
            items.add(SalaInfoItem(it))
        }
        return items
    }

    private fun findNextTavolo(listaTavoli: List<TavoloInfo>?): Int {
        //lista di tavoli ordinata per numero
        val listaOrdinataDaIdTavolo = listaTavoli?.sortedByDescending{it.idTavolo?.toInt()}
        // Sorted highest first, so index 0 holds the largest idTavolo, for example ids 3, 7, 5
        // give 7 and the next is 8. An empty or null list gives 1.
        val lastIdTavolo = listaOrdinataDaIdTavolo?.firstOrNull()?.idTavolo?.toInt() //search for the last one
        return (lastIdTavolo ?: 0) + 1
    }

    /**
     * Sets the fragment's arguments to the intent extras, replacing the Bundle that newInstance
     * built, so the fragment finds ARG_SALA_INFO under the same key.
     */
    private fun init() {
        if (intent.extras != null) {
            salaInfo = intent.extras!!.getSerializable(Constants.ARG_SALA_INFO) as SalaInfo?
        }
        mManageTavoliFrag = ManageTavoliFragment.newInstance(null,null)
        mManageTavoliFrag!!.arguments = intent.extras
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(
            R.id.body_ep,
            mManageTavoliFrag!!
        )
        Util.commitIfActivityAlive(this, fragmentTransaction)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
