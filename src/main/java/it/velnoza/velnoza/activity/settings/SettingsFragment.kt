/*
 * Drives a settings screen where the user sets server address, port and password, picks a
 * language, a table size and a refresh option, toggles a test mode, and registers the device with
 * the backend. onCreateView binds every widget, then initFragment fills each one from shared
 * preferences and attaches listeners that write each edit straight back, so the stored values
 * follow what is typed or chosen. Registration sends the saved device id, the session language and
 * the typed password through ServerApi; on success it saves the returned login and finishes the
 * host activity with RESULT_OK. Turning test mode on also finishes the host, after clearing the
 * saved login.
 */
package it.velnoza.velnoza.activity.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog

import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.OverlayLoader
import it.velnoza.velnoza.R
import it.velnoza.velnoza.activity.BaseActivity
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.service.RestApiService
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.DeviceUuidFactory
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsFragment : Fragment() {
    private val TAG = "SettingsFragment"
    /**
     * Used only to delay finishing the host after a successful registration; it posts to the
     * looper of the thread that constructed the fragment.
     */
    var handler = Handler()

    private var mParam1: String? = null
    private var mParam2: String? = null
    private var mListener: OnCompleteFragmentInteractionListener? = null
    private var mRootView: View? = null
    /**
     * mParent and mOvlLoader are set in onAttach only when the host context implements
     * BaseActivity or OverlayLoader; otherwise they stay null and the calls that depend on them do
     * nothing.
     */
    var mParent: BaseActivity? = null
    var mOvlLoader: OverlayLoader? = null

    lateinit var mTest: TextView
    lateinit var mBtnTest: View

    private lateinit var mPassword: EditText
    private lateinit var mIpServer: EditText
    private lateinit var mIpServerLabel: TextView
    private lateinit var mIpPortLabel: TextView

    private lateinit var mIpPortBig: TextView
    private lateinit var mIpServerBig: TextView

    private lateinit var mPort: EditText
    private lateinit var btnConnect: View
    private lateinit var mScreenCompact: RadioButton
    private lateinit var mScreenRegular: RadioButton
    private lateinit var mScreenFull: RadioButton
    private lateinit var mScreenGroup: RadioGroup
    private lateinit var mCheckRefreshTables : CheckBox
    private lateinit var mLingua: TextView
    private lateinit var mLinguaBtn: TextView
    private lateinit var mLinguaLabel: TextView
    private lateinit var mLinkQuick1: TextView
    private lateinit var mLinkQuick2: TextView
    private lateinit var mLinkQuick3: TextView
    private lateinit var mLinkQuick4: TextView

    private lateinit var mVersion: TextView
    private lateinit var mUuid: TextView

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OverlayLoader) {
            mOvlLoader = context
        }
        if (context is BaseActivity) {
            mParent = context
        }
    }

    /**
     * Without an OverlayLoader host both overlay helpers do nothing, so callers can invoke them
     * without checking the host type.
     */
    fun showOverlay() {
        if (mOvlLoader != null)
            mOvlLoader!!.showOverlay()
    }

    fun hideOverlay() {
        if (mOvlLoader != null)
            mOvlLoader!!.hideOverlay()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null check means requireArguments cannot throw here; both values stay null when the
        // fragment was created without arguments.
        if (arguments != null) {
            mParam1 = requireArguments().getString(ARG_PARAM1)
            mParam2 = requireArguments().getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every lateinit widget field must be assigned here before initFragment runs, because
        // initFragment and all the listeners it attaches read these fields.
        val ROOT = inflater.inflate(R.layout.fragment_settings, container, false)
        mRootView = ROOT

        mPassword = mRootView!!.findViewById(R.id.frag_settings_password)
        mIpServer = mRootView!!.findViewById(R.id.frag_settings_server)
        mIpServerLabel = mRootView!!.findViewById(R.id.frag_settings_server_label)
        mIpPortLabel = mRootView!!.findViewById(R.id.frag_settings_port_label)

        mIpServerBig = mRootView!!.findViewById(R.id.frag_settings_ip_big)
        mIpPortBig = mRootView!!.findViewById(R.id.frag_settings_port_big)

        mPort = mRootView!!.findViewById(R.id.frag_settings_port)
        btnConnect = mRootView!!.findViewById(R.id.frag_settings_btn_connect)
        mScreenCompact = mRootView!!.findViewById(R.id.screen_compact)
        mScreenRegular = mRootView!!.findViewById(R.id.screen_regular)
        mScreenFull = mRootView!!.findViewById(R.id.screen_full)
        mScreenGroup = mRootView!!.findViewById(R.id.screen_radiogroup)
        mCheckRefreshTables = mRootView!!.findViewById(R.id.checkbox_RefreshTables)
        mBtnTest = mRootView!!.findViewById(R.id.frag_settings_test_btn)
        mTest = mRootView!!.findViewById(R.id.frag_settings_test)
        mLinguaLabel = mRootView!!.findViewById(R.id.frag_settings_lingua_label)
        mLingua = mRootView!!.findViewById(R.id.frag_settings_lingua)
        mLinguaBtn = mRootView!!.findViewById(R.id.frag_settings_lingua_cambia_btn)
        mVersion = mRootView!!.findViewById(R.id.frag_settings_version)
        mLinkQuick1 = mRootView!!.findViewById(R.id.frag_linkquickcomanda1)
        mLinkQuick2 = mRootView!!.findViewById(R.id.frag_linkquickcomanda2)
        mLinkQuick3 = mRootView!!.findViewById(R.id.frag_linkquickcomanda3)
        mLinkQuick4 = mRootView!!.findViewById(R.id.frag_linkquickcomanda4)
        mUuid = mRootView!!.findViewById(R.id.frag_settings_uuid)

        // Widgets are filled and wired only while the host is alive and the fragment attached;
        // otherwise the view is returned with default content and no listeners, since getString
        // and requireActivity in initFragment need an attached fragment.
        if (Util.isActivityAlive(activity)) {
            if (!isDetached)
                initFragment()
        }

        return mRootView
    }

    private fun initFragment() {
        Log.v(TAG, "-- initFragment")

        Util.tintWidget(mPassword, Color.WHITE)
        Util.tintWidget(mIpServer, Color.WHITE)
        Util.tintWidget(mPort, Color.WHITE)

        mVersion.text = "Ver. 54.0 (540)"

        // The device id is shown and saved under SHARED_UUID; callRegistraDevice reads that
        // preference back as the request's uID, so a registration after this screen opens sends
        // the id computed here.
        val deviceId16 = deviceUUId
        mUuid.text = deviceId16
        Util.addToSharedPref(Constants.SHARED_UUID, deviceId16, activity)

        // The lambda trims leading and trailing characters up to and including space, which covers
        // control characters too.
        mLinkQuick1.text = getString(R.string.msg_link_quick_1).trim { it <= ' ' }
        mLinkQuick2.text = ""
        mLinkQuick3.text = getString(R.string.msg_link_quick_3)
        mLinkQuick4.text = getString(R.string.msg_link_quick_4) + " " + getString(R.string.msg_link_quick_2)

        // setLingua must run before the connect button can be used, because callRegistraDevice
        // reads the session language with !! and setLingua always stores one.
        setPassword()
        setIpServer()
        setPort()
        setLingua()
        SetTableSize()
        setBtnConnect()

        setBtnTest()

        // The server and port fields are always shown as a client; afterwards the REST service is
        // started only when SHARED_ACT_AS_SERVER is exactly "Y", and stopped for any other value,
        // including a missing one.
        setDataAsClient()
        if (Util.getStringFromSharedPref(Constants.SHARED_ACT_AS_SERVER, activity) == "Y") startRestService() else stopRestService()
    }

    /**
     * stopService returns false and has no effect when the service is not running, so this can be
     * called on every screen setup.
     */
    private fun stopRestService() {
        val serviceIntent = Intent(requireContext(), RestApiService::class.java)
        requireActivity().stopService(serviceIntent)

    }

    private fun startRestService() {
        val serviceIntent = Intent(requireContext(), RestApiService::class.java)
        requireActivity().startService(serviceIntent)
    }

    private fun setDataAsClient() {
        mIpServerLabel.visibility = View.VISIBLE
        mIpServer.visibility = View.VISIBLE
        mIpPortLabel.visibility = View.VISIBLE
        mPort.visibility = View.VISIBLE

        mIpServerBig.text = ""
    }

    private fun setLingua() {
        val currentlingua =  getString(R.string.label_lingua)
        val caplingua = currentlingua.uppercase(Locale.getDefault())
        mLinguaLabel.text = caplingua

        // A language code saved in preferences takes priority over the system locale's first
        // language.
        var sli: String? = Util.getStringFromSharedPref(Constants.SHARED_LANG, activity)
        if (sli == null) {
            // no saved language: fall back to the system one
            sli = resources.configuration.locales.get(0).language
        }
        Log.v(TAG, "-- linguaStr: $sli")

        var lingua = ""
        // Matching is a case-insensitive prefix test, so "it" becomes "IT" and selects the Italian
        // name; a code matching none of these leaves the label empty but is still stored as the
        // session language below.
        if (sli!!.uppercase(Locale.getDefault()).startsWith("EN")) { //ENGLISH
            lingua = getString(R.string.lang_inglese)
        } else if (sli.uppercase(Locale.getDefault()).startsWith("IT")) { //ITALIANO
            lingua = getString(R.string.lang_italiano)
        } else if (sli.uppercase(Locale.getDefault()).startsWith("PT")) { //PORTOGHESE
            lingua = getString(R.string.lang_portoghese)
        } else if (sli.uppercase(Locale.getDefault()).startsWith("ES")) { //SPAGNOLO
            lingua = getString(R.string.lang_spagnolo)
        } else if (sli.uppercase(Locale.getDefault()).startsWith("FR")) { //FRANCESE
            lingua = getString(R.string.lang_francese)
        } else if (sli.uppercase(Locale.getDefault()).startsWith("TK")) { //TURCO
            lingua = getString(R.string.lang_turco)
        } else if (sli.uppercase(Locale.getDefault()).startsWith("DE")) { //TEDESCO
            lingua = getString(R.string.lang_tedesco)
        }

        mLingua.text = lingua

        // Whichever code was chosen above, stored or system, is written to the session, so the
        // session has a non-null language after this runs.
        val sessionManager = SessionManager.instance(activity)!!
        sessionManager.setCurLang(sli)

        // The dialog lists the names in this order, and the dialog callback's index selects from
        // this same array.
        val lingueSupportate = arrayOf(
            getString(R.string.lang_italiano), getString(R.string.lang_inglese), getString(R.string.lang_spagnolo),
            getString(R.string.lang_tedesco), getString(R.string.lang_portoghese), getString(R.string.lang_francese),
            getString(R.string.lang_turco)
        )

        mLinguaBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                MaterialDialog.Builder(activity!!)
                    .title(caplingua)
                    .items(*lingueSupportate)
                    .itemsCallback { dialog, view, which, text ->
                        val linguaselezionata: String = lingueSupportate[which]
                        // The picked display name is compared back, ignoring case, with each name
                        // resource to choose the matching language-code resource passed to
                        // updateCurrentLingua.
                        if (linguaselezionata.equals(getString(R.string.lang_italiano), ignoreCase = true)) {
                            updateCurrentLingua(getString(R.string.lang_it), getString(R.string.lang_italiano))
                        } else if (linguaselezionata.equals(getString(R.string.lang_inglese), ignoreCase = true)) {
                            updateCurrentLingua(getString(R.string.lang_en), getString(R.string.lang_inglese))
                        } else if (linguaselezionata.equals(getString(R.string.lang_tedesco), ignoreCase = true)) {
                            updateCurrentLingua(getString(R.string.lang_de), getString(R.string.lang_tedesco))
                        } else if (linguaselezionata.equals(getString(R.string.lang_spagnolo), ignoreCase = true)) {
                            updateCurrentLingua(getString(R.string.lang_es), getString(R.string.lang_spagnolo))
                        } else if (linguaselezionata.equals(getString(R.string.lang_turco), ignoreCase = true)) {
                            updateCurrentLingua(getString(R.string.lang_tk), getString(R.string.lang_turco))
                        } else if (linguaselezionata.equals(getString(R.string.lang_francese), ignoreCase = true)) {
                            updateCurrentLingua(getString(R.string.lang_fr), getString(R.string.lang_francese))
                        } else if (linguaselezionata.equals(getString(R.string.lang_portoghese), ignoreCase = true)) {
                            updateCurrentLingua(getString(R.string.lang_pt), getString(R.string.lang_portoghese))
                        }
                    }
                    .show()
            }

            // Stores the code in the session, shows the display name, and asks the host
            // BaseActivity, when there is one, to apply the new locale.
            private fun updateCurrentLingua(slang: String, _lingua: String) {
                val sessionManager = SessionManager.instance(activity)!!
                sessionManager.setCurLang(slang)
                mLingua.text = _lingua
                if (mParent != null) {
                    mParent!!.updateLocale(activity!!, slang, false)
                }
            }
        })
    }

    private fun setBtnConnect() {
        // A click hides the keyboard, then registers only if checkParams finds both server and
        // port filled in.
        btnConnect.setOnClickListener { v: View? ->
            AnimationUtil.hideKeyboard(activity)

            if (checkParams()) {
                callRegistraDevice()
            }
        }
    }

    private fun setBtnTest() {
        // The button label starts from the saved test flag: "stop" while test mode is on, "start"
        // while it is off.
        AnimationUtil.hideKeyboard(activity)

        val prefs = SessionManager.instance(activity)!!
        val isTest = prefs.isTest
        if (isTest) {
            mTest.text = getString(R.string.label_stop_test)
        } else {
            mTest.text = getString(R.string.label_start_test)
        }

        // Each click reads the flag fresh from the session instead of the value captured above, so
        // repeated clicks keep toggling correctly.
        mBtnTest.setOnClickListener { v: View? ->
            val prefs = SessionManager.instance(activity)!!
            val isTest = prefs.isTest
            // Turning test mode off only flips the flag and the label; the screen stays open.
            if (isTest) {
                mTest.text = getString(R.string.label_start_test)

                prefs.isTest = !isTest
            } else {
                mTest.text = getString(R.string.label_stop_test)

                // Turning it on clears the saved login, sets the flag, and finishes the host with
                // RESULT_OK, returning the host's own intent as result data.
                Util.addToSharedPref(Constants.SHARED_LOGIN, "", activity)

                prefs.isTest = !isTest

                val intent = requireActivity().intent
                requireActivity().setResult(Activity.RESULT_OK, intent)
                requireActivity().finish()
            }
        }
    }

    fun callRegistraDevice() {
        // The overlay is shown first and hidden on each path that ends the request: missing
        // backend, server response or network failure.
        showOverlay()
        val sessionManager = SessionManager.instance(activity)!!
        // Relies on setLingua having stored a language; the code is sent uppercased, so "it" goes
        // out as "IT".
        val sli: String = sessionManager.getCurLang()!!.uppercase(Locale.getDefault())

        val backend = ServerApi.Factory.create(activity)
        // With no backend the method just hides the overlay and returns, without any message to
        // the user.
        if (backend == null) {
            hideOverlay()
            return
        }

        val request = Rec_MessageBase()
        request.comando = Constants.CMD_REGISTRA_DEVICE
        request.login = "NOLOGIN"
        // The password comes from the field, which matches the saved preference because the
        // field's watcher writes every edit.
        request.password = mPassword.text.toString()
        request.language = sli
        request.uID = Util.getStringFromSharedPref(Constants.SHARED_UUID, activity)
        Log.i(TAG, "-- <SettingsFragment> RegistraDevice request: comando=${request.comando} language=${request.language} uid=${request.uID}")

        val call = backend.registraDevice(request)
        // Retrofit runs the request off the main thread and on Android delivers these callbacks on
        // the main thread, so they may touch views directly.
        call?.enqueue(object : Callback<Rec_Response?> {
            override fun onResponse(
                call: Call<Rec_Response?>,
                response: Response<Rec_Response?>
            ) {
                // getString and activity!! throw if the fragment was detached while the request
                // was in flight; the catch stops that from crashing the app.
                try {
                    hideOverlay()
                    val serverResponse = response.body()
                    if (serverResponse != null) {
                        val loginresponse = serverResponse.risposta
                        Log.i(TAG, "-- <SettingsFragment> RegistraDevice response: $loginresponse")
                        // A null result from Util.checkResponse is the success path; any other
                        // value is appended to the authentication error text.
                        val check = Util.checkResponse(loginresponse)
                        if (check == null) {
                            val sessionManager = SessionManager.instance(activity)!!
                            sessionManager.isTest = false
                            // The text from index 15 onward, trimmed, is saved as the login, which
                            // clears the value set when test mode was turned on.
                            val loginresponse = loginresponse!!.substring(15)
                            Util.addToSharedPref(Constants.SHARED_LOGIN, loginresponse.trim { it <= ' ' }, activity)

                            Util.catchedToastMessage(context, getString(R.string.msg_connection_ok), Toast.LENGTH_SHORT)
                            // After 1500 ms, during which the success toast is visible, the host
                            // finishes with RESULT_OK; the inner catch covers activity!! failing
                            // if the fragment was detached meanwhile.
                            handler.postDelayed({
                                try {
                                    val intent = activity!!.intent
                                    activity!!.setResult(Activity.RESULT_OK, intent)
                                    activity!!.finish()
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                }
                            }, 1500L)
                        } else {
                            val str = getString(R.string.err_auth_error) + " " + check
                            AnimationUtil.showErrorSnackBar(mRootView, str)
                        }
                    } else {
                        // Retrofit returns a null body for non-2xx replies, so those are reported
                        // as connection errors rather than authentication errors.
                        Log.i(TAG, "-- <SettingsFragment> RegistraDevice response null")
                        val str = getString(R.string.err_connection_error)
                        AnimationUtil.showErrorSnackBar(mRootView, str)
                    }
                    Log.i(TAG, "-- <SettingsFragment> RegistraDevice response: $response")
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            // Called for network or conversion errors; it also hides the overlay, so the screen is
            // usable again.
            override fun onFailure(call: Call<Rec_Response?>, t: Throwable) {
                try {
                    hideOverlay()
                    val str = getString(R.string.err_connection_error)
                    AnimationUtil.showErrorSnackBar(mRootView, str)
                    Log.v(TAG, "-- RegistraDevice response failure$t")
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun checkParams(): Boolean {

        val password = mPassword.text.toString()

        val ip_address = mIpServer.text.toString()
        val port = mPort.text.toString()

        val isCompact: Boolean = mScreenCompact.isChecked
        val isFull: Boolean = mScreenFull.isChecked
        val isRegular: Boolean = mScreenRegular.isChecked
        val checkRefreshTables : Boolean = mCheckRefreshTables.isChecked
        // If no size is selected, Regular is checked; inside a RadioGroup this also fires the
        // group listener, which stores "4".
        if (!isCompact && !isFull && !isRegular)
            mScreenRegular.isChecked = true

        // Server and port only need to be non-empty; their content is not parsed, and an empty
        // password passes.
        if (ip_address != null && ip_address.length == 0) {
            val str = getString(R.string.err_missing_server)
            AnimationUtil.showErrorSnackBar(mRootView, str)
            return false
        }

        if (port.length == 0) {
            val str = getString(R.string.err_missing_port)
            AnimationUtil.showErrorSnackBar(mRootView, str)
            return false
        }

        return true
    }

    private fun SetTableSize() {
        // Both preferences are read before any checkbox or radio listener is attached, so
        // restoring them below does not write anything back.
        val refresh = Util.getStringFromSharedPref(Constants.SHARED_TABLESREFRESH, activity)
        val value = Util.getStringFromSharedPref(Constants.SHARED_TABLESIZE, activity)

        // was "check tables refresh" enabled in configuration phase?
        mCheckRefreshTables.isChecked = false
        if (refresh == null) {
            // "check tables" NOT enabled
            Util.addToSharedPref(Constants.SHARED_TABLESREFRESH, "N", activity)
            mCheckRefreshTables.isChecked = false
        } else { // enabled
            // Any stored value containing "Y" counts as enabled.
            if (refresh!!.contains("Y")) {
                mCheckRefreshTables.isChecked = true
            } else {
                mCheckRefreshTables.isChecked = false
            }
        }

        // was "size" defined in configuration phase?
        mScreenRegular.isChecked = true
        // A missing size is seeded with "4" and shown as Regular; otherwise each digit present
        // checks its button, e.g. "5" checks Compact.
        if (value == null) {
            // default is 4
            Util.addToSharedPref(Constants.SHARED_TABLESIZE, "4", activity)
            mScreenRegular.isChecked = true
        } else {
            if (value.contains("5")) {
                mScreenCompact.isChecked = true
            }
            if (value.contains("4")) {
                mScreenRegular.isChecked = true
            }
            if (value.contains("3")) {
                mScreenFull.isChecked = true
            }
        }

        // The value is rebuilt from all three buttons, with later checks overriding earlier ones
        // (Full "3" over Regular "4" over Compact "5"); with none checked "4" is stored.
        mScreenGroup.setOnCheckedChangeListener { group, checkedId ->
            var value = "4" // default is 4
            var mCompact: Boolean = mScreenCompact.isChecked
            if (mCompact) {
                value = "5"
            }
            var mRegular: Boolean = mScreenRegular.isChecked
            if (mRegular) {
                value = "4"
            }
            var mFull: Boolean = mScreenFull.isChecked
            if (mFull) {
                value = "3"
            }
            Util.addToSharedPref(Constants.SHARED_TABLESIZE, value, activity)
        }

        // Every toggle stores "Y" or "N", the same values SetTableSize reads back.
        mCheckRefreshTables.setOnCheckedChangeListener { buttonView, isChecked ->
            val isRefresh = mCheckRefreshTables.isChecked
            val value = if (isRefresh) {
                "Y"
            } else {
                "N"
            }
            android.util.Log.i(TAG, "-- <MainActivity> checkRefreshTables onCheckedChanged $value")
            Util.addToSharedPref(Constants.SHARED_TABLESREFRESH, value, activity)
        }
    }

    private fun setPassword() {
        // A missing password is seeded with an empty string; the text is set before the watcher is
        // attached, so restoring it is not echoed back into preferences.
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, activity)
        if (password != null) {
            mPassword.setText(password)
        } else {
            mPassword.setText("")
            Util.addToSharedPref(Constants.SHARED_PASSWORD, "", activity)
        }

        mPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                Util.addToSharedPref(Constants.SHARED_PASSWORD, s.toString(), activity)
            }
        })
    }


    private fun setIpServer() {
        val ip = Util.getStringFromSharedPref(Constants.SHARED_IP_SERVER, activity)
        if (ip != null) {
            mIpServer.setText(ip)
        }

        // Unlike the password, a missing server address is not seeded; every keystroke saves the
        // whole current text, including an empty one after deleting.
        mIpServer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                Util.addToSharedPref(Constants.SHARED_IP_SERVER, s.toString(), activity)
            }
        })
    }

    private fun setPort() {
        val port = Util.getStringFromSharedPref(Constants.SHARED_PORT, activity)
        if (port != null) {
            mPort.setText(port)
        }

        // Same pattern as the server field: restored first, then each edit saves the full text, so
        // the port is stored as a string and never parsed.
        mPort.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                Util.addToSharedPref(Constants.SHARED_PORT, s.toString(), activity)
            }
        })
    }

    private val deviceUUId: String
        /**
         * Each access builds a new DeviceUuidFactory and needs an attached activity, since
         * requireActivity throws otherwise.
         */
        private get() {
            val deviceId16 = DeviceUuidFactory(requireActivity()).getDeviceUuidAsString16()
            Log.v(TAG, "-- DeviceId16: $deviceId16")
            return deviceId16
        }

    fun onButtonPressed(operation: Int) {
        // The operation is forwarded only while a listener is set; onDetach clears it, so calls
        // after detaching do nothing.
        if (mListener != null) {
            mListener!!.onCompleteFragmentInteraction(operation)
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnCompleteFragmentInteractionListener {
        fun onCompleteFragmentInteraction(operation: Int)
    }

    companion object {
        /**
         * Keys for the arguments bundle written by newInstance and read back in onCreate.
         */
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SettingsFragment.
         */
        fun newInstance(param1: String?, param2: String?): SettingsFragment {
            // The arguments are set before the fragment is attached, which is when onCreate copies
            // them into mParam1 and mParam2.
            val fragment = SettingsFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
