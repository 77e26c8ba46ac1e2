/*
 * Provides a shared activity with a side drawer, keeps the display language in step with the saved
 * preference, and builds a drawer menu that opens the room, table, category and settings screens.
 * onCreate inflates the common layout and wires the drawer toggle. It then compares the stored
 * language with the current configuration: on a mismatch it rewrites the locale and schedules
 * recreate(), otherwise it applies the action bar colour and orientation. onResume rebuilds the
 * menu every time. The overlay and FAB views found in onCreate back showOverlay/hideOverlay and
 * hideFab/showFab, so those calls need onCreate to have run first.
 */
package it.velnoza.velnoza.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial
import com.mikepenz.materialdrawer.iconics.setIconicsIcon
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.descriptionRes
import com.mikepenz.materialdrawer.model.interfaces.descriptionText
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameRes
import com.mikepenz.materialdrawer.model.interfaces.nameText
import com.mikepenz.materialdrawer.util.addItems
import com.mikepenz.materialdrawer.util.removeAllItems
import com.mikepenz.materialdrawer.widget.AccountHeaderView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.menu.ManageCategorieActivity
import it.velnoza.velnoza.activity.menu.ManageSaleActivity
import it.velnoza.velnoza.activity.menu.ManageTavoliActivity
import it.velnoza.velnoza.activity.settings.SettingsActivity
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.LayoutUtil
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.StorageUtil
import java.util.Locale

@Suppress("DEPRECATION")
open class BaseActivity : AppCompatActivity(), OverlayLoader {

    /**
     * The !! throws if the overlay is requested before onCreate has looked it up.
     */
    override fun getOverlay(): View = mOvl!!

    private var headerView: AccountHeaderView? = null
    private var actionBarDrawerToggle: ActionBarDrawerToggle? = null
    var mCurrentLocale: Locale? = null
    lateinit var slider: MaterialDrawerSliderView
    var mOvl: View? = null
    protected var rootView: DrawerLayout? = null
    protected var mFab: FloatingActionButton? = null
    var isOnRecreate: Boolean = false
    /**
     * The deprecated no-argument Handler binds to the looper of the thread that builds the
     * activity; it is used only to post recreate().
     */
    var mHandler = Handler()

    fun openMenu() {
        rootView?.openDrawer(slider)
    }

    fun closeMenu() {
        rootView?.closeDrawer(slider)
    }

    override fun onStart() {
        super.onStart()

    }

    /**
     * Maps a language code to a locale by its upper-cased prefix, so "it_IT" or "it" both become
     * Locale.ITALIAN. The mapping is applied to this context's resources and to the JVM default,
     * and then the activity is rebuilt. onCreate calls this only after getAppropriateLocale
     * returned non-null for the same code, so there loc is always set.
     */
    fun updateLocale(context: Context, lang: String, isOnCreate: Boolean) {
        val res = context.resources
        val dm = res.displayMetrics
        val conf = res.configuration
        var loc: Locale? = null
        when {
            lang.toUpperCase(Locale.getDefault()).startsWith("IT") -> loc = Locale.ITALIAN
            lang.toUpperCase(Locale.getDefault()).startsWith("EN") -> loc = Locale.ENGLISH
            lang.toUpperCase(Locale.getDefault()).startsWith("ES") -> loc = Locale("es", "ES")
            lang.toUpperCase(Locale.getDefault()).startsWith("PT") -> loc = Locale("pt", "PT")
            lang.toUpperCase(Locale.getDefault()).startsWith("FR") -> loc = Locale.FRENCH
            lang.toUpperCase(Locale.getDefault()).startsWith("TK") -> loc = Locale("tk", "TK")
            lang.toUpperCase(Locale.getDefault()).startsWith("DE") -> loc = Locale.GERMAN
        }
        Log.v(TAG, "-- New Locale found " + loc + " lang: " + lang)
        // The configuration object is changed in place and then pushed back through
        // updateConfiguration, so later resource lookups use the new language.
        conf.locale = loc
        res.updateConfiguration(conf, dm)
        Log.v(TAG, "-- New Locale Found, recreating activity: " + loc)
        Locale.setDefault(loc)
        mCurrentLocale = loc
        isOnRecreate = isOnCreate
        // A zero delay still defers recreate() until the current message returns, so onCreate
        // completes before the activity is torn down and rebuilt.
        mHandler.postDelayed({
            // Do the refresh
            recreate()
        }, 0)
    }

