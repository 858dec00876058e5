/*
 * Tracks a task count that never goes below zero, plus a flag that any increment sets and only
 * reset clears.
 */
package com.calvania.pendo.components

import kotlin.math.max

class TaskCounter {
    var hasTasks: Boolean = false
    var count: Int = 0

    fun increment(): Int {
        count++

        hasTasks = true

        return count
    }

    fun decrement(): Int {
        // Decrementing past zero is clamped back to 0. hasTasks stays unchanged.
        count--

        count = max(0, count)

        return count
    }

    fun reset() {
        count = 0

        hasTasks = false
    }
}
