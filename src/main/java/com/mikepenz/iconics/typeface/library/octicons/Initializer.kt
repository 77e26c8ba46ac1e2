package com.mikepenz.iconics.typeface.library.octicons

import android.content.Context
import com.mikepenz.iconics.typeface.ITypeface
import com.mikepenz.iconics.typeface.IconicsHolder
import com.mikepenz.iconics.typeface.IconicsInitializer

/**
 * This initializer will automatically ensure that all Icons of Octicons are available to get used.
 * This is handled by Android's App Startup
 */
class Initializer : androidx.startup.Initializer<ITypeface> {
    /**
     * App Startup calls this once and caches the returned instance, so the font is registered a
     * single time per process.
     */
    override fun create(context: Context): ITypeface {
        IconicsHolder.registerFont(Octicons)
        return Octicons
    }

    /**
     * Listing IconicsInitializer makes App Startup run it first, so registerFont finds Iconics
     * already set up.
     */
    override fun dependencies(): List<Class<out androidx.startup.Initializer<*>>> {
        // we have a dependency to Iconics initializer to ensure to be initialized AFTER!
        return listOf<Class<out androidx.startup.Initializer<*>>>(IconicsInitializer::class.java)
    }
}
