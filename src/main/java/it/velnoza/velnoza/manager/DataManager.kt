/*
 * Keeps four JSON data sets (config, articoli, reparti, segmenti) under language-specific file
 * names, reads them from bundled assets and writes them to a folder on external storage.
 * SetLanguage sets the four name fields, and both the asset readers and the file getters use them,
 * so it must run before either to pick a language. A read goes through readFileFromAssets, then
 * BeanSerialiazer.json2Bean, then a cast to the response type. A save goes through
 * bean2JsonString, then a getXFile path under appConfDir, then FileUtil.writeFile; a shared
 * instance from instance() holds the Context that all of these use.
 */
package it.velnoza.velnoza.manager

import android.content.Context
import android.content.res.AssetManager
import android.os.Environment
import it.velnoza.velnoza.QCException
import it.velnoza.velnoza.bean.Rec_SendArticoliResponse
import it.velnoza.velnoza.bean.Rec_SendConfigResponse
import it.velnoza.velnoza.bean.Rec_SendRepartiResponse
import it.velnoza.velnoza.bean.Rec_SendSegmentiResponse
import it.velnoza.velnoza.util.BeanSerialiazer
import it.velnoza.velnoza.util.FileUtil
import it.velnoza.velnoza.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

class DataManager {
    /**
     * Set once by the constructor, and used by every read and save; when it is null, those calls
     * fail inside their own try or through the non-null assertion in readFileFromAssets.
     */
    private var ctx: Context? = null
    /**
     * These four names start as the defaults and are changed only by SetLanguage; the same name
     * serves as the asset name and the storage file name.
     */
    var CONFIG_FILE = "config.json"
    var ARTICOLI_FILE = "articoli.json"
    var REPARTI_FILE = "reparti.json"
    var SEGMENTI_FILE = "segmenti.json"

    /**
     * The folder name that appConfDir appends to the external storage root.
     */
    var APP_CONF_DIR = "VelnoZa"

    constructor(ctx: Context?) {
        this.ctx = ctx
    }

    /**
     * Resets all four names to the defaults first, so switching to an unknown code such as "de"
     * drops any earlier language suffix. Each check looks at a two-letter prefix, so at most one
     * block matches. For example, "pt_BR" uppercases to "PT_BR" and selects the _pt files, while
     * "it" selects config_it.json.
     */
    fun SetLanguage( lang: String ) {
        CONFIG_FILE = "config.json"
        ARTICOLI_FILE = "articoli.json"
        REPARTI_FILE = "reparti.json"
        SEGMENTI_FILE = "segmenti.json"
        if (lang.toUpperCase( Locale.getDefault()).startsWith("ES") ) {
            CONFIG_FILE = "config_es.json"
            ARTICOLI_FILE = "articoli_es.json"
            REPARTI_FILE = "reparti_es.json"
            SEGMENTI_FILE = "segmenti_es.json"
        }
        if (lang.toUpperCase( Locale.getDefault()).startsWith("PT") ) {
            CONFIG_FILE = "config_pt.json"
            ARTICOLI_FILE = "articoli_pt.json"
            REPARTI_FILE = "reparti_pt.json"
            SEGMENTI_FILE = "segmenti_pt.json"
        }
        if (lang.toUpperCase( Locale.getDefault()).startsWith("IT") ) {
            CONFIG_FILE = "config_it.json"
            ARTICOLI_FILE = "articoli_it.json"
            REPARTI_FILE = "reparti_it.json"
            SEGMENTI_FILE = "segmenti_it.json"
        }
        if (lang.toUpperCase( Locale.getDefault()).startsWith("FR") ) {
            CONFIG_FILE = "config_fr.json"
            ARTICOLI_FILE = "articoli_fr.json"
            REPARTI_FILE = "reparti_fr.json"
            SEGMENTI_FILE = "segmenti_fr.json"
        }
        if (lang.toUpperCase( Locale.getDefault()).startsWith("TK") ) {
            CONFIG_FILE = "config_tk.json"
            ARTICOLI_FILE = "articoli_tk.json"
            REPARTI_FILE = "reparti_tk.json"
            SEGMENTI_FILE = "segmenti_tk.json"
        }
        Log.v(TAG, "-- <DataManager> SetLanguage: " + lang)
    }

