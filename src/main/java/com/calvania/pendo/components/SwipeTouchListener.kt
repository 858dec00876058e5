/*
 * Turns touches on a view into four-way swipe callbacks. onTouch passes every event to a
 * GestureDetector, whose listener sorts each fling by its main axis, distance and speed, then
 * calls one of the onSwipe hooks for subclasses to override.
 */
package com.calvania.pendo.components

import android.content.Context
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener

open class SwipeTouchListener(context: Context) : OnTouchListener {
    private val gestureDetector: GestureDetector = GestureDetector(context, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : SimpleOnGestureListener() {
        private val SWIPE_VELOCITY_THRESHOLD: Int = 100
        private val SWIPE_MIN_DISTANCE: Int = 60

        /**
         * Returning true claims the down event, so onTouch reports it handled and the view keeps
         * getting the rest of the gesture that onFling needs.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val diffY: Float = e2.getY() - e1.getY()
            val diffX: Float = e2.getX() - e1.getX()
            val absDiffX: Float = Math.abs(diffX)
            val absDiffY: Float = Math.abs(diffY)
            // The larger displacement picks the axis. For example, dx=80, dy=-20 and velocityX=300
            // pass both thresholds and give onSwipeRight. Equal displacements fall to the else
            // branch, fail its strict check and return false.
            if (absDiffX > absDiffY) {
                if (absDiffX > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight()
                    } else {
                        onSwipeLeft()
                    }
                    return true
                }
            } else {
                if (absDiffX < absDiffY && absDiffY > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom()
                    } else {
                        onSwipeTop()
                    }
                    return true
                }
            }
            // Flings that are too short or too slow are left unhandled.
            return false
        }
    }

    open fun onSwipeLeft() {
    }

    open fun onSwipeRight() {
    }

    fun onSwipeTop() {
    }

    fun onSwipeBottom() {
    }
}