    /**
     * Uses the same two-letter prefix mapping as updateLocale, only in a different order; no
     * prefix overlaps, so the order does not change the result. Unknown codes give null, which
     * onCreate treats as no language change.
     */
    fun getAppropriateLocale(context: Context, lang: String): Locale? {
        val res = context.resources
        val dm = res.displayMetrics
        val conf = res.configuration
        var loc: Locale? = null
        when {
            lang.toUpperCase(Locale.getDefault()).startsWith("IT") -> loc = Locale.ITALIAN
            lang.toUpperCase(Locale.getDefault()).startsWith("EN") -> loc = Locale.ENGLISH
            lang.toUpperCase(Locale.getDefault()).startsWith("ES") -> loc = Locale("es", "ES")
            lang.toUpperCase(Locale.getDefault()).startsWith("DE") -> loc = Locale.GERMAN
            lang.toUpperCase(Locale.getDefault()).startsWith("FR") -> loc = Locale.FRENCH
            lang.toUpperCase(Locale.getDefault()).startsWith("TK") -> loc = Locale("tk", "TK")
            lang.toUpperCase(Locale.getDefault()).startsWith("PT") -> loc = Locale("pt", "PT")
        }
        return loc
    }

    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume called")
        // The menu is rebuilt on every resume, not only on first creation.
        setMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(true)

        rootView = findViewById<View>(R.id.root_view) as DrawerLayout
        slider = findViewById<View>(R.id.slider) as MaterialDrawerSliderView

        actionBarDrawerToggle = ActionBarDrawerToggle(
                this,  /* host Activity */
                rootView!!,  /* DrawerLayout object */
                com.mikepenz.materialdrawer.R.string.material_drawer_open,
                com.mikepenz.materialdrawer.R.string.material_drawer_close
        )
        // Registering the toggle as a drawer listener keeps the action bar indicator in step with
        // the drawer's open and closed states.
        rootView?.addDrawerListener(actionBarDrawerToggle!!)

        // Setup language settings
        mCurrentLocale = resources.configuration.locale
        val pref = SessionManager.instance(this)
        val lang = pref?.getCurLang()
        // Example: the stored language "en" while the configuration holds en_US gives ENGLISH,
        // which is not equal to en_US because the country differs. The locale branch therefore
        // runs once. After recreate the configuration holds ENGLISH itself, and the else branch is
        // taken.
        val appropriateLocale = getAppropriateLocale(this, lang!!)

