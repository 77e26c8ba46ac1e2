/*
 * Hosts a CreateProdottoFragment in body_ep and reads the category the caller passed under
 * ARG_CAT_PROD_INFO. The launching intent's extras go to the fragment unchanged as its arguments.
 * The transaction commits only through Util.commitIfActivityAlive.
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

class CreateProdottiActivity : BaseActivity() {

    var mCreateProdottiFragment: CreateProdottoFragment? = null
    var categoriaInfo: CategoriaProdottiInfo? = null
    var prodottoItem: ProdottoItem? = null
    private val TAG = "CreateProdottiActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "-- CreateProdottiActivity OnCreate ")
        init()
        hideActionBar()
    }

    private fun init() {
        val extras = intent.extras
        // A missing extra yields null; a value of another type throws ClassCastException.
        categoriaInfo = extras?.getSerializable(Constants.ARG_CAT_PROD_INFO) as CategoriaProdottiInfo?
        mCreateProdottiFragment = CreateProdottoFragment.newInstance(null, null)
        // Replaces whatever arguments newInstance set, so the fragment sees exactly the launching
        // intent's extras.
        mCreateProdottiFragment!!.arguments = extras
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace swaps out any fragment already in body_ep, so a recreated activity holds one
        // instance.
        transaction.replace(R.id.body_ep, mCreateProdottiFragment!!)
        Util.commitIfActivityAlive(this, transaction)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
