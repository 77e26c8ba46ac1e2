/*
 * Holds the app's shared session state: server response objects, lists built from them, the
 * current room, table and customer, printer lists and assorted settings. One instance is created
 * lazily through instance(), and the context passed on that first call is kept for preference,
 * resource and Wi-Fi lookups. The language comes from the "settings" preferences or else the
 * device locale, and every getCurLang call passes it on to DataManager. Only instance creation is
 * synchronized; all other state is plain mutable properties.
 */
package it.velnoza.velnoza.manager

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.bean.Clienti
import it.velnoza.velnoza.bean.ClientiWrapper
import it.velnoza.velnoza.bean.MenuWrapper
import it.velnoza.velnoza.bean.NumPostoWrapper
import it.velnoza.velnoza.bean.Rec_SendArticoliResponse
import it.velnoza.velnoza.bean.Rec_SendConfigResponse
import it.velnoza.velnoza.bean.Rec_SendRepartiResponse
import it.velnoza.velnoza.bean.Rec_SendRicercaElencoClientiResponse
import it.velnoza.velnoza.bean.Rec_SendSegmentiResponse
import it.velnoza.velnoza.bean.Rec_SendTavoliResponse
import it.velnoza.velnoza.bean.RepartiWrapper
import it.velnoza.velnoza.bean.Sala
import it.velnoza.velnoza.bean.SegmentiWrapper
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.util.Util
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException

class SessionManager (ctx : Context? ) {

    private val TAG = "SessionManager"
    private var mCtx: Context? = null
    var config: Rec_SendConfigResponse? = null
    var reparti: Rec_SendRepartiResponse? = null
    var articoli: Rec_SendArticoliResponse? = null
    var segmenti: Rec_SendSegmentiResponse? = null
    var clienti: Rec_SendRicercaElencoClientiResponse? = null
    var tavoli: Rec_SendTavoliResponse? = null
    var currentCliente: Clienti? = null
    var currentSegmenti: ArrayList<String> = ArrayList()
    var listSale: List<Sala>? = null
    var listSegmenti: List<SegmentiWrapper> = ArrayList()
    var deskUnita: List<String>? = null
    var listReparti: List<RepartiWrapper> = ArrayList()
    var listMenu: List<MenuWrapper> = ArrayList()
    var listClienti: List<ClientiWrapper> = ArrayList()
    var numTavoliCurrentSala: Int? = 0
    var currentSala: Sala? = null
    var currentUscita: Int? = 1
    /** The order slot being edited (0: the current table) and that table. */
    var slot = 0
    var mCurrentTavolo: Tavolo? = null

    /**
     * Only slot 0 has an effect: it writes the code onto mCurrentTavolo when a table is set. Any
     * other slot value is ignored.
     */
    fun setCodiceCliente(codCliente: String?, slot: Int) {
        if (slot == 0) mCurrentTavolo?.codiceCliente = codCliente
    }
    var listStampanti = ArrayList<String>()
    var listStampantiPreconto = ArrayList<String>()
    var nota: String? = null
    var isBeepOnComanda = false
    var listNumPosto: List<NumPostoWrapper> = ArrayList()
        private set
    var listaNomiUnita: List<String>? = null
    var numeriInizioSala: List<String>? = null
    var tipoCoperto = "0"
        private set

    fun setmListNumPosto(mListNumPosto: List<NumPostoWrapper>) {
        listNumPosto = mListNumPosto
    }

    fun setTipocoperto(mTipoCoperto: String) {
        tipoCoperto = mTipoCoperto
    }

    @JvmField
    var ORDER_BY = "DESKART"
    var livelloCam: Int? = null
        private set

    /**
     * Integer.valueOf accepts only an optional sign and digits, so "12" sets 12, while "12a", "
     * 12" or "" all set 10.
     */
    fun setLivelloCam(sLivelloCam: String) {
        // falls back to level 10 when the value is not a number
        try {
            livelloCam = Integer.valueOf(sLivelloCam)
        } catch (e: NumberFormatException) {
            System.out.println("Could not parse " + e)
            livelloCam = 10
        }
    }

    companion object {
        private var __instance: SessionManager? = null

        @JvmStatic
        fun instance(context: Context?): SessionManager {
            synchronized(SessionManager::class.java) {
                if (__instance == null) {
                    __instance = SessionManager(context)
                    __instance!!.init()
                }
            }
            return __instance!!
        }
    }

    init {
        mCtx = ctx
    }

    var isTest = false
        set(test) {
            field = test
            Log.v(TAG, "-- <SessionManager> isTest: $test")
        }
    private var mCurLang: String? = null
    private var curLang: String? = null

    /**
     * A value found in preferences is cached in curLang. When nothing is stored, curLang stays
     * null, so preferences are read again on each call and the device language is used.
     */
    fun getCurLang(): String {
        if (curLang == null) {
            curLang =
                if (mCtx != null) mCtx!!.getSharedPreferences(
                    "settings",
                    Context.MODE_PRIVATE
                )?.getString(Constants.SHARED_LANG, null) else null
        }
        var lang = curLang
        if (lang == null) {
            lang = systemLanguage
        }
        // The !! throws NullPointerException if DataManager.instance returns null.
        val dataManager = DataManager.instance(mCtx)!!
        dataManager.SetLanguage(lang)
        return lang
    }

    /**
     * Stores the value in memory and in shared preferences, so later getCurLang calls return it
     * without another lookup.
     */
    fun setCurLang(lang: String?) {
        curLang = lang
        Util.addToSharedPref(Constants.SHARED_LANG, lang, mCtx)
        Log.v(TAG, "-- Current Lang: $mCurLang")
    }

    private val systemLanguage: String
        /**
         * Takes the language code of the first configured locale, for example "it". It needs a
         * non-null context.
         */
        private get() = mCtx!!.resources.configuration.locales[0].language
    val kdeServerPort: String
        get() = "8080"

    val localIpAddress: String
        @Throws(UnknownHostException::class)
        get() {
            val wifiMgr = if (mCtx != null) mCtx!!
                .getSystemService(Context.WIFI_SERVICE) as WifiManager else null
            // The !! throws NullPointerException when no context was given, because wifiMgr is
            // then null.
            val wifiInfo = wifiMgr!!.connectionInfo
            val ip = wifiInfo.ipAddress
            val ipAddress =
                InetAddress.getByAddress(BigInteger.valueOf(ip.toLong()).toByteArray()).hostAddress
            val ipArr = ipAddress.split(".").toTypedArray()
            // the address bytes come in reverse order, so the octets are swapped back
            val str = ipArr[3] + "." + ipArr[2] + "." + ipArr[1] + "." + ipArr[0]

            Log.i(TAG, "IP: $str")
            return str
        }

    var numItemsTavoli: String? = ""
    fun getQtaMezzaPorzione() : Double
    {
        return dQtaMezzaPorzione;
    }

    fun setQtaMezzaPorzione(qta: Double) {
        this.dQtaMezzaPorzione = qta
    }
    /**
     * Defaults to 0.5 and changes only through setQtaMezzaPorzione.
     */
    private var dQtaMezzaPorzione:Double = 0.5;
    /**
     * Empty; instance() calls it once, right after construction.
     */
    private fun init() {}
}
