/*
 * An EditText that, once enabled through shouldDraw, draws a horizontal rule across each text line
 * in a color given as a resource id.
 */
package com.calvania.pendo.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

class LinedEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {
    private var mShouldDraw = false
    private val mRect: Rect
    private val mPaint: Paint

    init {

        mRect = Rect()
        mPaint = Paint()
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = 2f
    }

    fun shouldDraw(shouldDraw: Boolean, colorRes: Int) {
        mShouldDraw = shouldDraw
        // The resource is resolved immediately. Nothing here invalidates the view, so the new
        // state appears on the next draw.
        mPaint.color = context.resources.getColor(colorRes)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mShouldDraw) {
            val textBounds = Rect()
            // All the text is measured as a single run, so every rule gets the same length
            // regardless of how long its own line is.
            paint.getTextBounds(this.text.toString(), 0, this.text!!.length, textBounds)
            val width = textBounds.width()

            // Before the first getLineBounds call, mRect is empty and left is 0. On later draws,
            // left comes from the last line measured.
            val x1 = mRect.left.toFloat()
            // The rule runs 25 px past the measured text width.
            val x2 = (width + 25).toFloat()
            // One rule is drawn per text line.
            for (i in 0 until lineCount) {
                getLineBounds(i, mRect)
                // For example, a line with top 100 and height 40 gives y = 100 + 4 + 20 = 124,
                // which is 4 px below the line's middle.
                val baseline = mRect.top + 4 + mRect.height() / 2f
                canvas.drawLine(x1, baseline, x2, baseline, mPaint)
            }
        }
    }
}
