/*
 * Hosts the app's home screen and loads the server data it needs. Logins starting with "KDS_" get
 * HomeFragmentKDS, and all other logins get HomeFragment. Loading is a chain that sendConfig
 * starts: configuration, then reparti (with segmenti alongside over the network), then articoli,
 * then tavoli. Each step is started from the previous step's success path. When
 * SessionManager.isTest is exactly false the steps go through the Retrofit ServerApi; otherwise
 * DataManager reads them from assets. Each step stores its result on the shared SessionManager and
 * passes it to whichever held home fragment is not detached; on the network path an overlay stays
 * up until the tables reply or the first error.
 */
package it.velnoza.velnoza.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import io.vertx.core.Vertx
import io.vertx.core.VertxOptions
import io.vertx.core.http.HttpClientOptions
import io.vertx.core.http.HttpMethod
import io.vertx.core.http.HttpVersion

import it.velnoza.velnoza.R
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.QCException
import it.velnoza.velnoza.activity.settings.SettingsActivity
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.NumPostoWrapper
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Rec_SendArticoliResponse
import it.velnoza.velnoza.bean.Rec_SendConfigResponse
import it.velnoza.velnoza.bean.Rec_SendRepartiResponse
import it.velnoza.velnoza.bean.Rec_SendSegmentiResponse
import it.velnoza.velnoza.bean.Rec_SendTavoliResponse
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.bean.Sala
import it.velnoza.velnoza.bean.SegmentiWrapper
import it.velnoza.velnoza.manager.DataManager
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.AnimationUtil
import it.velnoza.velnoza.util.VelnoZaUtil
import it.velnoza.velnoza.util.Util
import it.velnoza.velnoza.util.Log as QcLog

import java.util.Arrays
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements ReloadDataManager so that other screens can ask, through reloadData, for either the
 * whole data chain or only the tables to be fetched again.
 */
