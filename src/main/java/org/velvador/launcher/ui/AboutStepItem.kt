/*
 * Renders one bordered card of four monospace text lines: a header, the version name and build
 * code, the app's package name, and the device maker, model and Android release. It reads the
 * theme for colors and Build for device data on each composition.
 */
package org.velvador.launcher.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.velvador.launcher.theme.VelvadorThemeDefinition

/** Card in the about step showing the launcher version, package and device details. */
internal class AboutStepItem(
    internal val theme: VelvadorThemeDefinition,
    internal val versionName: String,
    internal val versionCode: Long,
    internal val context: Context,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called inside a lazy list item;
     * the receiver itself is not used.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // Clip comes before background so the 60 percent translucent fill takes the 6 dp rounded
        // shape. The border reuses that shape, and padding comes last so the text sits 10 dp
        // inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(theme.colors.surfaceVariant.copy(alpha = 0.6f))
                .border(0.5.dp, theme.colors.border, RoundedCornerShape(6.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "\u2836 VELVADOR LAUNCHER",
                color = theme.colors.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // For versionName 1.2 and versionCode 12 this reads Version: v1.2 (build 12).
            Text(
                text = "Version: v$versionName (build $versionCode)",
                color = theme.colors.onSurface,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                text = "Package: ${context.packageName}",
                color = theme.colors.onSurfaceMuted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
            )
            // On an Android 14 device this ends with (Android 14 / API 34), since RELEASE holds
            // the release string and SDK_INT the API level.
            Text(
                text = "Device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT})",
                color = theme.colors.onSurfaceMuted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
