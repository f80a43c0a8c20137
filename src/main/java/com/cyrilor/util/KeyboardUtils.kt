/*
 * Hides and shows the soft keyboard through the system InputMethodManager, and can wire a whole
 * view tree so that touching anything other than an EditText hides it. Both hide overloads end in
 * hideSoftInputFromWindow with no flags; the View overload passes that view's window token.
 * setupTouchListeners walks the tree depth-first, so it must be called on the root after the
 * layout is inflated.
 */
package com.cyrilor.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtils {

    @JvmStatic
    fun hideKeyboard(context: Context, view: View) {
        hideSoftInput(context, view)
    }

    @JvmStatic
    fun hideKeyboard(context: Context, windowToken: IBinder?) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(context: Context, view: EditText) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one, and
        // the view normally needs focus for it to appear.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Setup touch listeners that hide keyboard when user taps outside EditText.
     */
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun setupTouchListeners(view: View) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // This replaces any touch listener the view already had, and returning false leaves
            // the touch unconsumed so clicks and scrolling still work.
            view.setOnTouchListener { v, _ ->
                hideKeyboard(view.context, v)
                false
            }
        }

        // If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            // Only children present at this moment are covered; views added later get no listener.
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupTouchListeners(innerView)
            }
        }
    }

    @JvmStatic
    private fun hideSoftInput(context: Context, view: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
