/*
 * Implements every Animator callback with an empty body, so attaching it leaves the animation's
 * behaviour unchanged.
 */
package it.velnoza.velnoza.activity

import android.animation.Animator

internal class BottomPanelAnimatorListener : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
