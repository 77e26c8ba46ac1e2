/*
 * Slides panels between an off-screen position and an on-screen position, fades an overlay that
 * swallows clicks in and out, hides or shows the soft keyboard and shows a red error snackbar.
 * Each panel pair is used in order: the init call places the view off-screen without animation,
 * then show and hide animate the same coordinate to 0 and back to the off-screen value read from
 * DeviceInfo. The overlay pair shares state on the view itself: showOverlay makes it visible and
 * sets an empty click listener, and the end callback in hideOverlay undoes both.
 */
package it.velnoza.velnoza.util

import android.animation.Animator
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import it.velnoza.velnoza.Constants

/**
 * Common animation rules
 *
 */
object AnimationUtil {
    private const val TAG = "AnimationUtil"

    @JvmStatic
    fun initBottomPanel(panel: View) {
        val deviceParams = DeviceInfo()
        // Puts the panel's top edge at the height DeviceInfo reports, so it starts just below the
        // screen; for example, a height of 1920 leaves the view at y = 1920 until showBottomPanel
        // runs.
        panel.y = deviceParams.getHeight().toFloat()  // Set on invisible zone
    }

    @JvmStatic
    fun showBottomPanel(panel: View) {
        // Returns at once: the ViewPropertyAnimator starts by itself on a later frame, so callers
        // still read the old y right after this call.
        panel.animate()
            .y(0F) //  set to 'visible' position
            .setDuration(Constants.SIDE_PANEL_IN_ANIMATION_TIME.toLong())
    }

    @JvmStatic
    fun hideBottomPanel(panel: View) {

        // The height is read again on each call, so the hidden position follows what DeviceInfo
        // reports at hide time.
        val deviceParams = DeviceInfo()
        panel.animate()
            .y((deviceParams.getHeight()).toFloat())  //  set to invisible position
            .setDuration(Constants.SIDE_PANEL_OUT_ANIMATION_TIME.toLong())
    }



    @JvmStatic
    fun initLeftPanel(panel: View) {
        val deviceParams = DeviceInfo()
        // Negating the width puts the panel's left edge one full width left of 0; for example, a
        // width of 1080 gives x = -1080.
        panel.x = (deviceParams.getWidth() * -1).toFloat()  // Set on invisible zone
    }

    @JvmStatic
    fun showLeftPanel(panel: View) {
        panel.animate()
            .x(0F)
            .setDuration(Constants.SIDE_PANEL_IN_ANIMATION_TIME.toLong())
    }

    @JvmStatic
    fun hideLeftPanel(panel: View) {

        val deviceParams = DeviceInfo()
        // Animates back to the same negated width that initLeftPanel set, so hide and init park
        // the panel in the same place.
        panel.animate()
            .x((deviceParams.getWidth() * -1).toFloat())
            .setDuration(Constants.SIDE_PANEL_OUT_ANIMATION_TIME.toLong())
    }



    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        // A null activity is accepted and does nothing.
        if (activity != null) {
            val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view = activity.getCurrentFocus()

            //If no view currently has focus, there is no keyboard to hide
            if (view != null) {
                // Flag 0 hides the keyboard however it was opened, unlike HIDE_IMPLICIT_ONLY.
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }


    @JvmStatic
    fun showKeyboardOnFocus(activity: Activity, text: EditText?) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT makes an implicit request, and the system acts on it only when the given
        // view already has input focus.
        inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun showErrorSnackBar(rootView : View?, s : String?) {

        // Both arguments are forced non-null, so a null root view or message throws
        // NullPointerException before anything is shown.
        val snackbar = Snackbar.make(rootView!!, s!!, Snackbar.LENGTH_LONG).setAction("Action", null)

        val snackbarView = snackbar.view
        snackbarView.setBackgroundColor(Color.RED)
        // The value is in raw pixels, not dp, so the bar's physical height changes with screen
        // density.
        snackbarView.minimumHeight = 300
        snackbar.setActionTextColor(Color.WHITE)
        snackbar.setBackgroundTint(Color.RED)

        // Finds Material's own message view by id to style it, and the cast assumes that view is a
        // TextView.
        val snackbarText = snackbarView.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView
        snackbarText.setTextColor(Color.WHITE)
        snackbarText.setBackgroundColor(Color.RED)
        snackbarText.textSize = 16F
        // Together with setSingleLine(false) and no ellipsize, this lets a message wrap to five
        // lines instead of being cut off with an ellipsis.
        snackbarText.maxLines = 5
        snackbarText.setSingleLine(false)
        snackbarText.ellipsize = null
        // Keeps the current font family and only adds bold.
        snackbarText.setTypeface(snackbarText.getTypeface(), Typeface.BOLD)
        snackbarText.setPadding(5, 10, 5, 5)

        snackbar.show()
    }


    @JvmStatic
    fun hideOverlay(ovl : View?, duration : Int) {
        // A null view is ignored, here and in showOverlay.
        ovl?.let { overlay ->
            Log.v(TAG, "-- hideOverlay")
            overlay.animate()
                .alpha(0.0f)
                .setDuration(duration.toLong())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        //  Remove click listener from overlay
                        overlay.visibility = View.GONE
                        // animate() returns the same animator for this view each time, so the
                        // listener is cleared here; otherwise the next fade on the view, including
                        // one started by showOverlay, would also end by hiding it.
                        overlay.animate().setListener(null)
                        overlay.setOnClickListener(null)
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
        }
    }

    @JvmStatic
    fun showOverlay(ovl : View?, duration : Int) {
        ovl?.let { overlay ->
            Log.v(TAG, "-- showOverlay")
            // The view is made visible before the fade so the animation can be seen; alpha is not
            // reset, so a view that hideOverlay left at 0 fades up from 0.
            overlay.visibility = View.VISIBLE
            overlay.setBackgroundColor(Color.parseColor(Constants.OVERLAY_BG))
            overlay.animate()
                .alpha(1.0f)
                .setDuration(duration.toLong())

            //  Swallow clicks so they don't reach the views underneath
            overlay.setOnClickListener(){ v ->  }
        }
    }


}
