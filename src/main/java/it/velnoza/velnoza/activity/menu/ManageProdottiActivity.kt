/*
 * Opens the product list of the category passed as ARG_CAT_PROD_INFO. init keeps the category in
 * categoriaInfo and hands all of the intent's extras to a ManageProdottiFragment placed in
 * body_ep. The FAB passes the same category on to CreateProdottiActivity.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Intent
import android.os.Bundle
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.bean.server.CategoriaProdottiInfo
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

/**
 * The products of one category (ARG_CAT_PROD_INFO); the FAB creates a new one.
 */
class ManageProdottiActivity : BaseActivity() {
    private val TAG = "ManageProdottiActivity"
    var mManageProdottiFrag: ManageProdottiFragment? = null
    var categoriaInfo: CategoriaProdottiInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "-- ManageProdottiActivity OnCreate ")
        init()
        hideActionBar()

        showFab {
            Log.i(TAG, "New Prodotto")
            val intent = Intent(this, CreateProdottiActivity::class.java)
            intent.putExtra(Constants.ARG_CAT_PROD_INFO, categoriaInfo)
            startActivity(intent)
        }
    }

    private fun init() {
        // With no such extra, categoriaInfo stays null and the FAB sends null.
        categoriaInfo = intent.extras?.getSerializable(Constants.ARG_CAT_PROD_INFO) as CategoriaProdottiInfo?
        mManageProdottiFrag = ManageProdottiFragment.newInstance(null, null)
        // The fragment gets the activity's whole extras bundle, category included, as its
        // arguments.
        mManageProdottiFrag!!.arguments = intent.extras
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.body_ep, mManageProdottiFrag!!)
        Util.commitIfActivityAlive(this, fragmentTransaction)
    }
}
