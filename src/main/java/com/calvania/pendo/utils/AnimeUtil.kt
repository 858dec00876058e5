/*
 * Spins a view about its own centre, once or forever, and returns the running animation so the
 * caller can stop it later.
 */
package com.calvania.pendo.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

object AnimeUtil {

    fun spinView(view: View, fastSpin: Boolean, reverse: Boolean, repeat: Boolean): RotateAnimation {
        // The pivots at 0.5 relative to self put the centre of rotation at the middle of the view;
        // reverse turns it the other way.
        val anime = RotateAnimation(0f, if (reverse) -360f else 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        anime.duration = if (fastSpin) 400 else 800
        anime.repeatCount = 0

        if (repeat) {
            // Repeating spins use a linear interpolator, so the speed stays even across each
            // restart.
            anime.repeatCount = Animation.INFINITE
            anime.repeatMode = Animation.RESTART
            anime.interpolator = LinearInterpolator()
        }
        view.startAnimation(anime)
        return anime
    }
}
