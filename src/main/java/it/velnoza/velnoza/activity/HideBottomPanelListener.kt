/*
 * Implements every Animator listener callback with an empty body, so attaching it to an animation
 * runs nothing at any stage.
 */
package it.velnoza.velnoza.activity

import android.animation.Animator

class HideBottomPanelListener : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

}
