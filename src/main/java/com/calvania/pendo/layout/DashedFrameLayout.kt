/*
 * Draws a dashed vertical line down the horizontal center of a FrameLayout, behind its children.
 */
package com.calvania.pendo.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout

class DashedFrameLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    internal val paint: Paint = Paint()
    internal val path = Path()

    init {
        setWillNotDraw(false)

        // Alpha 100 of 255 gives a see-through, near-black stroke.
        paint.setARGB(100, 10, 10, 10)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        // Dashes are 10 px long, with 15 px gaps between them.
        paint.pathEffect = DashPathEffect(floatArrayOf(10f, 15f), 0f)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The path is rebuilt on every draw, so segments don't pile up and a resized view gets its
        // new center.
        path.reset()
        path.moveTo((width / 2).toFloat(), 0f)
        path.lineTo((width / 2).toFloat(), height.toFloat())
        path.close()
        canvas.drawPath(path, paint)

        // Drawing before super puts the children on top of the line.
        super.dispatchDraw(canvas)
    }
}