    /**
     * Holds this instance's lock during the whole write, so saves and path lookups on the shared
     * instance do not run at the same time.
     */
    @Synchronized
    fun saveReparti( reparti: Rec_SendRepartiResponse? ) {
        try { // write to file...
            val file = getRepartiFile(ctx)
            Log.v(TAG, "-- <DataManager> Updating Reparti: " + file)
            val jsonText = BeanSerialiazer.bean2JsonString(
                "json",
                reparti
            )
            // The non-null assertion throws if no file path was returned, and the catch blocks
            // below absorb it. Any failure here is printed and swallowed, so the caller cannot
            // tell whether the write happened.
            FileUtil.writeFile(file!!, jsonText.toByteArray(), FileUtil.IS_ENCRYPT, ctx )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun saveArticoli( articoli: Rec_SendArticoliResponse? ) {
        try { // write to file...
            val file = getArticoliFile(ctx)
            Log.v(TAG, "-- <DataManager> Updating Articoli: " + file)
            val jsonText = BeanSerialiazer.bean2JsonString(
                "json",
                articoli
            )
            FileUtil.writeFile(file!!, jsonText.toByteArray(), FileUtil.IS_ENCRYPT, ctx )

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Appends lines with no separator, so line breaks are dropped, which a JSON parser tolerates
     * outside string values. If the context is null or the open or a read fails, the exception is
     * absorbed and the text gathered so far is returned, which may be empty.
     */
    fun readFileFromAssets(fileName: String?, context: Context?): String {
        var `is`: InputStream? = null
        var isr: InputStreamReader? = null
        var br: BufferedReader? = null
        val sb = StringBuilder()
        try {
            `is` = context!!.resources.assets.open(fileName!!, AssetManager.ACCESS_RANDOM)
            isr = InputStreamReader(`is`)
            br = BufferedReader(isr)
            var line: String?
            while (br.readLine().also { line = it } != null) {
                sb.append(line)
            }
        } catch (e: Exception) {
            e.message
        } finally {
            // All three readers share a single try, so if one close throws, the closes after it
            // are skipped.
            try {
                isr?.close()
                `is`?.close()
                br?.close()
            } catch (e: Exception) {
                e.message
            }
        }
        return sb.toString()
    }

    /**
     * Read Config File from assets
     * @return Config
     */
    @Throws(QCException::class)
    fun readConfigFromAssets(): Rec_SendConfigResponse {
        // Depends on the name chosen by SetLanguage; if that asset is missing, readFileFromAssets
        // returns an empty string and parsing starts from that.
        val configString = readFileFromAssets(CONFIG_FILE, ctx)
        val config = BeanSerialiazer.json2Bean(
            "json", configString, Rec_SendConfigResponse::class.java
        )
        // Casting to a non-null type means a null parse result throws here instead of being
        // returned.
        return config as Rec_SendConfigResponse
    }

    /**
     * Read Articoli File from assets
     * @return Articoli
     */
    @Throws(QCException::class)
    fun readArticoliFromAssets(): Rec_SendArticoliResponse {
        val articoliString = readFileFromAssets(ARTICOLI_FILE, ctx)
        val articoli = BeanSerialiazer.json2Bean(
            "json", articoliString, Rec_SendArticoliResponse::class.java
        )
        return articoli as Rec_SendArticoliResponse
    }

    /**
     * Read Reparti File from assets
     * @return Reparti
     */
    @Throws(QCException::class)
    fun readRepartiFromAssets(): Rec_SendRepartiResponse {
        val repartiString = readFileFromAssets(REPARTI_FILE, ctx)
        val reparti = BeanSerialiazer.json2Bean(
            "json", repartiString, Rec_SendRepartiResponse::class.java
        )
        return reparti as Rec_SendRepartiResponse
    }

    /**
     * Read Segment File from assets
     * @return Segmenti
     */
    @Throws(QCException::class)
    fun readSegmentiFromAssets(): Rec_SendSegmentiResponse {
        val segmentString = readFileFromAssets(SEGMENTI_FILE, ctx)
        val segmenti = BeanSerialiazer.json2Bean(
            "json", segmentString, Rec_SendSegmentiResponse::class.java
        )
        return segmenti as Rec_SendSegmentiResponse
    }

    @Synchronized
    fun saveConfig( config: Rec_SendConfigResponse? ) {
        try { // write to file...
            val file = getConfigFile(ctx)
            Log.v(TAG, "-- <DataManager> Updating Config: " + file)
            val jsonText = BeanSerialiazer.bean2JsonString(
                "json",
                config
            )
            FileUtil.writeFile(file!!, jsonText.toByteArray(), FileUtil.IS_ENCRYPT, ctx )
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    @Synchronized
    @Throws(IOException::class)
    fun getConfigFile(context: Context?): File? {
        var file: File? = null
        // appConfDir either returns a directory or throws IOException, so in practice a failure
        // shows up as the exception, not as a null return.
        val configDir = appConfDir(context) ?: return file

        // If there is not a Directory create one
        val appConfDir_ = File(configDir.toString())
        if (!appConfDir_.exists()) {
            appConfDir_.mkdirs()
        }

        // Build the config file path inside appConfDir_
        file = File("$appConfDir_/$CONFIG_FILE")

        return file
    }

    @Synchronized
    @Throws(IOException::class)
    fun getArticoliFile(context: Context?): File? {
        var file: File? = null
        val configDir = appConfDir(context) ?: return file

        // If there is not a Directory create one
        val appConfDir_ = File(configDir.toString())
        if (!appConfDir_.exists()) {
            appConfDir_.mkdirs()
        }

        // Build the articoli file path inside appConfDir_
        file = File("$appConfDir_/$ARTICOLI_FILE")

        return file
    }

    @Synchronized
    @Throws(IOException::class)
    fun getRepartiFile(context: Context?): File? {
        var file: File? = null
        val configDir = appConfDir(context) ?: return file

        // If there is not a Directory create one
        val appConfDir_ = File(configDir.toString())
        if (!appConfDir_.exists()) {
            appConfDir_.mkdirs()
        }

        // Build the reparti file path inside appConfDir_
        file = File("$appConfDir_/$REPARTI_FILE")

        return file
    }

    /**
     *
     * Returns the Application Configuration Directory
     */
    @Synchronized
    @Throws(IOException::class)
    fun appConfDir(context: Context?): File? {
        Log.v(TAG, "-- <DataManager> retrieving conf dir")
        // The path is the external storage root plus "/" plus APP_CONF_DIR, so it does not depend
        // on the context parameter, which this method never reads.
        val appConfPath = Environment.getExternalStorageDirectory().toString() + "/" + APP_CONF_DIR
        val appConfDir = File(appConfPath)
        if (appConfDir.exists()) {
            Log.v(TAG, "-- <DataManager> Conf Dir Already Present: $appConfPath")
        } else {
            Log.v(TAG, "-- <DataManager> Creating Conf dir: $appConfPath")
            // mkdirs returns false when it cannot create the path, and that becomes an IOException
            // for the getXFile callers and, through them, for the save methods.
            if (appConfDir.mkdirs() == false) {
                throw IOException(
                    "Error On Reading Conf Dir",
                    null
                )
            }
        }
        return appConfDir
    }

    /**
     * Called only from instance(), on first creation with a non-null context; the body is empty.
     */
    private fun init() {
    }

    companion object {
        private const val TAG = "DataManager"
        /**
         * The single shared DataManager, created lazily under the class lock.
         */
        private var __instance: DataManager? = null

        @JvmStatic
        fun instance(context: Context?): DataManager? {
            synchronized(DataManager::class.java) {
                if (__instance == null) {
                    __instance = DataManager(context)
                    // init runs only when the instance was built with a context.
                    if (__instance!!.ctx != null) {
                        __instance!!.init()
                    }
                }
                return __instance
            }
        }
    }

}