class MainActivity : BaseActivity(), ReloadDataManager {
    lateinit var vertx : Vertx
    private var wakeLock: PowerManager.WakeLock? = null
    private var powerManager: PowerManager? = null
    /**
     * Re-entry guard for reloadData; it is true only while a reloadData call is running, around
     * the synchronous start of the requests.
     */
    private var isReloading = false
    /**
     * Receives the load callbacks for non-KDS logins; it is null until loadHomeFragment creates
     * it, and onActivityResult clears it before the screen is rebuilt.
     */
    var mHomeFrag: HomeFragment? = null
    /**
     * The first HomeFragmentKDS that creaKDS builds; the load callbacks in this class go to this
     * instance whenever it is not detached.
     */
    var mHomeFragKDS: HomeFragmentKDS? = null
    /**
     * Set to true when tables come from assets and to false after a successful network tables
     * reply; onStart reads it to decide whether to schedule a tables-only reload.
     */
    var isReloadRequired = false
    var isReloadingClienti = false
    private val TAG = javaClass.simpleName
    /**
     * Set to NOLOGIN in onCreate and sent as the login of the device registration request.
     */
    private var mLogin: String? = null
    private var mPassword: String? = null
    private var mIpServer: String? = null
    private var mPort: String? = null
    private var mTableRefresh: String? = null
    /**
     * Only non-KDS logins get a HomeFragment here. A missing saved login counts as an empty
     * string, so that device gets a HomeFragment too. KDS logins already have their fragment from
     * creaKDS, so for them this method does nothing.
     */
    private fun loadHomeFragment() {
        Log.v(TAG, "-- Loading Home Fragment")
        try {
            val extras = intent.extras
            val loginUtente = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, this) ?: ""
            val isCucina = loginUtente.startsWith("KDS_")
            if (!isCucina) {
                mHomeFrag = HomeFragment.newInstance(null, null)
                // The extras of the intent that started this activity become the fragment's
                // arguments.
                mHomeFrag?.arguments = extras
                val ft: FragmentTransaction = getSupportFragmentManager().beginTransaction()
                ft.replace(R.id.body_ep, mHomeFrag!!)
                Util.commitIfActivityAlive(this, ft);
            }
        }
        catch(e: Exception) {
            // Any failure while building or committing the fragment only shows a generic error
            // snackbar; the exception is neither logged nor rethrown.
            val message = "ERROR ###"
            AnimationUtil.showErrorSnackBar(rootView, message)
        }
    }

    /**
     * Runs only when no reload is in progress and SessionManager reports isTest exactly false; a
     * null SessionManager makes isTest null, and then nothing happens. fullReload restarts the
     * whole chain at sendConfig; otherwise only the tables are requested, and strExtra travels on
     * as the request's extra1.
     */
    override fun reloadData(fullReload : Boolean, strExtra : String) {
        Log.i(TAG, "-- <MainActivity> reloadData isReloading1:" + isReloading)
        val sessionManager = SessionManager.instance(this)
        val isTest = sessionManager?.isTest
        if (!isReloading && isTest == false) {
            isReloading = true
            if (fullReload) {
                sendConfig()
            } else {
                sendTavoli(strExtra)
            }
            isReloading = false
        }
    }

    /**
     * Let code outside this class read and override the guard that reloadData uses.
     */
    fun isReloading(): Boolean {
        return isReloading
    }

    fun setReloading(isReloading: Boolean) {
        this.isReloading = isReloading
    }

    /**
     * If the last tables load came from assets, a tables-only reload is posted on mHandler one
     * second after the activity becomes visible; reloadData still declines it unless isTest is
     * false.
     */
    override fun onStart() {
        super.onStart()
        if (isReloadRequired) {
            mHandler.postDelayed({
                reloadData(false, "")
            }, 1000)
        }
    }

    /**
     * Uses the language saved in shared preferences, or the device locale's language code if none
     * is saved, and stores that raw string as the session language, which every later request
     * sends.
     */
    private fun setLingua() {
        val linguaStr =
                Util.getStringFromSharedPref(Constants.SHARED_LANG, this) ?:
                getResources().getConfiguration().locale.language
        var lingua = ""
        QcLog.v(TAG, "-- linguaStr: " + linguaStr)
        if (linguaStr.equals(getString(R.string.lang_en), ignoreCase = true)) {
            lingua = getString(R.string.lang_inglese)
        } else if (linguaStr.equals(getString(R.string.lang_it), ignoreCase = true)) {
            lingua = getString(R.string.lang_italiano)
        } else if (linguaStr.equals(getString(R.string.lang_pt), ignoreCase = true)) {
            lingua = getString(R.string.lang_portoghese)
        } else if (linguaStr.equals(getString(R.string.lang_es), ignoreCase = true)) {
            lingua = getString(R.string.lang_spagnolo)
        } else if (linguaStr.equals(getString(R.string.lang_fr), ignoreCase = true)) {
            lingua = getString(R.string.lang_francese)
        } else if (linguaStr.equals(getString(R.string.lang_de), ignoreCase = true)) {
            lingua = getString(R.string.lang_tedesco)
        } else if (linguaStr.equals(getString(R.string.lang_tk), ignoreCase = true)) {
            lingua = getString(R.string.lang_turco)
        }
        val sessionManager = SessionManager.instance(this)
        sessionManager?.setCurLang(linguaStr)
    }

    override fun onResume() {
        super.onResume()
    }

    private fun httpTestCall() {
        // Vertx config
        val options = HttpClientOptions()
            .setProtocolVersion(HttpVersion.HTTP_2)
            .setSsl(false)
            .setUseAlpn(true)
            .setTrustAll(true)
        vertx = Vertx.vertx(VertxOptions().setWorkerPoolSize(40))
        vertx.createHttpClient(options)
            .request(HttpMethod.GET, 8080, "192.168.2.46", "/api/Comanda")
            .onComplete { call ->
                if (call.succeeded()) {
                    println("<vertx> client http connection success")
                    val request = call.result()
                    request.send("Hello World").onComplete { ar ->
                        if (ar.succeeded()) {
                            val response = ar.result()
                            println("<vertx> Received response with status code " + response.statusCode())
                            response.handler { data ->
                                println("<vertx> Received a part of the response body 2: $data")
                            }
                        } else {
                            println("<vertx> Something went wrong " + ar.cause().message)
                        }
                    }
                } else {
                    println("<vertx> client http connection failure")
                }
            }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Order matters: the session language is stored before any request is built, because each
     * request reads getCurLang.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWakeLock()
        setLingua()
        // Because mLogin is fixed to NOLOGIN, the login tests below never fail; only a missing or
        // empty server address, or a null port, sends the user to SettingsActivity.
        mLogin = "NOLOGIN"
        mPassword = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, this)
        mIpServer = Util.getStringFromSharedPref(Constants.SHARED_IP_SERVER, this)
        mPort = Util.getStringFromSharedPref(Constants.SHARED_PORT, this)
        mTableRefresh = Util.getStringFromSharedPref(Constants.SHARED_TABLESREFRESH, this)
        Log.v(TAG, "-- MainActivity isOnRecreate: " + isOnRecreate)
        // When isOnRecreate is set, nothing is rebuilt here, and sendConfig checks the same flag,
        // so no loading starts from a recreated instance.
        if (!isOnRecreate) {
            val loginStr = mLogin
            val ipServerStr = mIpServer
            // An empty port string passes this check; for the port only null is caught.
            if (loginStr == null || ipServerStr == null || mPort == null || ipServerStr == "" || loginStr == "") {
                loadStartActivity()
            } else {
                // CHECK IF UTENTE IS STANDARD OR COOK
                val loginUtente = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, this)
                // KDS logins get HomeFragmentKDS from creaKDS before loadHomeFragment, which skips
                // them; sendConfig then starts the chain that feeds whichever fragment exists.
                if (loginUtente != null && loginUtente.startsWith("KDS_")) {
                    creaKDS()
                }
                loadHomeFragment()
                sendConfig()
            }
            // The action bar is hidden both when the user is sent to settings and when the home
            // screen is loaded.
            hideActionBar()
        }
    }

    /**
     * Shows a HomeFragmentKDS created with the value N. It also registers a fragment result
     * listener under myRequestKey, so that a result carrying response_key replaces that screen
     * with a new HomeFragmentKDS built with the returned value.
     */
    private fun creaKDS() {
        var mKDSUtente = "N"
        supportFragmentManager
            .setFragmentResultListener("myRequestKey", this) { requestKey, bundle ->
               val result: String = java.lang.String.valueOf(bundle.getString("response_key"))

                mKDSUtente = result

                QcLog.v(TAG, "-- MainActivity setFragmentResultListener Clicked: value: " + mKDSUtente)
                val myFragmentTagKDS = "myFragmentTagKDS"
                val fmr = supportFragmentManager
                val f: Fragment? = fmr.findFragmentByTag(myFragmentTagKDS)
                // The tagged instance is removed and the back-stack entry of the same name is
                // popped inclusively, so a new result replaces the old KDS screen instead of
                // stacking on top of it.
                if (f != null) {
                    fmr.beginTransaction().remove(f).commit()
                    fmr.popBackStack(myFragmentTagKDS, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                val homeFragKDS = HomeFragmentKDS.newInstance(null, null, mKDSUtente)
                // The replacement uses myFragmentTagKDS as both its fragment tag and its
                // back-stack name, which is what the lookup above finds on the next result.
                fmr.beginTransaction().replace(
                    R.id.body_ep,
                    homeFragKDS, myFragmentTagKDS)
                    .addToBackStack(myFragmentTagKDS).commit()
            }
        // The first instance goes on the back stack under the name myFragmentTagKDS but gets no
        // fragment tag, so findFragmentByTag in the listener does not find it; the back-stack pop
        // is what takes it away.
        mHomeFragKDS = HomeFragmentKDS.newInstance(null, null, "N")
        val ft: FragmentTransaction = getSupportFragmentManager().beginTransaction()
        ft.replace(R.id.body_ep, mHomeFragKDS!!).addToBackStack("myFragmentTagKDS");
        Util.commitIfActivityAlive(this, ft);
    }

    /**
     * Creates a screen-dim wake lock with ON_AFTER_RELEASE and keeps it in wakeLock; creating the
     * lock does not acquire it.
     */
    @SuppressLint("InvalidWakeLockTag")
    private fun setWakeLock() {
        powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager!!.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK or
                PowerManager.ON_AFTER_RELEASE, "MyApp:WakeLock")
    }

    /**
     * A held fragment whose onBack returns false did not consume the press, so the default back
     * handling runs; when neither fragment is held, the press is ignored.
     */
    override fun onBackPressed() {
        if (mHomeFrag != null) {
            if (!mHomeFrag!!.onBack()) {
                super.onBackPressed()
            }
        }
        if (mHomeFragKDS != null) {
            if (!mHomeFragKDS!!.onBack()) {
                super.onBackPressed()
            }
        }
    }

    /**
     * The settings result returns through onActivityResult, which rebuilds the home screen and
     * reloads all data.
     */
    private fun loadStartActivity() {
        startActivityForResult(Intent(this, SettingsActivity::class.java), SettingsActivity.REQUEST_SETTINGS)
    }

    /**
     * Sends the registration command with the saved password and UUID and, unlike the other
     * requests, the session language in upper case. A null result from Util.checkResponse leads to
     * the same startup as onCreate, while a non-null result or a transport failure opens
     * SettingsActivity.
     */
    fun callRegistraDevice() {
        showOverlay()
        val sessionManager = SessionManager.instance(this)
        val curLang = sessionManager?.getCurLang()?.uppercase(Locale.getDefault())

        val service = ServerApi.Factory.create(this)
        // ServerApi.Factory.create may return null; the overlay has to be hidden before returning,
        // because no callback will run to clear it.
        if (service == null) {
            hideOverlay()
            return
        }
        val request = Rec_MessageBase()
        request.comando = Constants.CMD_REGISTRA_DEVICE
        request.login = mLogin
        request.password = mPassword
        request.language = curLang
        val uid =  Util.getStringFromSharedPref(Constants.SHARED_UUID, this)
        request.uID = uid
        QcLog.v(TAG, "-- RegistraDevice request: $request")
        val call = service.registraDevice(request)
        call?.enqueue(object : Callback<Rec_Response?> {
            override fun onResponse(
                    call: Call<Rec_Response?>,
                    response: Response<Rec_Response?>) {
                // Any exception while handling the reply, including one from building the
                // fragments, is only printed; by then the overlay is already hidden.
                try {
                    hideOverlay()
                    val body = response.body()
                    if (body != null) {
                        val esito = Util.checkResponse(body.risposta)
                        if (esito != null) {
                            loadStartActivity()
                        } else {
                            // CHECK IF UTENTE IS STANDARD OR COOK
                            val loginUtente = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, this@MainActivity)
                            if (loginUtente != null && loginUtente.startsWith("KDS_")) {
                                creaKDS()
                            }
                            loadHomeFragment()
                            sendConfig()
                        }
                    } else {
                        // A missing body, which Retrofit returns for non-success HTTP statuses,
                        // shows an authentication error but does not open settings.
                        val message = getString(R.string.err_auth_error)
                        AnimationUtil.showErrorSnackBar(rootView, message)
                    }
                    QcLog.v(TAG, "-- RegistraDevice response: $response")
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call<Rec_Response?>, t: Throwable) {
                try {
                    hideOverlay()
                    val message = getString(R.string.err_connection_error)
                    AnimationUtil.showErrorSnackBar(rootView, message)
                    QcLog.v(TAG, "-- RegistraDevice response failure")
                    loadStartActivity()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Runs for every request code and result code, including a cancelled settings screen. It drops
     * both fragment references, recreates the home screen from the login now saved in preferences,
     * and restarts the whole data chain.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.v(TAG, "-- onActivityResult")
        mHomeFrag = null
        mHomeFragKDS = null
        if (requestCode == SettingsActivity.REQUEST_SETTINGS) {
            Log.v(TAG, "-- onActivityResult with code: $requestCode")
        }
        // CHECK IF UTENTE IS STANDARD OR COOK
        val loginUtente = Util.getStringFromSharedPref(Constants.SHARED_LOGIN, this)
        if (loginUtente != null && loginUtente.startsWith("KDS_")) {
            creaKDS()
        }
        loadHomeFragment()
        sendConfig()
    }

    /**
     * Entry point of the data chain. When isTest is exactly false it uses the network; when isTest
     * is true, or SessionManager is null, it reads from assets after a 100 ms delay posted on
     * mHandler.
     */
    fun sendConfig() {
        val recreate = isOnRecreate
        Log.v(TAG, "-- isOnRecreate(): $recreate")
        if (!recreate) {
            val sessionManager = SessionManager.instance(this)
            if (sessionManager?.isTest == false) {
                sendConfigFromNetwork()
            } else {
                mHandler.postDelayed({ sendConfigFromAssets() }, 100)
            }
        }
    }

    /**
     * Reads the bundled configuration and passes it to the attached fragments. It then sets the
     * current sala, the table count and a list of placeholder printers, and continues with
     * sendReparti. A QCException while reading the configuration or finding the sala ends the
     * chain here.
     */
    private fun sendConfigFromAssets() {
        var responseSala: String? = null
        var cucina = 0
        var currentSala: Sala? = null
        var response: Rec_SendConfigResponse? = null
        try {
            Log.v(TAG, "-- sendConfigFromAssets")
            val dataManager = DataManager.instance(this)
            response = dataManager?.readConfigFromAssets()
            if (response != null) {
                if (mHomeFrag != null) {
                    if (!mHomeFrag!!.isDetached()) {
                        mHomeFrag!!.onConfigLoaded(response)
                    }
                }
            }
            if (response != null) {
                if (mHomeFragKDS != null) {
                    if (!mHomeFragKDS!!.isDetached()) {
                        mHomeFragKDS!!.onConfigLoaded(response)
                        // cucina records that the KDS fragment took the configuration; it selects
                        // the WAITER placeholder list below.
                        cucina = 1
                    }
                }
            }
            if (response != null) {
                responseSala = response.numSelSala
            }
            // The sala is looked up from the raw numSelSala; the normalisation below only changes
            // the value used for the table count.
            currentSala = VelnoZaUtil.findSalaById(responseSala, this)
        } catch (e: QCException) {
            e.printStackTrace()
            return
        }
        try {
            // Both branches store the same sala and differ only in responseSala. Null or a value
            // above 1 is kept, while 0, 1 or a negative number becomes "1". A non-numeric value
            // makes toInt throw, and the catch also uses "1". Example: "3" stays "3", "abc"
            // becomes "1".
            if (responseSala == null || responseSala.toInt() > 1) {
                SessionManager.instance(this)?.currentSala = currentSala
            } else {
                SessionManager.instance(this)?.currentSala = currentSala
                responseSala = "1"
            }
        } catch (t: Throwable) {
            try {
                SessionManager.instance(this)?.currentSala = currentSala
                responseSala = "1"
            } catch (e: QCException) {
                e.printStackTrace()
                return
            }
        }
        try {
            // With responseSala null the table count comes out as 0; see
            // evaluateNumeroTavoliXSala.
            evaluateNumeroTavoliXSala(response!!, responseSala)
            val lista: ArrayList<String> = ArrayList()
            // Assets carry no printer names, so fixed labels are used: nine WAITER entries for the
            // KDS fragment and twelve PRINTER entries otherwise. Unlike the lists from
            // setPrinters, these are not padded to 13.
            if (cucina == 1) {
                lista.add("WAITER 1")
                lista.add("WAITER 2")
                lista.add("WAITER 3")
                lista.add("WAITER 4")
                lista.add("WAITER 5")
                lista.add("WAITER 6")
                lista.add("WAITER 7")
                lista.add("WAITER 8")
                lista.add("WAITER 9")
            } else {
                lista.add("PRINTER 1")
                lista.add("PRINTER 2")
                lista.add("PRINTER 3")
                lista.add("PRINTER 4")
                lista.add("PRINTER 5")
                lista.add("PRINTER 6")
                lista.add("PRINTER 7")
                lista.add("PRINTER 8")
                lista.add("PRINTER 9")
                lista.add("PRINTER 10")
                lista.add("PRINTER 11")
                lista.add("PRINTER 12")
            }
            SessionManager.instance(this)?.listStampanti = lista
            // Continues the chain; sendReparti chooses between assets and network again from
            // isTest.
            sendReparti()
        } catch (e: QCException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the overlay that covers the whole network chain; any failing step hides it, and so
     * does the arrival of the tables reply. Every request in the chain sends NOLOGIN as the login,
     * together with the saved password, the UUID and the session language.
     */
    fun sendConfigFromNetwork() {
        Log.v(TAG, "-- sendConfigFromNetwork")
        showOverlay()
        try {
            val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, this)
            val curLang = SessionManager.instance(this)?.getCurLang()
            val service = ServerApi.Factory.create(this)
            if (service == null) {
                hideOverlay()
                return
            }
            val request = Rec_MessageBase()
            request.comando = Constants.CMD_SEND_CONFIG
            request.login = "NOLOGIN"
            request.password = password
            request.language = curLang
            val uid =  Util.getStringFromSharedPref(Constants.SHARED_UUID, this)
            request.uID = uid
            val call = service.sendConfig(request)
            call?.enqueue(object : Callback<Rec_SendConfigResponse?> {
                override fun onResponse(
                        call: Call<Rec_SendConfigResponse?>,
                        response: Response<Rec_SendConfigResponse?>) {
                    val body = response.body()
                    if (body != null) {
                        var menuPredefinito = body.menuPredefinito
                        val sessionManager = SessionManager.instance(this@MainActivity)
                        val mCurrentSala  = sessionManager?.currentSala
                        // A configuration without a usable default menu (null, empty or -1) counts
                        // as an error and ends the chain here.
                        if (menuPredefinito == null || menuPredefinito.length == 0 || menuPredefinito == "-1") {
                            hideOverlay()
                            val message = getString(R.string.err_generic_error)
                            AnimationUtil.showErrorSnackBar(rootView, message)
                            Log.v(TAG, "-- <MainActivity> sendConfig error")
                        } else {
                            Log.v(TAG, "-- <MainActivity> sendConfig ok: $response")
                            val sessionManager = SessionManager.instance(this@MainActivity)
                            // The whole reply becomes the session config before the fragments are
                            // told or any later step runs.
                            sessionManager?.config = body
                            // The login name from the server overwrites SHARED_LOGIN, which
                            // decides whether the KDS screen is used on the next start or return
                            // from settings. The name is also shown in the header TextView; any
                            // failure, such as a missing view, is ignored.
                            try {
                                // AGGIUNGE NOME LOGIN
                                Util.addToSharedPref(Constants.SHARED_LOGIN, body.nomeLogin, this@MainActivity)
                                (rootView?.findViewById<View>(R.id.frag_home_Link_And_Login) as TextView).text =
                                    "[ "+ body.nomeLogin + " ]   -   " + getString(R.string.msg_link_quick_2)
                            } catch (e: Throwable) {
                            }
                            // The article groups and note length are saved to preferences; a
                            // failure is ignored, so the chain continues.
                            try {
                                // AGGIUNGE GRUPPI ARTICOLI
                                Util.addToSharedPref(Constants.SHARED_GRUPPIARTICOLI, body.gruppiArticoli, this@MainActivity)
                                Util.addToSharedPref(Constants.SHARED_LENNOTE, body.lengthNote, this@MainActivity)
                            } catch (e: Throwable) {
                            }
                            if (mHomeFrag != null) {
                                if (!mHomeFrag!!.isDetached()) {
                                    mHomeFrag!!.onConfigLoaded(body)
                                }
                            }
                            // IMPOSTA LA SALA SELEZIONATA
                            var responseSala = body.numSelSala
                            val mCurrentSalaID = mCurrentSala?.idSala.toString()
                            var cucina = 0
                            // For an attached KDS fragment the selected sala is forced to "0".
                            // Sala "0" is then looked up, and normalisation turns it into "1", so
                            // tables are counted with the sala 1 total.
                            if (mHomeFragKDS != null) {
                                if (!mHomeFragKDS!!.isDetached()) {
                                    mHomeFragKDS!!.onConfigLoaded(body)
                                    responseSala = "0"
                                    cucina = 1
                                }
                            }
                            // Same rule as in sendConfigFromAssets: the lookup uses the value
                            // before normalisation. Afterwards null or a value above 1 is kept,
                            // and 0, 1, negative numbers and non-numbers become "1" for the table
                            // count.
                            val currentSala = VelnoZaUtil.findSalaById(responseSala, this@MainActivity)
                            try {
                                if (responseSala == null || responseSala.toInt() > 1) {
                                    SessionManager.instance(this@MainActivity)?.currentSala = currentSala
                                } else {
                                    SessionManager.instance(this@MainActivity)?.currentSala = currentSala
                                    responseSala = "1"
                                }
                            } catch (t: Throwable) {
                                SessionManager.instance(this@MainActivity)?.currentSala = currentSala
                                responseSala = "1"
                            }
                            // IMPOSTA I NUMERI TAVOLO IN BASE ALLA SALA SELEZIONATA
                            evaluateNumeroTavoliXSala(body, responseSala)
                            // Printer names arrive as single joined strings that setPrinters and
                            // setPrintersPreconto split and pad; a null or empty string leaves the
                            // previous session list in place.
                            var strListaStampanti = body.nomiStampanti
                            var strListaStampantiPreconto = body.nomiStampantiPreconto
                            setPrinters(strListaStampanti)
                            try {
                                setPrintersPreconto(strListaStampantiPreconto)
                            } catch (t: Throwable) {
                            }
                            // The beep flag changes only when the KDS fragment took the
                            // configuration; any value other than exactly S, including null, turns
                            // it off.
                            if (cucina == 1) {
                                val beepStampanti =  body.beepStampanti
                                if (beepStampanti == "S") {
                                    SessionManager.instance(this@MainActivity)?.isBeepOnComanda = true
                                } else {
                                    SessionManager.instance(this@MainActivity)?.isBeepOnComanda = false
                                }
                            }
                            // Reparti are requested only after the configuration is stored and the
                            // sala chosen, because the later tables request sends the current
                            // sala's id.
                            sendReparti()
                        }
                    } else {
                        hideOverlay()
                        val message = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(rootView, message)
                        Log.v(TAG, "-- <MainActivity> sendConfig error")
                    }
                }

                override fun onFailure(call: Call<Rec_SendConfigResponse?>, t: Throwable) {
                    hideOverlay()
                    val message = getString(R.string.err_connection_error)
                    AnimationUtil.showErrorSnackBar(rootView, message)
                    QcLog.v(TAG, "-- sendConfig response failure")
                }
            })
        } catch (e: Exception) {
            // An exception while building or enqueueing the request ends with the same connection
            // error as a transport failure.
            hideOverlay()
            val message = getString(R.string.err_connection_error)
            AnimationUtil.showErrorSnackBar(rootView, message)
            QcLog.v(TAG, "-- sendConfig response failure")
        }
    }

    /**
     * Maps sala "1" to "10" to the matching totaleTavoliNN field and stores its integer value as
     * numTavoliCurrentSala. Example: "3" with totaleTavoli03 equal to 24 stores 24, and "11" or a
     * null sala stores 0.
     */
    private fun evaluateNumeroTavoliXSala(response: Rec_SendConfigResponse, responseSala: String?) {
        var totaleTavoli: String? = "0"
        totaleTavoli = if (responseSala != null) {
            when (responseSala) {
                "1" -> response.totaleTavoli01
                "2" -> response.totaleTavoli02
                "3" -> response.totaleTavoli03
                "4" -> response.totaleTavoli04
                "5" -> response.totaleTavoli05
                "6" -> response.totaleTavoli06
                "7" -> response.totaleTavoli07
                "8" -> response.totaleTavoli08
                "9" -> response.totaleTavoli09
                "10" -> response.totaleTavoli10
                else -> "0"
            }
        } else {
            "0"
        }
        var numeroTavoli: Int? = 0
        // A non-numeric total throws; the exception is printed and 0 is stored. A null total skips
        // toInt through the safe call, so null is stored.
        try {
            numeroTavoli = totaleTavoli?.toInt()
        } catch (e: Throwable) {
            numeroTavoli = 0
            e.printStackTrace()
        }
        Log.v(TAG, "-- evaluateNumeroTavoliXSala: " + numeroTavoli)
        SessionManager.instance(this)?.numTavoliCurrentSala = numeroTavoli
    }

    /**
     * In network mode reparti are requested first, then segmenti and articoli; in asset mode
     * reparti and segmenti are read together before articoli. A null SessionManager counts as
     * asset mode.
     */
    fun sendReparti() {
        val sessionManager = SessionManager.instance(this)
        if (sessionManager?.isTest == false) {
            sendRepartiSegmentiFromNetwork()
        } else {
            sendRepartiSegmentiFromAssets()
        }
    }

    /**
     * In this mode the fragments get reparti and segmenti in one step, read synchronously, before
     * sendArticoli continues the chain.
     */
    private fun sendRepartiSegmentiFromAssets() {
        try {
            Log.v(TAG, "-- sendRepartiSegmentiFromAssets")
            val dataManager = DataManager.instance(this)
            val response: Rec_SendRepartiResponse? = dataManager?.readRepartiFromAssets()
            // setMenuAndReparti reads reparti from SessionManager, so they must be stored first.
            SessionManager.instance(this)?.reparti = response
            // Crea liste da Reparti
            setMenuAndReparti()
            if (mHomeFrag != null) {
                if (!mHomeFrag!!.isDetached()) {
                    mHomeFrag!!.onRepartiLoaded(response)
                }
            }
            if (mHomeFragKDS != null) {
                if (!mHomeFragKDS!!.isDetached()) {
                    mHomeFragKDS!!.onRepartiLoaded(response)
                }
            }
            var responseSegmenti: Rec_SendSegmentiResponse? = null
            if (dataManager != null) {
                responseSegmenti = dataManager.readSegmentiFromAssets()
            }
            // Likewise stored first, because setSegmenti builds its list from the session copy.
            SessionManager.instance(this)?.segmenti = responseSegmenti
            setSegmenti()
            if (mHomeFrag != null) {
                if (!mHomeFrag!!.isDetached()) {
                    mHomeFrag!!.onSegmentiLoaded(responseSegmenti)
                }
            }
            if (mHomeFragKDS != null) {
                if (!mHomeFragKDS!!.isDetached()) {
                    mHomeFragKDS!!.onSegmentiLoaded(responseSegmenti)
                }
            }
            // Passes an empty extra, which asset mode does not use.
            sendArticoli("")
        } catch (e: QCException) {
            e.printStackTrace()
        }
    }

    /**
     * Requests reparti over the network; a missing body or an empty reparti list stops the chain
     * with a generic error and hides the overlay.
     */
    fun sendRepartiSegmentiFromNetwork() {
        Log.v(TAG, "-- sendRepartiSegmentiFromNetwork")
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, this)
        val curLang = SessionManager.instance(this)?.getCurLang()
        val service = ServerApi.Factory.create(this)
        if (service == null) {
            hideOverlay()
            return
        }
        val request = Rec_MessageBase()
        request.comando = Constants.CMD_SEND_REPARTI
        request.login = "NOLOGIN"
        request.password = password
        request.language = curLang
        val uid =  Util.getStringFromSharedPref(Constants.SHARED_UUID, this)
        request.uID = uid
        val call = service.sendReparti(request)
        call?.enqueue(object : Callback<Rec_SendRepartiResponse?> {
            override fun onResponse(
                    call: Call<Rec_SendRepartiResponse?>,
                    response: Response<Rec_SendRepartiResponse?>) {
                val body = response.body()
                if (body != null) {
                    var reparti = body.reparti
                    if (reparti == null || reparti.size == 0) {
                        hideOverlay()
                        val message = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(rootView, message)
                        Log.v(TAG, "-- <MainActivity> sendReparti error")
                    } else {
                        Log.v(TAG, "-- <MainActivity> sendReparti ok: $response")
                        val sessionManager = SessionManager.instance(this@MainActivity)
                        sessionManager?.reparti = body
                        // Crea liste da Reparti
                        setMenuAndReparti()
                        // Segmenti and articoli are requested together, so their replies can
                        // arrive in either order; a segmenti failure shows an error but does not
                        // stop articoli and tables.
                        sendSegmenti()
                        sendArticoli("")
                    }
                } else {
                    hideOverlay()
                    val message = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(rootView, message)
                    Log.v(TAG, "-- <MainActivity> sendReparti error")
                }
            }

            override fun onFailure(call: Call<Rec_SendRepartiResponse?>, t: Throwable) {
                hideOverlay()
                val message = getString(R.string.err_connection_error)
                AnimationUtil.showErrorSnackBar(rootView, message)
                QcLog.v(TAG, "-- sendReparti response failure " + t.message)
            }
        })
    }

    /**
     * Unlike reparti and articoli, an empty segmenti list is accepted; only a null list or a
     * missing body counts as an error. On success the overlay stays up, because the tables reply
     * clears it.
     */
    fun sendSegmenti() {
        Log.v(TAG, "-- sendSegmentiFromNetwork")
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, this)
        val curLang = SessionManager.instance(this)?.getCurLang()
        val service = ServerApi.Factory.create(this)
        if (service == null) {
            hideOverlay()
            return
        }
        val request = Rec_MessageBase()
        request.comando = Constants.CMD_SEND_SEGMENTI
        request.login = "NOLOGIN"
        request.password = password
        request.language = curLang
        val uid =  Util.getStringFromSharedPref(Constants.SHARED_UUID, this)
        request.uID = uid
        val call = service.sendSegmenti(request)
        call?.enqueue(object : Callback<Rec_SendSegmentiResponse?> {
            override fun onResponse(
                    call: Call<Rec_SendSegmentiResponse?>,
                    response: Response<Rec_SendSegmentiResponse?>) {
                val body = response.body()
                if (body != null) {
                    var segmenti = body.segmenti

                    if (segmenti == null) {
                        hideOverlay()
                        val message = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(rootView, message)
                        Log.v(TAG, "-- <MainActivity> sendSegmenti error")
                    } else if (segmenti.size >= 0) {
                        Log.v(TAG, "-- <MainActivity> sendSegmenti ok: $response")
                        // The fragments get the new response before setSegmenti rebuilds
                        // listSegmenti from it.
                        SessionManager.instance(this@MainActivity)?.segmenti = body

                        if (mHomeFrag != null) {
                            if (!mHomeFrag!!.isDetached()) {
                                mHomeFrag!!.onSegmentiLoaded(body)
                            }
                        }
                        if (mHomeFragKDS != null) {
                            if (!mHomeFragKDS!!.isDetached()) {
                                mHomeFragKDS!!.onSegmentiLoaded(body)
                            }
                        }
                        // Crea liste da Segmenti
                        setSegmenti()
                    }
                } else {
                    hideOverlay()
                    val message = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(rootView, message)
                    Log.v(TAG, "-- <MainActivity> sendSegmenti error")
                }
            }

            override fun onFailure(call: Call<Rec_SendSegmentiResponse?>, t: Throwable) {
                hideOverlay()
                val message = getString(R.string.err_connection_error)
                AnimationUtil.showErrorSnackBar(rootView, message)
                QcLog.v(TAG, "-- sendSegmenti response failure")
            }
        })
    }

    /**
     * Splits on the literal separator #!#, which holds no regex metacharacters, drops trailing
     * empty pieces and pads with empty strings up to 13 entries. Example: "A#!#B#!#" gives A, B
     * and an empty piece; the empty piece is dropped and 11 blanks are added, making 13. A list
     * longer than 13 is kept whole.
     */
    private fun setPrinters(strListaStampanti: String?) {
        try {
            if (strListaStampanti == null || strListaStampanti.length == 0) {
                return
            }
            val listaStampanti: ArrayList<String> = ArrayList(Arrays.asList(
                    *strListaStampanti.split("#!#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            // Llena de vacios los elementos faltantes
            for (i in listaStampanti.size until 13) {
                listaStampanti.add("")
            }
            SessionManager.instance(this)?.listStampanti = listaStampanti
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Same splitting and padding as setPrinters, stored as listStampantiPreconto; any failure is
     * only printed.
     */
    private fun setPrintersPreconto(strListaStampantiPreconto: String?) {
        try {
            if (strListaStampantiPreconto == null || strListaStampantiPreconto.length == 0) {
                return
            }
            val listaStampantiPreconto: ArrayList<String> = ArrayList(Arrays.asList(
                    *strListaStampantiPreconto.split("#!#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            // Llena de vacios los elementos faltantes
            for (i in listaStampantiPreconto.size until 13) {
                listaStampantiPreconto.add("")
            }
            SessionManager.instance(this)?.listStampantiPreconto = listaStampantiPreconto
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Keeps only segmenti that are enabled and have a target desk that is not blank; trimming with
     * it <= ' ' also removes control characters. If the session has no segmenti, listSegmenti is
     * left as it was; an empty list stores an empty result.
     */
    private fun setSegmenti() {
        val listSegmenti: MutableList<SegmentiWrapper> =
                ArrayList()
        val sessionManager = SessionManager.instance(this)
        val segmenti = sessionManager?.segmenti
        if (segmenti != null) {
            val listOfSegmenti = segmenti.segmenti
            if (listOfSegmenti != null && listOfSegmenti.size > 0) {
                for (i in listOfSegmenti.indices) {
                    val lista = listOfSegmenti[i]
                    val deskTarget = lista.targetDesk
                    if (lista.enable && deskTarget != null) {
                        if (deskTarget.trim { it <= ' ' }.length > 0) {
                            val segmentiWrapper = SegmentiWrapper(
                                    lista.idSegmeto, lista.id, lista.targetDesk, lista.enable)
                            listSegmenti.add(segmentiWrapper)
                            Log.v(TAG, "-- SegmentiWrapper: " + segmentiWrapper.getdeskTarget())
                        }
                    }
                }
            }
            SessionManager.instance(this)?.listSegmenti = listSegmenti
        }
    }

    /**
     * Builds the derived lists that the session keeps from the stored reparti, together with a
     * fixed list of seats.
     */
    private fun setMenuAndReparti() {
        val listReparti: MutableList<RepartiWrapper> = ArrayList()
        val listMenu: MutableList<MenuWrapper> = ArrayList()
        val listNumPosto: MutableList<NumPostoWrapper> = ArrayList()
        val listaNumeriInizio: MutableList<String> = ArrayList()
        val listaDeskUnite: MutableList<String> = ArrayList()
        val listaNomiUnite: MutableList<String> = ArrayList()
        // Seats 1 to 20 are each labelled with the label_posto text, a space and the number; this
        // list is stored only when reparti are present.
        for (i2 in 1..20) {
            val menuWrapper: NumPostoWrapper = NumPostoWrapper(i2, getString(R.string.label_posto) + " " + i2)
            listNumPosto.add(menuWrapper)
            Log.v(TAG, "-- NumPostoWrapper: " + R.string.label_posto + " " + i2)
        }
        val sessionManager = SessionManager.instance(this)
        val reparti = sessionManager?.reparti
        // The default half-portion quantity. Any reparto with a positive qtyMezzaPorzione
        // overrides it, so the last such reparto in list order wins; for example, values 0, 0.3
        // and 0.25 give 0.25.
        var qtaMezzaPorzione = 0.5
        if (reparti != null) {
            val listOfReparti = reparti.reparti
            if (listOfReparti != null && listOfReparti.size > 0) {
                for (i in listOfReparti.indices) {
                    val lista = listOfReparti[i]
                    var numero = -1

                    val numeroStr: String?
                    numeroStr = lista.numero?.trim { it <= ' ' }
                    // numero stays -1 when the reparto number is null or blank after trimming.
                    if (numeroStr != null && numeroStr.length > 0) {
                        numero = numeroStr.toInt()
                    }

                    val menuDesk: String? = lista.menuDesk
                    if (menuDesk != null) {
                        // A reparto enters the menu list only when menuDesk is not blank, whether
                        // or not it also enters the reparti list.
                        if (menuDesk.trim { it <= ' ' }.length > 0) {
                            val menuWrapper = MenuWrapper(
                                    lista.numero, lista.menuDesk, numero)
                            listMenu.add(menuWrapper)
                            Log.v(TAG, "-- MenuWrapper: " + menuWrapper.toString2())
                        }
                    }
                    if (lista.qtyMezzaPorzione > 0) {
                        qtaMezzaPorzione = lista.qtyMezzaPorzione
                    }
                    val desk = lista.desk
                    if (desk != null) {
                        // numInizio is added exactly when a RepartiWrapper is, so listReparti and
                        // numeriInizioSala keep matching indexes.
                        if (desk.trim { it <= ' ' }.length > 0) {
                            val repartiWrapper = RepartiWrapper(
                                    lista.numero, lista.desk, numero)
                            listReparti.add(repartiWrapper)

                            // LISTA NUMERI INIZIO SALA
                            val numInizio = lista.numInizio!!
                            listaNumeriInizio.add(numInizio)
                        }
                    }

                    // LISTE CON UNITE
                    val deskUnita: String? = lista.deskUnita
                    // The united lists take every reparto with a non-null value, without the blank
                    // check used above, so their indexes need not match listReparti.
                    if (deskUnita != null) {
                        listaDeskUnite.add(deskUnita)
                    }
                    val nomeUnito: String? = lista.listaNomiUnita
                    if (nomeUnito != null) {
                        listaNomiUnite.add(nomeUnito)
                    }
                }
            }
            // When reparti is null nothing here is stored and the previous session lists remain;
            // an empty reparti list stores empty lists together with the seat list.
            SessionManager.instance(this)?.listMenu = listMenu
            SessionManager.instance(this)?.listReparti = listReparti
            SessionManager.instance(this)?.numeriInizioSala = listaNumeriInizio
            // LISTE CON UNITE
            SessionManager.instance(this)?.deskUnita = listaDeskUnite
            SessionManager.instance(this)?.listaNomiUnita = listaNomiUnite
            // QTA MEZZA PORZIONE
            SessionManager.instance(this)?.setQtaMezzaPorzione(qtaMezzaPorzione)
            SessionManager.instance(this)?.setmListNumPosto(listNumPosto)
        }
    }

    /**
     * sExtra goes into the network request as extra1; asset mode ignores it.
     */
    fun sendArticoli(sExtra: String) {
        val sessionManager = SessionManager.instance(this)
        if (sessionManager?.isTest == false) {
            sendArticoliFromNetwork(sExtra)
        } else {
            sendArticoliFromAssets()
        }
    }

    /**
     * Stores whatever DataManager returns, or null when there is no DataManager, passes it to the
     * attached fragments and continues with sendTavoli.
     */
    private fun sendArticoliFromAssets() {
        try {
            Log.v(TAG, "-- sendArticoliFromAssets")
            val dataManager = DataManager.instance(this)
            var response: Rec_SendArticoliResponse? = null
            if (dataManager != null) {
                response = dataManager.readArticoliFromAssets()
            }
            SessionManager.instance(this)?.articoli = response
            if (mHomeFrag != null) {
                if (!mHomeFrag!!.isDetached()) {
                    mHomeFrag!!.onArticoliLoaded(response)
                }
            }
            if (mHomeFragKDS != null) {
                if (!mHomeFragKDS!!.isDetached()) {
                    mHomeFragKDS!!.onArticoliLoaded(response)
                }
            }
            sendTavoli("")
        } catch (e: QCException) {
            e.printStackTrace()
        }
    }

    /**
     * ordinaBy is saved as ORDER_BY before the list is checked, so it is updated even when the
     * reply is then rejected for having no articoli.
     */
    fun sendArticoliFromNetwork(sExtra: String) {
        Log.v(TAG, "-- sendConfigFromNetwork")
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, this)
        val curLang = SessionManager.instance(this)?.getCurLang()
        val service = ServerApi.Factory.create(this)
        if (service == null) {
            hideOverlay()
            return
        }
        val request = Rec_MessageBase()
        request.comando = Constants.CMD_SEND_ARTICOLI
        request.login = "NOLOGIN"
        request.password = password
        request.language = curLang
        request.extra1 = sExtra
        val uid =  Util.getStringFromSharedPref(Constants.SHARED_UUID, this)
        request.uID = uid
        val call = service.sendArticoli(request)
        call?.enqueue(object : Callback<Rec_SendArticoliResponse?> {
            override fun onResponse(
                    call: Call<Rec_SendArticoliResponse?>,
                    response: Response<Rec_SendArticoliResponse?>) {
                val body = response.body()
                if (body != null) {
                    val articoli = body.articoli

                    val sessionManager = SessionManager.instance(this@MainActivity)
                    sessionManager?.ORDER_BY = body.ordinaBy
                    val abbinamentoVar = body.abbinamentoVariazioni
                    Log.v(TAG, "-- <MainActivity> sendArticoli articoli: $articoli")
                    // A missing or empty articoli list ends the chain here, so tables are
                    // requested only after articoli have arrived.
                    if (articoli == null || articoli.size == 0) {
                        hideOverlay()
                        val message = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(rootView, message)
                        Log.v(TAG, "-- <MainActivity> sendArticoli error")
                    } else {
                        Log.v(TAG, "-- <MainActivity> sendArticoli ok: $response")
                        SessionManager.instance(this@MainActivity)?.articoli = body

                        if (mHomeFrag != null) {
                            if (!mHomeFrag!!.isDetached()) {
                                mHomeFrag!!.onArticoliLoaded(body)
                            }
                        }
                        if (mHomeFragKDS != null) {
                            if (!mHomeFragKDS!!.isDetached()) {
                                mHomeFragKDS!!.onArticoliLoaded(body)
                            }
                        }
                        sendTavoli("")
                    }
                } else {
                    hideOverlay()
                    val message = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(rootView, message)
                    Log.v(TAG, "-- <MainActivity> sendArticoli error")
                }
            }

            override fun onFailure(call: Call<Rec_SendArticoliResponse?>, t: Throwable) {
                t.printStackTrace()
                hideOverlay()
                val message = getString(R.string.err_connection_error)
                AnimationUtil.showErrorSnackBar(rootView, message)
                QcLog.v(TAG, "-- sendArticoli response failure")
            }
        })
    }

    /**
     * Last step of the chain; reloadData also calls it on its own for a tables-only refresh.
     */
    fun sendTavoli(sExtra: String) {
        val sessionManager = SessionManager.instance(this)
        if (sessionManager?.isTest == false) {
            sendTavoliFromNetwork(sExtra)
        } else {
            sendTavoliFromAssets()
        }
    }

    /**
     * No tables are read from assets. Each attached fragment receives null and isReloadRequired is
     * set, so onStart schedules a reload, which reloadData carries out only when isTest is false.
     */
    fun sendTavoliFromAssets() {
        Log.v(TAG, "-- sendTavoliFromAssets")
        if (mHomeFrag != null) {
            if (!mHomeFrag!!.isDetached()) {
                mHomeFrag!!.onTavoliLoaded(null)
                isReloadRequired = true
            }
        }
        if (mHomeFragKDS != null) {
            if (!mHomeFragKDS!!.isDetached()) {
                mHomeFragKDS!!.onTavoliLoaded(null)
                isReloadRequired = true
            }
        }
    }

    /**
     * Shows the overlay itself because it can also run alone from reloadData.
     */
    fun sendTavoliFromNetwork(sExtra: String) {
        Log.v(TAG, "-- sendTavoliFromNetwork")
        showOverlay()
        val password = Util.getStringFromSharedPref(Constants.SHARED_PASSWORD, this)
        val curLang = SessionManager.instance(this)?.getCurLang()
        val service = ServerApi.Factory.create(this)
        if (service == null) {
            hideOverlay()
            return
        }
        val request = Rec_MessageBase()
        request.comando = Constants.CMD_SEND_TAVOLI
        request.login = "NOLOGIN"
        request.password = password
        request.language = curLang
        request.extra1 = sExtra
        val uid =  Util.getStringFromSharedPref(Constants.SHARED_UUID, this)
        request.uID = uid
        val sessionManager = SessionManager.instance(this)
        val currentSala = sessionManager?.currentSala
        try {
            // With no current sala, the safe call gives null and toString turns it into the text
            // null, so the request is still sent with that value; tavolo is always "0" here.
            request.sala = currentSala?.idSala.toString()
            request.tavolo = "0"
        } catch (e: Throwable) {
            e.printStackTrace()
            hideOverlay()
            return
        }
        val call = service.sendTavoli(request)
        call?.enqueue(object : Callback<Rec_SendTavoliResponse?> {
            override fun onResponse(
                    call: Call<Rec_SendTavoliResponse?>,
                    response: Response<Rec_SendTavoliResponse?>) {
                // Hidden first, so that every reply clears the overlay, including an empty one or
                // one without a body.
                hideOverlay()
                val body =  response?.body()
                if (body != null) {
                    val tavoli = body.tavoli
                    Log.v(TAG, "-- <MainActivity> sendTavoli tavoli: $tavoli")
                    // A missing or empty table list shows an error; the session tables and the
                    // fragments keep their previous data.
                    if (tavoli == null || tavoli.size == 0) {
                        val message = getString(R.string.err_generic_error)
                        AnimationUtil.showErrorSnackBar(rootView, message)
                        Log.v(TAG, "-- <MainActivity> sendTavoli error")
                    } else {
                        Log.v(TAG, "-- <MainActivity> sendTavoli ok: $body")
                        val sessionManager = SessionManager.instance(this@MainActivity)
                        // Stored in the session before any fragment is told.
                        sessionManager?.tavoli = body
                        if (mHomeFrag != null) {
                            if (!mHomeFrag!!.isDetached()) {
                                // PASSANDO L'ID CATEGORIA DI DEFAULT
                                val catDefault = response?.body()?.catDefault
                                // The default category and menu from this reply are saved only
                                // when the HomeFragment is attached; a KDS-only screen leaves them
                                // unchanged.
                                Util.addToSharedPref(Constants.SHARED_CATPREDEFINITA, catDefault, this@MainActivity)

                                // PASSANDO L'ID MENU DI DEFAULT
                                Util.addToSharedPref(Constants.SHARED_MENUPREDEFINITO, response?.body()?.menuDefault, this@MainActivity)
                                mHomeFrag!!.onTavoliLoaded(body)
                                // Clearing the flag stops onStart from scheduling another tables
                                // reload.
                                isReloadRequired = false
                            }
                        }
                        if (mHomeFragKDS != null) {
                            if (!mHomeFragKDS!!.isDetached()) {
                                mHomeFragKDS!!.onTavoliLoaded(body)
                                isReloadRequired = false
                            }
                        }
                    }
                } else {
                    val message = getString(R.string.err_generic_error)
                    AnimationUtil.showErrorSnackBar(rootView, message)
                    Log.v(TAG, "-- <MainActivity> sendTavoli error")
                }
            }

            override fun onFailure(call: Call<Rec_SendTavoliResponse?>, t: Throwable) {
                t.printStackTrace()
                hideOverlay()
                val message = getString(R.string.err_connection_error)
                AnimationUtil.showErrorSnackBar(rootView, message)
                QcLog.v(TAG, "-- sendTavoli response failure")
            }
        })
    }
}
