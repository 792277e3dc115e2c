package com.sysavan.afgeprijsdstore.utils

import android.content.Context
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet
import android.widget.AdapterView

/**
 * Spinner that reports every setSelection call to its listener, even when the position
 * does not change. The listener is kept here and not handed to the base spinner.
 */
class MySpinner(context: Context, attrs: AttributeSet) : AppCompatSpinner(context, attrs) {

    internal var listener: AdapterView.OnItemSelectedListener? = null

    /**
     * Every call notifies the listener, even when the position is unchanged, with a null parent
     * and view and an id of 0, so listeners must not rely on those arguments.
     */
    override fun setSelection(position: Int) {
        super.setSelection(position)
        listener?.onItemSelected(null, null, position, 0)
    }

    /**
     * The base spinner never gets this listener, so it is notified only through setSelection on
     * this class.
     */
    override fun setOnItemSelectedListener(listener: AdapterView.OnItemSelectedListener?) {
        this.listener = listener
    }
}
