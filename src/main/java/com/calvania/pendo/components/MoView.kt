/*
 * An image view that carries a string id and is moved and resized in bounded steps. move limits
 * each step to 150 px in either direction and keeps at least 25 px of the view inside the area.
 * scale changes the layout size, damps growth on views already larger than 1000 px, and refuses
 * any step that would make a side smaller than 60 px.
 */
package com.calvania.pendo.components

import android.content.Context
import android.support.v7.widget.AppCompatImageView

class MoView(context: Context, private var id: String) : AppCompatImageView(context) {

    // View.getId() already returns the numeric id, so the string id needs its own getter name
    fun getStringId(): String {
        return this.id
    }

    fun setId(id: String) {
        this.id = id
    }

    fun move(deltaX: Float, deltaY: Float, maxX: Float, maxY: Float) {
        // For example, a deltaX of 400 becomes 150 and a deltaX of -400 becomes -150.
        val boundedDeltaX = Math.max(-150f, Math.min(150f, deltaX))
        val boundedDeltaY = Math.max(-150f, Math.min(150f, deltaY))

        val newX = this.x + boundedDeltaX
        val newY = this.y + boundedDeltaY

        // The upper bound keeps 25 px inside the right edge and the lower bound keeps 25 px
        // showing at the left. With width 200 and maxX 1080, x stays between -175 and 1055.
        val boundedX = Math.max(Math.min(newX, maxX - 25), (this.layoutParams.width * -1 + 25).toFloat())
        val boundedY = Math.max(Math.min(newY, maxY - 25), (this.layoutParams.height * -1 + 25).toFloat())

        this.x = boundedX
        this.y = boundedY
    }

    fun scale(factor: Float) {
        var scaleFactor = factor
        val width = this.layoutParams.width.toFloat()
        val height = this.layoutParams.height.toFloat()

        // Once either side exceeds 1000, a growth factor keeps only 20% of its excess each pass
        // until it is at most 1.02; for example, 1.5 becomes 1.1 and then about 1.02. Shrinking
        // factors pass through unchanged.
        if (width > 1000.0f || height > 1000.0f) {
            while (scaleFactor > 1.02)
                scaleFactor = 1 + (scaleFactor - 1) * 0.2f
        } else if (scaleFactor > 1) {
            scaleFactor = scaleFactor * 1
        }

        // The whole step is dropped if either side would fall below 60, so the view is never
        // resized only partway.
        if (width * scaleFactor < 60 || height * scaleFactor < 60) return

        // The existing params are changed in place, and requestLayout is needed for the new size
        // to take effect.
        val layoutParams = this.layoutParams
        layoutParams.width = (layoutParams.width * scaleFactor).toInt()
        layoutParams.height = (layoutParams.height * scaleFactor).toInt()
        this.requestLayout()
    }
}
