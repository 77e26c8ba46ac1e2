/*
 * Stand-in for the Octicons typeface of iconics 5, which no registry serves: a typeface that App
 * Startup registers with Iconics (see the app's Initializer), backed by the app's own font and
 * holding no icons, since the app draws none of them.
 */
package com.mikepenz.iconics.typeface.library.octicons

import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.ITypeface
import it.velnoza.velnoza.R

object Octicons : ITypeface {
    override val fontRes: Int get() = R.font.anton
    override val characters: Map<String, Char> = emptyMap()
    override val mappingPrefix: String = "oct"
    override val fontName: String = "Octicons"
    override val version: String = "0"
    override val iconCount: Int get() = characters.size
    override val icons: List<String> get() = characters.keys.toList()
    override val author: String = ""
    override val url: String = ""
    override val description: String = ""
    override val license: String = ""
    override val licenseUrl: String = ""

    /**
     * This throws for every key. The published Octicons typeface returns the icon for each key it
     * defines.
     */
    override fun getIcon(key: String): IIcon = throw IllegalArgumentException("no Octicons icon $key")
}