        Log.v(TAG, "-- <BaseActivity> appropriateLocale: " + appropriateLocale
                + " currentLocale: " + mCurrentLocale)
        // This branch skips the action bar colour and orientation because the posted recreate()
        // runs onCreate again, and that second pass takes the else path.
        if (mCurrentLocale != null && appropriateLocale != null && mCurrentLocale != appropriateLocale) {
            mOvl = findViewById(R.id.loading_overlay)
            rootView = findViewById(R.id.root_view)
            mFab = rootView?.findViewById<View>(R.id.fab) as FloatingActionButton
            hideFab()
            updateLocale(this, lang, true)
        } else {
            mOvl = findViewById(R.id.loading_overlay)
            rootView = findViewById(R.id.root_view)
            mFab = rootView?.findViewById<View>(R.id.fab) as FloatingActionButton
            // The action bar colour is applied only when no language switch is pending.
            supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#212121")))
            LayoutUtil.forceOrientation4Device(this)
            hideFab()
        }
    }

    /**
     * Each call attaches a fresh account header carrying the single app profile (identifier 100).
     * It also clears the slider before adding items, so repeated onResume calls do not duplicate
     * entries.
     */
    private fun setMenu() {
        // create the AccountHeader
        val profile = ProfileDrawerItem()
        profile.nameText = getString(R.string.app_name)
        profile.descriptionText = "Menu"
        profile.identifier = 100
        profile.iconRes = R.mipmap.ic_launcher
        headerView = AccountHeaderView(this).apply {
            attachToSliderView(slider)
            addProfiles(profile)
            // Passing null restores no saved header state, so the header always starts from the
            // profile set above.
            withSavedInstance(null)
        }
        // Base slider items
        slider.apply {
            removeAllItems()
            addItems(PrimaryDrawerItem().apply {
                nameRes = R.string.label_settings
                setIconicsIcon(GoogleMaterial.Icon.gmd_brightness_5)
                // The items are not selectable, so none stays highlighted after it opens another
                // screen.
                isSelectable = false
                identifier = ID_MENU_SETTINGS
            }, SectionDrawerItem().apply { nameRes = R.string.menu_ristorante_header },
                PrimaryDrawerItem().apply { nameRes = R.string.menu_sale; descriptionRes = R.string.menu_sale_desc; isSelectable = false; identifier = ID_MENU_SALE },
                PrimaryDrawerItem().apply { nameRes = R.string.menu_tavoli; descriptionRes = R.string.menu_tavoli_desc; isSelectable = false; identifier = ID_MENU_TAVOLI },
                PrimaryDrawerItem().apply { nameRes = R.string.menu_categorie; descriptionRes = R.string.menu_categorie_desc; isSelectable = false; identifier = ID_MENU_CATEGORIE })
            // Each identifier picks one target screen. The listener returns false, so the click is
            // not consumed and the drawer library's default handling still applies.
            onDrawerItemClickListener = { _, drawerItem, _ ->
                var intent: Intent? = null
                when (drawerItem.identifier) {
                    ID_MENU_SALE -> intent = Intent(this@BaseActivity, ManageSaleActivity::class.java)
                    ID_MENU_TAVOLI -> {
                        // The tables of the room the home screen shows, handed on as the Rooms screen does
                        val idSala = SessionManager.instance(this@BaseActivity)?.currentSala?.idSala?.toString()
                        val sala = StorageUtil.loadAllSale(this@BaseActivity).listaSale?.firstOrNull { it.idSala == idSala }
                        // When no stored room has the session's room id, an error snackbar is
                        // shown and intent stays null, so nothing is started.
                        if (sala == null) AnimationUtil.showErrorSnackBar(rootView, getString(R.string.label_not_found))
                        else intent = Intent(this@BaseActivity, ManageTavoliActivity::class.java).putExtra(Constants.ARG_SALA_INFO, sala)
                    }
                    ID_MENU_SETTINGS -> intent = Intent(this@BaseActivity, SettingsActivity::class.java)
                    ID_MENU_CATEGORIE -> intent = Intent(this@BaseActivity, ManageCategorieActivity::class.java)
                }
                if (intent != null) {
                    // Only settings is started for a result, so a reply can come back under
                    // REQUEST_SETTINGS.
                    if (drawerItem.identifier == ID_MENU_SETTINGS) {
                        this@BaseActivity.startActivityForResult(intent, SettingsActivity.REQUEST_SETTINGS)
                    } else {
                        this@BaseActivity.startActivity(intent)
                    }
                }
                false
            }
        }
    }

    fun hideFab() {
        // The !! throws if onCreate has not yet found the FAB.
        mFab!!.hide()
    }

    /**
     * A null listener keeps whatever click listener was set before and only makes the button
     * visible.
     */
    fun showFab(l: View.OnClickListener?) {
        mFab!!.show()
        if (l != null) {
            mFab!!.setOnClickListener(l)
        }
    }

    @Suppress("unused")
    protected fun hideActionBar() {
        supportActionBar?.hide()
    }

    override fun showOverlay() {
        // Both overlay calls use the same fade duration from Constants, so showing and hiding take
        // equal time.
        AnimationUtil.showOverlay(mOvl, Constants.OVERLAY_FADE_TIME)
    }

    override fun hideOverlay() {
        AnimationUtil.hideOverlay(mOvl, Constants.OVERLAY_FADE_TIME)
    }

    companion object {
        private const val TAG = "BaseActivity"
        /**
         * These values must match the identifier given to each drawer item in setMenu, because the
         * click listener dispatches on them. They also stay distinct from the header profile's
         * 100.
         */
        const val ID_MENU_TAVOLI: Long = 2
        const val ID_MENU_SALE: Long = 1
        const val ID_MENU_SETTINGS: Long = 3
        const val ID_MENU_CATEGORIE: Long = 4
    }
}
