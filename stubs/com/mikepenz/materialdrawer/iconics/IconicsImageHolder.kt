/*
 * Stand-in for the materialdrawer-iconics extension, which no registry serves for materialdrawer
 * 8.x: a drawer item's icon given as an Iconics icon, drawn with iconics-core's IconicsDrawable
 * when the item is bound to its view.
 */
package com.mikepenz.materialdrawer.iconics

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.model.interfaces.Iconable

class IconicsImageHolder(val iicon: IIcon) : ImageHolder(null as Drawable?) {
    override fun decideIcon(ctx: Context, iconColor: ColorStateList, tint: Boolean, paddingDp: Int): Drawable? =
        IconicsDrawable(ctx, iicon).apply { setTintList(iconColor) }
}

fun Iconable.setIconicsIcon(icon: IIcon) {
    this.icon = IconicsImageHolder(icon)
}
