/*
 * Chooses the screen orientation and the left panel's visibility from two inputs: whether the
 * device is a tablet, read from the R.bool.isTablet resource, and the orientation in the current
 * configuration. forceOrientation4Device sets the requested orientation, while
 * hideLeftPanelIfTabletPortrait reads the orientation currently in effect, so the panel's
 * visibility follows whatever orientation has already been applied.
 */
package it.velnoza.velnoza.util

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R

/**
 * Class `LayoutUtil`
 *
 */
object LayoutUtil {
    private const val TAG = "LayoutUtil"

    /**
     * **Method**: Set the Orientation for Tablets as configured
     *
     * @param activity
     */
    fun forceOrientation4Device(activity: Activity) {
        if (LayoutUtil.isTablet(activity)) {
            Log.v(TAG, "-- <NavigationDrawerActivity> is Tablet: True: forceLandscapeIfTablet")
            // Tablets go landscape unless Constants.FORCE_TABLET_PORTRAIT is true, and non-tablets
            // always go portrait.
            if (Constants.FORCE_TABLET_PORTRAIT == false) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun hideLeftPanelIfTabletPortrait(activity: Activity, leftArea: View?) {
        // A null leftArea is logged as the non-tablet case. In portrait the panel is set to GONE
        // so it takes no layout space, and in any other orientation it is shown.
        if (leftArea != null) {
            Log.v(TAG, "-- <LayoutUtil> is Tablet: True")
            val currentOrientation = activity.resources.configuration.orientation
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                leftArea.visibility = View.GONE
                Log.v(TAG, "-- <LayoutUtil> is Tablet: Left Panel Hidden")
            } else {
                leftArea.visibility = View.VISIBLE
                Log.v(TAG, "-- <LayoutUtil> is Tablet: Left Panel Visible")
            }
        } else {
            Log.v(TAG, "-- <LayoutUtil> is Tablet: False")
        }
    }

    fun isTablet(ctx: Activity): Boolean {
        return ctx.resources.getBoolean(R.bool.isTablet)
    }
}
