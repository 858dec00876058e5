/*
 * Tints a drawable with a color state list through the support library, so callers must use the
 * returned drawable, which may be a wrapper, instead of the one passed in.
 */
package com.calvania.pendo.utils

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat

object ColorizerUtil {

    fun tintDrawable(drawable: Drawable, colors:ColorStateList) : Drawable {
        val res = DrawableCompat.wrap(drawable)
        DrawableCompat.setTintList(res, colors)
        return res
    }
}
