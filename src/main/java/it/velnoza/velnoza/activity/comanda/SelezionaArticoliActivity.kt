/*
 * Hosts SelezionaArticoliFragment for choosing articles and returns the choice to the launching
 * screen as an activity result. onCreate builds the fragment from the intent extras, passing
 * ARG_LIVELLO as the level and the whole extras bundle as its arguments. The fragment reports back
 * through ArticoliSelectedListener, and onArticoliSelected stores the list under ARTICOLI_LIST and
 * finishes with RESULT_OK. Back presses go to the fragment first, so it can step back internally
 * before the activity closes.
 */
package it.velnoza.velnoza.activity.comanda

import android.content.Intent
import android.os.Bundle
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

class SelezionaArticoliActivity : BaseActivity(), SelezionaArticoliFragment.ArticoliSelectedListener {
    private var mSelezionaArticoliFrag: SelezionaArticoliFragment? = null

    private val TAG = "SelezionaArticoliActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "-- SelezionaArticoliActivity OnCreate ")
        // creo il fragment di selezione articoli
        init()
        hideActionBar()
    }

    private fun init() {
        val b = intent.extras
        // With no extras at all, iLivelloCam becomes null and replaces the default 5. When extras
        // exist but lack ARG_LIVELLO, getInt returns 0.
        iLivelloCam = b?.getInt(ARG_LIVELLO)
        val fe = SelezionaArticoliFragment.newInstance(iLivelloCam, null)
        mSelezionaArticoliFrag = fe
        mSelezionaArticoliFrag!!.listener = this
        mSelezionaArticoliFrag!!.setArguments(b)
        val fragmentManager = getSupportFragmentManager()
        val fTransaction = fragmentManager.beginTransaction()
        fTransaction.replace(R.id.body_ep, mSelezionaArticoliFrag!!)
        Util.commitIfActivityAlive(this, fTransaction)
    }

    fun goBack() {

    }

    override fun onSupportNavigateUp(): Boolean {
        //gestisco il click sul back btn della action bar
        goBack()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (mSelezionaArticoliFrag != null) {
            // The fragment returns true when it consumed the press by stepping back. Only a false
            // result lets the default back behaviour close the activity.
            val hasSteppedBack = mSelezionaArticoliFrag!!.onBackPressed()
            if (!hasSteppedBack) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.v(TAG, "--XX SelezionaArticoliActivity ONSTOP ")
    }

    override fun onArticoliSelected(selectedArticle: java.util.ArrayList<SelezionaArticoliFragment.ArticoliItem>) {
        Log.v(TAG, "--XX onArticoliSelected Called: $selectedArticle")
        // The launching intent is reused as the result, so the caller gets back its original
        // extras plus the ARTICOLI_LIST entry.
        val i = getIntent()
        val b = Bundle()
        // The list is stored as Serializable, so the caller must read it with getSerializable
        // under the same key.
        b.putSerializable(ARTICOLI_LIST, selectedArticle)
        i.putExtras(b)
        setResult(RESULT_OK, i)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val ARG_TAVOLO: String = "tavolo"

        const val ARG_QRCODE: String = "qrcode"

        const val ARG_COMANDA: String = "comanda"

        const val ARG_LIST_COMANDE: String = "list_comande"

        const val ARG_LIVELLO: String = "livello"
        // utilizzato per il result Listener
        var ARTICOLI_LIST: String = "articoli_list"
    }

    /**
     * The default 5 only holds until init runs, which overwrites it from the extras.
     */
    var iLivelloCam: Int? = 5 // livello utente, letto dagli extra
}
