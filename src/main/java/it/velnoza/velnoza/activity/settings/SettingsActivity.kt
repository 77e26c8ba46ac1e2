/*
 * Hosts the settings screen. On a normal start it hides the action bar and puts a SettingsFragment
 * into body_ep, with the intent extras as the fragment's arguments. When isOnRecreate is true, it
 * finishes at once instead. Up navigation closes the activity, and back presses do nothing.
 */
package it.velnoza.velnoza.activity.settings

import android.os.Bundle
import android.util.Log

import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.util.Util

class SettingsActivity : BaseActivity() {

    var mSettingFragment: SettingsFragment? = null

    private val TAG = "SettingsActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.v(TAG, "-- SettingsActivity isOnRecreate: " + isOnRecreate)
        if (!isOnRecreate) {
            hideActionBar()
            init()
        } else {
            finish()
        }
    }

    private fun init() {

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar!!.setTitle(getString(R.string.title_settings))
            actionBar!!.setHomeButtonEnabled(true)
            actionBar!!.setDisplayHomeAsUpEnabled(true) // show back button
            Log.v(TAG, "-- ActionBar found")
        } else
            Log.v(TAG, "-- ActionBar not found")

        // get data from Intent
        val extras = intent.extras

        // create the settings fragment and pass it the intent extras
        mSettingFragment = SettingsFragment.newInstance(null, null)
        // setArguments replaces the fragment's arguments with the intent extras, so any arguments
        // set by newInstance are not kept.
        mSettingFragment?.setArguments(extras)

        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // replace removes any fragment already in body_ep before adding this one.
        transaction.replace(R.id.body_ep, mSettingFragment!!)
        Util.commitIfActivityAlive(this, transaction)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    // back button is ignored
    override fun onBackPressed() {
    }

    companion object {

        const val REQUEST_SETTINGS = 0
    }
}
