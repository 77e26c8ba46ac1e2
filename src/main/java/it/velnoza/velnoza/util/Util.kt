package it.velnoza.velnoza.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransaction
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.random.Random

/**
 * Helpers shared by the screens: the "settings" preferences, toasts, the server's reply check,
 * fragment commits, overlays and small formatting.
 */
object Util {
    /**
     * Every preference helper here reads and writes this one private file.
     */
    const val PREFS_NAME = "settings"

    /** A reply the server accepted starts with this; a refused one with RESPONSE_ERR. */
    const val RESPONSE_OK = "OK"
    const val RESPONSE_ERR = "ERR:"

    /**
     * Null for a missing context as well as for a key never written.
     */
    @JvmStatic
    fun getStringFromSharedPref(key: String, ctx: Context?): String? =
        ctx?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.getString(key, null)

    @JvmStatic
    fun addToSharedPref(key: String, value: String?, ctx: Context?) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after sees the value.
        ctx?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.putString(key, value)?.apply()
    }

    /** Shows a toast; a missing context or a dead window is only logged. */
    @JvmStatic
    fun catchedToastMessage(ctx: Context?, msg: String?, duration: Int) {
        // The !! turns a null context into an exception that the catch below swallows, so callers
        // never see it.
        try {
            Toast.makeText(ctx!!, msg, duration).show()
        } catch (t: Throwable) {
            Log.e("Util", "toast not shown: $msg")
        }
    }

    /** Null when the reply is an accepted one, otherwise the text to show. */
    @JvmStatic
    fun checkResponse(risposta: String?): String? {
        // Leading spaces are ignored; "OK" anywhere but at the start does not count as accepted.
        if (risposta != null && risposta.trim().startsWith(RESPONSE_OK)) return null
        // Fallbacks in order: the text after "ERR:", else the whole reply, else "" for no reply,
        // so a missing reply never reads as accepted.
        return checkResponseIfErrMsg(risposta) ?: risposta ?: ""
    }

    /** The error text of a refused reply; null for any other reply, a missing one included. */
    @JvmStatic
    fun checkResponseIfErrMsg(risposta: String?): String? {
        val r = risposta?.trim() ?: return null
        // For " ERR: in use " this gives "in use": the four-character prefix is cut, then the
        // spaces are trimmed.
        return if (r.startsWith(RESPONSE_ERR)) r.substring(RESPONSE_ERR.length).trim() else null
    }

    @JvmStatic
    fun isActivityAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    @JvmStatic
    fun commitIfActivityAlive(activity: Activity?, ft: FragmentTransaction) {
        // Nothing is committed for a finishing or destroyed activity; committing after state was
        // saved does not throw, but that change can be lost.
        if (isActivityAlive(activity)) ft.commitAllowingStateLoss()
    }

    @JvmStatic
    fun tintWidget(view: View?, color: Int) {
        if (view != null) ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }

    @JvmStatic
    fun calendar2String(cal: Calendar): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(cal.time)

    @JvmStatic
    fun showOverlay(overlay: View?) {
        AnimationUtil.showOverlay(overlay, Constants.OVERLAY_FADE_TIME)
    }

    @JvmStatic
    fun hideOverlay(overlay: View?) {
        AnimationUtil.hideOverlay(overlay, Constants.OVERLAY_FADE_TIME)
    }

    /** The text of an asset file. */
    @JvmStatic
    fun readStringFromFile(ctx: Context?, fileName: String): String =
        FileUtil.readFileFromAsset(fileName, ctx!!)

    @JvmStatic
    fun printJson(obj: Any?): String = BeanSerialiazer.bean2JsonString("json", obj)

    /**
     * False when there is no context.
     */
    @JvmStatic
    fun isTablet(ctx: Context?): Boolean = ctx?.resources?.getBoolean(R.bool.isTablet) ?: false

    @JvmStatic
    fun generateRandomString(alphanumeric: Boolean, length: Int): String {
        val chars = if (alphanumeric) "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" else "0123456789"
        // (1..length) is empty for length 0 or less, giving "". Each character is drawn
        // independently, so repeats occur.
        return (1..length).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }
}
