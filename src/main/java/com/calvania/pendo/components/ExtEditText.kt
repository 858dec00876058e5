/*
 * An EditText that forwards scroll changes to an optional callback and routes Back through its own
 * key dispatch before the input method handles it.
 */
package com.calvania.pendo.components

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent

import com.calvania.pendo.CreationActivity

class ExtEditText : AppCompatEditText {
    var onScrolledCallback: CreationActivity.OnScrolledCallback? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context) : super(context) {}

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        Log.d("", "scrolled")
        // The callback is optional; while it is null, scrolls are only logged.
        if (onScrolledCallback != null) {
            onScrolledCallback!!.onScrollChanged(l, t, oldl, oldt)
        }
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Back is dispatched to this view's own key handling so its listeners see it even while
        // the keyboard is up. Returning false leaves the event unconsumed, so the IME still
        // receives it.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            //ENSURE YOU DISPATCH THE EVENT
            dispatchKeyEvent(event)
            return false
        }
        return super.onKeyPreIme(keyCode, event)
    }


}
