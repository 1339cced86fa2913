/*
 * Holds an installed icon pack's label, package name and optional icon drawable.
 */
package org.velvador.launcher.theme

import android.graphics.drawable.Drawable

data class InstalledIconPack(val label: String, val packageName: String, val icon: Drawable? = null)
