/*
 * Stand-in for com.github.aakira:expandablelayout, which no registry serves: a layout that shows
 * (expands) or hides (collapses) its children as its callers ask. It starts as the layout file
 * sets its visibility; there is no animation.
 */
package com.github.aakira.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    val isExpanded: Boolean
        get() = visibility == VISIBLE

    fun expand() {
        visibility = VISIBLE
    }

    fun collapse() {
        visibility = GONE
    }

    fun setExpanded(expanded: Boolean) {
        if (expanded) expand() else collapse()
    }
}
