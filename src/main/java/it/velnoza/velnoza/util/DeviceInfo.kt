package it.velnoza.velnoza.util

import android.content.res.Resources

/** The screen's size in pixels, and dp to pixels. */
class DeviceInfo {
    fun getWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    fun getHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    companion object {
        /**
         * Uses the system display density. Adding 0.5 rounds to nearest: 10 dp at density 2.625
         * gives 26.25 + 0.5 = 26.75, so 26 px.
         */
        @JvmStatic
        fun dpiToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }
}
