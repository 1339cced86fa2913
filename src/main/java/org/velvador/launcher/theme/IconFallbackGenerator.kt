/*
 * Composes a 192-pixel square fallback icon bitmap from an app's default drawable, optionally
 * layered with images from an icon pack. generateFallbackSync picks one of two paths:
 * generateMaskedIcon stacks a pack back image, the scaled and masked app icon, and an upon
 * overlay, while generateMonochromeMinimalIcon draws a rounded tile behind the icon or its tinted
 * monochrome layer. Each result is checked with isBitmapBlank, and a blank one is swapped for the
 * plain default icon. drawableToBitmap does all drawable rasterizing. generateFallback runs the
 * same work on Dispatchers.Default.
 */
package org.velvador.launcher.theme

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IconFallbackGenerator {

    /**
     * Side length in pixels of every bitmap these generators produce, and the base that inner
     * sizes, offsets and mask sample points are derived from.
     */
    private const val DEFAULT_ICON_SIZE = 192

    /**
     * Suspending wrapper that moves the drawing work off the caller's thread; the result is
     * exactly what generateFallbackSync returns.
     */
    suspend fun generateFallback(
        context: Context,
        defaultIcon: Drawable,
        packageName: String,
        iconPackPackage: String,
        packResources: Resources?,
        fallbackConfig: IconPackFallbackConfig,
        themeColor: Int = Color.WHITE
    ): Bitmap = withContext(Dispatchers.Default) {
        generateFallbackSync(context, defaultIcon, packageName, iconPackPackage, packResources, fallbackConfig, themeColor)
    }

    fun generateFallbackSync(
        context: Context,
        defaultIcon: Drawable,
        packageName: String,
        iconPackPackage: String,
        packResources: Resources?,
        fallbackConfig: IconPackFallbackConfig,
        themeColor: Int = Color.WHITE
    ): Bitmap {
        // The masked path needs both pack resources and at least one back or mask name; if
        // packResources is null, the tile path is used even when the config lists masks.
        val bitmap = if (fallbackConfig.hasMaskingSupport && packResources != null) {
            generateMaskedIcon(
                defaultIcon = defaultIcon,
                packageName = packageName,
                iconPackPackage = iconPackPackage,
                packResources = packResources,
                fallbackConfig = fallbackConfig
            )
        } else {
            generateMonochromeMinimalIcon(
                context = context,
                defaultIcon = defaultIcon,
                themeColor = themeColor
            )
        }
        
        // A blank result (almost fully transparent, or mostly near-white at the center) is
        // replaced by the default icon drawn at 192×192.
        return if (isBitmapBlank(bitmap)) {
            drawableToBitmap(defaultIcon, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE)
        } else {
            bitmap
        }
    }

    /**
     * Layers are drawn in a fixed order onto bitmap: back, then the app icon (masked if possible),
     * then upon, so each later layer covers the earlier ones.
     */
    private fun generateMaskedIcon(
        defaultIcon: Drawable,
        packageName: String,
        iconPackPackage: String,
        packResources: Resources,
        fallbackConfig: IconPackFallbackConfig
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        if (fallbackConfig.iconBacks.isNotEmpty()) {
            // The package name's hash picks a stable entry per app: with three backs and a hash of
            // -7, abs gives 7 and 7 % 3 = 1, the second entry. The same hash also picks the mask
            // and upon entries.
            val backName = fallbackConfig.iconBacks[Math.abs(packageName.hashCode()) % fallbackConfig.iconBacks.size]
            // getIdentifier returns 0 for an unknown name, so a missing layer is skipped;
            // exceptions while loading or drawing are swallowed and likewise drop only this layer.
            val backId = packResources.getIdentifier(backName, "drawable", iconPackPackage)
            if (backId != 0) {
                try {
                    val backDrawable = packResources.getDrawable(backId, null)
                    backDrawable?.setBounds(0, 0, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE)
                    backDrawable?.draw(canvas)
                } catch (_: Exception) {}
            }
        }

        // Example: the default scale 0.75 gives inner = 144 and offset = 24. A scale of 0.2 is
        // clamped to 0.35, giving inner = 67 and offset = (192 - 67) / 2 = 62.
        val scale = fallbackConfig.scale.coerceIn(0.35f, 0.95f)
        val inner = (DEFAULT_ICON_SIZE * scale).toInt().coerceAtLeast(1)
        val offset = ((DEFAULT_ICON_SIZE - inner) / 2)
        val appBitmap = drawableToBitmap(defaultIcon, inner, inner)

        // The app icon gets its own bitmap so the mask's transfer mode cuts only app pixels and
        // leaves the back layer on canvas untouched.
        val maskedBitmap = Bitmap.createBitmap(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Bitmap.Config.ARGB_8888)
        val maskedCanvas = Canvas(maskedBitmap)
        maskedCanvas.drawBitmap(appBitmap, offset.toFloat(), offset.toFloat(), null)

        if (fallbackConfig.iconMasks.isNotEmpty()) {
            val maskName = fallbackConfig.iconMasks[Math.abs(packageName.hashCode()) % fallbackConfig.iconMasks.size]
            val maskId = packResources.getIdentifier(maskName, "drawable", iconPackPackage)
            if (maskId != 0) {
                try {
                    val maskDrawable = packResources.getDrawable(maskId, null)
                    if (maskDrawable != null) {
                        val maskBitmap = drawableToBitmap(maskDrawable, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE)
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                        
                        // Compare center and corner opacity to guess whether the mask keeps or cuts out the shape
                        val centralAlpha = (maskBitmap.getPixel(DEFAULT_ICON_SIZE / 2, DEFAULT_ICON_SIZE / 2) ushr 24) and 0xff
                        val cornerAlpha = (maskBitmap.getPixel(2, 2) ushr 24) and 0xff
                        
                        // DST_IN keeps app pixels where the mask is opaque, and DST_OUT removes
                        // them there. Example: a center alpha of 255 with a corner alpha of 0
                        // gives DST_IN. A center alpha of 10 with a corner alpha of 255 gives
                        // DST_OUT. Every other combination, including a center alpha of exactly
                        // 64, also gives DST_IN.
                        val mode = when {
                            centralAlpha > 64 && cornerAlpha < 192 -> PorterDuff.Mode.DST_IN
                            centralAlpha < 64 && cornerAlpha > 192 -> PorterDuff.Mode.DST_OUT
                            else -> PorterDuff.Mode.DST_IN
                        }
                        
                        paint.xfermode = PorterDuffXfermode(mode)
                        maskedCanvas.drawBitmap(maskBitmap, 0f, 0f, paint)
                    }
                } catch (_: Exception) {}
            }
        }

        // If masking left nothing visible, the unmasked scaled icon is drawn at the same offset
        // instead.
        if (isBitmapBlank(maskedBitmap)) {
            canvas.drawBitmap(appBitmap, offset.toFloat(), offset.toFloat(), null)
        } else {
            canvas.drawBitmap(maskedBitmap, 0f, 0f, null)
        }

        // The upon image is drawn last, over the back and the icon, across the full 192×192 area.
        if (fallbackConfig.iconUpons.isNotEmpty()) {
            val uponName = fallbackConfig.iconUpons[Math.abs(packageName.hashCode()) % fallbackConfig.iconUpons.size]
            val uponId = packResources.getIdentifier(uponName, "drawable", iconPackPackage)
            if (uponId != 0) {
                try {
                    val uponDrawable = packResources.getDrawable(uponId, null)
                    uponDrawable?.setBounds(0, 0, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE)
                    uponDrawable?.draw(canvas)
                } catch (_: Exception) {}
            }
        }

        return bitmap
    }

    private fun generateMonochromeMinimalIcon(
        context: Context,
        defaultIcon: Drawable,
        themeColor: Int
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Luma is computed with the 0.299/0.587/0.114 weights on a 0–1 scale. White gives 1.0 and
        // the second background; black gives 0.0, which is below 0.3, and the first.
        val red = (themeColor shr 16) and 0xFF
        val green = (themeColor shr 8) and 0xFF
        val blue = themeColor and 0xFF
        val brightness = (red * 0.299 + green * 0.587 + blue * 0.114) / 255.0
        
        val backgroundColor = if (brightness < 0.3) {
            0xFF232730.toInt()
        } else {
            0xFF181A20.toInt()
        }

        // The corner radius is 0.22 × 192 = 42.24 px. The fill and the outline share the same rect
        // and radius so their edges line up.
        val radius = DEFAULT_ICON_SIZE * 0.22f
        val rect = RectF(0f, 0f, DEFAULT_ICON_SIZE.toFloat(), DEFAULT_ICON_SIZE.toFloat())
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
        }
        canvas.drawRoundRect(rect, radius, radius, bgPaint)

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.5f
            // Keeps the theme color's RGB and replaces its alpha with 0x44, so the outline is
            // translucent whatever the theme's own alpha is.
            color = (themeColor and 0x00FFFFFF) or 0x44000000
        }
        canvas.drawRoundRect(rect, radius, radius, strokePaint)

        // Monochrome layers exist only on AdaptiveIconDrawable from API 33. SRC_IN keeps just the
        // layer's shape, filled with one color: a fixed light value on dark themes, otherwise
        // themeColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && 
            defaultIcon is AdaptiveIconDrawable && 
            defaultIcon.monochrome != null) {
            
            val monoDrawable = defaultIcon.monochrome!!
            // 192 × 0.65 = 124.8 truncates to 124, and the offset is (192 - 124) / 2 = 34.0.
            val size = (DEFAULT_ICON_SIZE * 0.65f).toInt().coerceAtLeast(1)
            val offset = (DEFAULT_ICON_SIZE - size) / 2f
            
            val appBitmap = drawableToBitmap(monoDrawable, size, size)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                colorFilter = PorterDuffColorFilter(
                    if (brightness < 0.3) 0xFFE4E4E7.toInt() else themeColor,
                    PorterDuff.Mode.SRC_IN
                )
            }
            canvas.drawBitmap(appBitmap, offset, offset, paint)
        } else {
            // Without a monochrome layer, the full-color icon is drawn untinted at 138 px (192 ×
            // 0.72 = 138.24), offset by 27.0.
            val size = (DEFAULT_ICON_SIZE * 0.72f).toInt().coerceAtLeast(1)
            val offset = (DEFAULT_ICON_SIZE - size) / 2f
            val appBitmap = drawableToBitmap(defaultIcon, size, size)
            canvas.drawBitmap(appBitmap, offset, offset, null)
        }

        return bitmap
    }

    // Samples a grid around the center; mostly transparent or mostly opaque white counts as blank
    fun isBitmapBlank(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return true

        val cx = width / 2
        val cy = height / 2
        // For a 192-wide bitmap, radius = 57 and step = 8, so x and y each run 39, 47, …, 151,
        // giving 15 × 15 = 225 samples. Radius comes from the width only, which is why each point
        // is bounds-checked below.
        val radius = (width * 0.3f).toInt().coerceAtLeast(4)
        val step = (width / 24).coerceAtLeast(1)

        var totalSamples = 0
        var transparentSamples = 0
        var whiteSamples = 0

        for (x in (cx - radius)..(cx + radius) step step) {
            for (y in (cy - radius)..(cy + radius) step step) {
                if (x in 0 until width && y in 0 until height) {
                    totalSamples++
                    val pixel = bitmap.getPixel(x, y)
                    
                    val alpha = (pixel ushr 24) and 0xFF
                    val red = (pixel ushr 16) and 0xFF
                    val green = (pixel ushr 8) and 0xFF
                    val blue = pixel and 0xFF

                    // Pixels with alpha below 30 count as transparent. Opaque pixels with every
                    // channel above 225 count as white. All other pixels count only toward the
                    // total.
                    if (alpha < 30) {
                        transparentSamples++
                    } else if (red > 225 && green > 225 && blue > 225) {
                        whiteSamples++
                    }
                }
            }
        }

        // Treated as blank when no sample point lands inside the bitmap.
        if (totalSamples == 0) return true
        
        val transparentRatio = transparentSamples.toFloat() / totalSamples.toFloat()
        if (transparentRatio > 0.98f) return true
        
        val whiteRatio = whiteSamples.toFloat() / totalSamples.toFloat()
        // Blank if over 98% of samples are transparent, or if over 85% are white with under 8%
        // transparent.
        return whiteRatio > 0.85f && transparentRatio < 0.08f
    }

    fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
        // A bitmap of the wrong size is rescaled with filtering. One of the right size is copied
        // as mutable ARGB_8888, so callers can draw on the result without changing the drawable's
        // own bitmap.
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            if (bitmap != null) {
                if (bitmap.width != width || bitmap.height != height) {
                    return Bitmap.createScaledBitmap(bitmap, width, height, true)
                }
                return bitmap.copy(Bitmap.Config.ARGB_8888, true)
            }
        }

        // The canvas size is clamped to at least 1 px, because createBitmap rejects zero or
        // negative sizes.
        val bitmap = Bitmap.createBitmap(
            width.coerceAtLeast(1),
            height.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)

        // The drawable's bounds are saved and restored, so rasterizing leaves its caller-visible
        // bounds as they were.
        val oldBounds = drawable.copyBounds()
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        drawable.bounds = oldBounds
        return bitmap
    }
}
