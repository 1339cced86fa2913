/*
 * Draws an animated ring or record disc centred on the front camera cutout and makes that spot
 * tappable. The composable first finds the cutout from the window insets, chooses a side (left,
 * centre or right), and turns the cutout rectangle into a centre point in dp, with fallbacks when
 * no cutout is reported. User offsets are then added, and the layout sizes are derived from the
 * result. Several LaunchedEffect loops drive Animatables for the notification pulse, charging
 * spin, thermal warning, unread beacon and record rotation. The canvas layers read those
 * Animatables. The interaction box is declared last so it sits on top of everything drawn.
 */
package org.velvador.launcher.ui

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.velvador.launcher.MainActivity
import org.velvador.launcher.model.CameraNotchLocation
import org.velvador.launcher.model.MediaTrackInfo
import org.velvador.launcher.service.SystemStats
import org.velvador.launcher.theme.VelvadorTheme
import kotlin.math.cos
import kotlin.math.sin

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CameraNotchConnector(
    hasHeroAreaAbove: Boolean,
    isStatusBarHidden: Boolean,
    cameraNotchLocation: CameraNotchLocation = CameraNotchLocation.AUTO,
    activeMediaInfo: MediaTrackInfo = MediaTrackInfo(),
    systemStats: SystemStats = SystemStats(),
    notificationPulseTrigger: Long = 0L,
    hasActiveNotifications: Boolean = false,
    notchNotificationAnimation: Boolean = true,
    notchChargingAnimation: Boolean = true,
    notchThermalWarning: Boolean = true,
    notchOffsetX: Int = 0,
    notchOffsetY: Int = 0,
    notchRadiusOffset: Int = 0,
    onCameraClick: () -> Unit,
    onMediaClick: () -> Unit = {},
    onPlayPauseClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // All of these values are read during composition, so a change in theme, density or
    // configuration recomposes the connector and recomputes the geometry below.
    val theme = VelvadorTheme.current
    val view = LocalView.current
    val localDensity = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val config = LocalConfiguration.current
    val screenWidthDp = config.screenWidthDp.dp
    // view.width is 0 until the view has been laid out, which is why the ratio check below guards
    // on screenWidthPx > 0.
    val screenWidthPx = view.width

    // Keyed on config, so it is recomputed only when the configuration object changes. A true
    // result sends AUTO placement to TOP_LEFT when no cutout is found.
    val hasPhysicalKeyboard = remember(config) {
        config.keyboard == Configuration.KEYBOARD_QWERTY ||
            KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_Q) ||
            Build.MODEL.contains("Titan", ignoreCase = true)
    }

    // Fetch WindowInsets from multiple sources so the cutout is still found
    // when the view itself has no insets yet
    val insets = view.rootWindowInsets
        ?: (view.context as? Activity)?.window?.decorView?.rootWindowInsets
        ?: MainActivity.instance?.window?.decorView?.rootWindowInsets

    // DisplayCutout exists only from API 28 (P), so older devices always take the fallback paths
    // with a null rect. Only the first qualifying bounding rect is used, and any others are
    // ignored.
    val detectedCutoutRect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Only cutouts near the top edge (top < 350px) count as the camera hole
        insets?.displayCutout?.boundingRects?.firstOrNull { it.top < 350 }
    } else null

    // An explicit location setting is returned as is, and detection runs only for AUTO.
    val detectedLocation = if (cameraNotchLocation == CameraNotchLocation.AUTO) {
        // Both a cutout and a measured width are needed to compute a ratio. The width check also
        // avoids dividing by zero.
        if (detectedCutoutRect != null && screenWidthPx > 0) {
            // Worked example: a cutout centred at 180px on a 1080px-wide view gives ratio 0.167,
            // which is below 0.35 and so TOP_LEFT. A centre at 540px gives 0.5, which is
            // TOP_CENTER.
            val rectCenterPx = detectedCutoutRect.centerX().toFloat()
            val ratio = rectCenterPx / screenWidthPx
            when {
                ratio < 0.35f -> CameraNotchLocation.TOP_LEFT
                ratio > 0.65f -> CameraNotchLocation.TOP_RIGHT
                else -> CameraNotchLocation.TOP_CENTER
            }
        } else {
            // With no usable cutout, only the keyboard check decides between left and centre.
            // TOP_RIGHT is never auto-selected on this path.
            if (hasPhysicalKeyboard) {
                CameraNotchLocation.TOP_LEFT
            } else {
                CameraNotchLocation.TOP_CENTER
            }
        }
    } else {
        cameraNotchLocation
    }

    // Calculate X center based on location and detected cutout
    // If we have a valid cutout, use it as the source of truth for X regardless of location setting (as long as we are not forcing custom)
    val calculatedCenterX = when (detectedLocation) {
        // When a cutout is known, its pixel centre divided by density is used for every side
        // except CUSTOM. The density > 0 guard prevents a zero divisor. Example: a centre of 540px
        // at density 3.0 gives 180dp. Without a cutout, the fallbacks are half the screen width,
        // 34dp from the left, or 34dp from the right.
        CameraNotchLocation.TOP_CENTER -> if (detectedCutoutRect != null && localDensity.density > 0f) (detectedCutoutRect.centerX() / localDensity.density).dp else screenWidthDp / 2
        CameraNotchLocation.TOP_LEFT -> if (detectedCutoutRect != null && localDensity.density > 0f) (detectedCutoutRect.centerX() / localDensity.density).dp else 34.dp
        CameraNotchLocation.TOP_RIGHT -> if (detectedCutoutRect != null && localDensity.density > 0f) (detectedCutoutRect.centerX() / localDensity.density).dp else (screenWidthDp - 34.dp)
        // CUSTOM ignores the cutout entirely and starts at 34dp. Final placement then comes from
        // notchOffsetX and notchOffsetY.
        CameraNotchLocation.CUSTOM -> 34.dp
        else -> if (detectedCutoutRect != null && localDensity.density > 0f) (detectedCutoutRect.centerX() / localDensity.density).dp else 34.dp
    }

    // Cutout alignment (center Y)
    val calculatedCenterY = when {
        // For CUSTOM, and when no cutout is known, Y is fixed at 28dp with the status bar hidden
        // and 24dp otherwise.
        detectedLocation == CameraNotchLocation.CUSTOM -> (if (isStatusBarHidden) 28 else 24).dp
        detectedCutoutRect != null && localDensity.density > 0f -> {
            val h = detectedCutoutRect.height()
            val w = detectedCutoutRect.width()
            // A rect touching the top edge and taller than it is wide is treated as a circular
            // hole whose bounding box extends up to the screen edge. The centre is taken one
            // radius above the bottom, not at the box midpoint.
            if (detectedCutoutRect.top == 0 && h > w) {
                // Hole Punch: Explicitly calculate the bottom of the circle.
                // Formula: Bottom - (Diameter / 2) -> center of the circle.
                val diameter = w
                // Worked example: top 0, bottom 90, width 60 gives 90 − 30 = 60px, which is 20dp
                // at density 3.0. centerY() would have given 45px instead.
                val centerPx = detectedCutoutRect.bottom - (diameter / 2.0f)
                (centerPx / localDensity.density).dp
            } else {
                // For any other rect shape the plain geometric centre is used.
                val centerPx = detectedCutoutRect.centerY()
                (centerPx / localDensity.density).dp
            }
        }
        else -> (if (isStatusBarHidden) 28 else 24).dp
    }

    // B. Animation & Layout Config
    val isPlaying = activeMediaInfo.isPlaying

    // Position + User offsets (modifiable from settings)
    val centerX = (calculatedCenterX + notchOffsetX.dp)
    // The offsets are plain dp added after detection, so they shift every drawn layer and the
    // touch zone together.
    val centerY = (calculatedCenterY + notchOffsetY.dp)

    // C. App Icon Ghost Dimensions
    val defaultRadius = 27.dp + notchRadiusOffset.dp
    // notchRadiusOffset grows the outer ring radius and the inner ring radius by the same amount.
    val innerRingRadius = 23.dp + notchRadiusOffset.dp

    // Extension from center in music mode, adapted to the side the notch is on
    val anchorOffset = when (detectedLocation) {
        // On the right side the gap is the distance from the centre to the right edge plus 2dp,
        // clamped to 40–48dp. Example: centre at screenWidth − 34dp gives 36dp, which is raised to
        // 40dp.
        CameraNotchLocation.TOP_RIGHT -> {
             val gap = ((screenWidthDp - centerX) + 2.dp).coerceAtLeast(40.dp).coerceAtMost(48.dp) // Adaptive gap
             gap
        }
        // Mirror of the right-side rule using the distance from the left edge. Example: centerX
        // 60dp gives 62dp, which is clamped down to 48dp.
        CameraNotchLocation.TOP_LEFT -> {
             val gap = (centerX + 2.dp).coerceAtLeast(40.dp).coerceAtMost(48.dp) // Adaptive gap
             gap
        }
        else -> 42.dp // Center
    }

    // Total extension from center.
    val sideExtension = (anchorOffset + notchRadiusOffset.dp).coerceIn(36.dp, 56.dp) // Capped to prevent infinite growth
    // The box must reach past the bottom of whichever shape is shown. Example, playing: centerY 24
    // + sideExtension 42 + 8 = 74dp, raised to the 76dp floor. Idle: 24 + 27 + 10 = 61dp, raised
    // to 64dp.
    val targetBoxHeight = if (isPlaying) {
        // Room for the disc below centerY plus 8dp padding
        maxOf(76.dp, centerY + sideExtension + 8.dp)
    } else {
        maxOf(64.dp, centerY + defaultRadius + 10.dp)
    }
    val boxHeight = targetBoxHeight

    // Vinyl rotation
    val vinylRotation = remember { Animatable(0f) }
    // The effect restarts whenever isPlaying changes, which cancels the previous loop. Each pass
    // adds 360° over 3600ms from the current value, so the angle keeps growing across turns and is
    // wrapped with % 360 only where it is drawn. When playback stops the value is kept, so the
    // next start resumes from it.
    LaunchedEffect(isPlaying) {
        if (isPlaying) {
            try {
                while (isActive) {
                    val current = vinylRotation.value
                    vinylRotation.animateTo(
                        targetValue = current + 360f,
                        animationSpec = tween(durationMillis = 3600, easing = LinearEasing)
                    )
                }
            } catch (e: Exception) {
                // Ignore cancellation crashes
            }
        }
    }
    // Animatables for smooth transitions
    val pulseScale = remember { Animatable(1f) }
    val pulseRotation = remember { Animatable(0f) }
    val pulseAlpha = remember { Animatable(0f) }

    // Local pulse trigger, set when the connector is tapped
    val localPulseTrigger = remember { mutableStateOf(0L) }
    // The pulse effect keys on the larger of the external and the tap-set timestamp. A tap replays
    // the pulse only if its time exceeds notificationPulseTrigger.
    val combinedPulseTrigger = maxOf(notificationPulseTrigger, localPulseTrigger.value)

    // One pulse per trigger (haptics are handled in the click handlers)
    LaunchedEffect(combinedPulseTrigger) {
        // A trigger of 0 is the starting value, so nothing pulses on first composition. With the
        // notification animation off, no pulse plays for either source.
        if (combinedPulseTrigger > 0L && notchNotificationAnimation) {
            try {
                // Parallel launch for physics (Pulse)
                launch {
                    // Scale overshoots to 1.15 over 250ms, dips to 0.95 over 250ms, then springs
                    // back to 1. The idle node, the charging layer and the disc all read this same
                    // Animatable, so every visible layer pulses together.
                    pulseScale.animateTo(
                        targetValue = 1.15f,
                        animationSpec = tween(
                            durationMillis = 250,
                            easing = LinearOutSlowInEasing
                        )
                    )
                    pulseScale.animateTo(
                        targetValue = 0.95f,
                        animationSpec = tween(
                            durationMillis = 250,
                            easing = FastOutLinearInEasing
                        )
                    )
                    pulseScale.animateTo(
                        targetValue = 1f,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow
                        )
                    )
                }
                // The rotation wobble runs in parallel with the scale: +6° in 100ms, −4° in 150ms,
                // then a spring back to 0. Only the idle node layer applies it.
                launch {
                    pulseRotation.animateTo(
                        targetValue = 6f,
                        animationSpec = tween(
                            durationMillis = 100,
                            easing = FastOutSlowInEasing
                        )
                    )
                    pulseRotation.animateTo(
                        targetValue = -4f,
                        animationSpec = tween(
                            durationMillis = 150,
                            easing = LinearEasing
                        )
                    )
                    pulseRotation.animateTo(
                        targetValue = 0f,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow
                        )
                    )
                }
                // Alpha jumps to 0.8 at once and fades to 0 over 400ms. The outward ring below is
                // drawn only while this value is above 0.01.
                launch {
                    pulseAlpha.animateTo(
                        targetValue = 0.8f,
                        animationSpec = snap()
                    )
                    pulseAlpha.animateTo(
                        targetValue = 0f,
                        animationSpec = tween(
                            durationMillis = 400,
                            easing = FastOutSlowInEasing
                        )
                    )
                }
            } catch (e: Exception) {}
        }
    }

    // Capturing charging state (only show visual animation if enabled in settings)
    val isCharging = systemStats.isCharging && notchChargingAnimation
    // isRapidCharging is not gated by the setting, but it only matters when isCharging is true.
    val isRapidCharging = systemStats.isRapidCharging
    // The charging angle accumulates the same way the vinyl angle does, growing by 360° each turn.
    val chargingRotation = remember { Animatable(0f) }

    // Keying on isRapidCharging restarts the loop at the new speed from the current angle, so
    // switching speed causes no jump. A turn takes 2400ms normally and 800ms when rapid charging.
    LaunchedEffect(isCharging, isRapidCharging) {
        if (isCharging) {
            try {
                while (isActive) {
                    val current = chargingRotation.value
                    val duration = if (isRapidCharging) 800 else 2400
                    chargingRotation.animateTo(
                        targetValue = current + 360f,
                        animationSpec = tween(durationMillis = duration, easing = LinearEasing)
                    )
                }
            } catch (e: Exception) {}
        }
    }

    // Thermal Warning Pulse Animation (user can disable via settings)
    // Triggers when thermal throttle engages OR battery temp reaches 42°C
    val showThermalWarning = (systemStats.isThermalThrottled || systemStats.batteryTempCelsius >= 42.0f) && notchThermalWarning
    val thermalPulseAlpha = remember { Animatable(0.25f) }
    // When the warning clears, alpha snaps to 0. While it is active, alpha swings between 0.25 and
    // 0.95 every 1100ms in each direction, a 2.2s cycle.
    LaunchedEffect(showThermalWarning) {
        if (!showThermalWarning) {
            thermalPulseAlpha.snapTo(0f)
            return@LaunchedEffect
        }
        try {
            while (isActive) {
                thermalPulseAlpha.animateTo(
                    targetValue = 0.95f,
                    animationSpec = tween(1100, easing = FastOutSlowInEasing)
                )
                thermalPulseAlpha.animateTo(
                    targetValue = 0.25f,
                    animationSpec = tween(1100, easing = FastOutSlowInEasing)
                )
            }
        } catch (e: Exception) {}
    }

    // Unread notification beacon pulse — gentle opacity breathing.
    // Only animates when there are unread items AND the notification animation is enabled.
    // Snaps to 1f otherwise.
    val unreadBeaconAlpha = remember { Animatable(0.4f) }
    // The same two flags decide the beacon drawing below. When off, alpha is held at 1, and when
    // on it cycles 1 → 0.35 → 1 every 2.4s.
    LaunchedEffect(hasActiveNotifications, notchNotificationAnimation) {
        if (!hasActiveNotifications || !notchNotificationAnimation) {
            unreadBeaconAlpha.snapTo(1f)
            return@LaunchedEffect
        }
        try {
            while (isActive) {
                unreadBeaconAlpha.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(1200, easing = FastOutSlowInEasing)
                )
                unreadBeaconAlpha.animateTo(
                    targetValue = 0.35f,
                    animationSpec = tween(1200, easing = FastOutSlowInEasing)
                )
            }
        } catch (e: Exception) {}
    }

    // Vinyl record groove radii (fraction of the disc radius) — 9 grooves fill the disc face
    val grooveRadii = remember {
        // Fractions from 0.94 down to 0.46 in 0.06 steps. With a 42dp disc they span about 39.5dp
        // to 19.3dp, so the innermost groove sits just outside the rotating label of 0.4 × radius
        // (16.8dp).
        floatArrayOf(0.94f, 0.88f, 0.82f, 0.76f, 0.70f, 0.64f, 0.58f, 0.52f, 0.46f)
    }

    // Half-size of the box anchored on the camera hole
    val outerInkRadius = if (isPlaying) sideExtension + 4.dp else (defaultRadius + 10.dp)

    // The inner box is a square with half-side outerInkRadius, centred on (centerX, centerY).
    // Every canvas inside uses this.center as the camera point. Example, idle: 27 + 10 = 37dp, a
    // 74dp square offset by centerX − 37dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(boxHeight) // Dynamic Height
    ) {
        // INDEPENDENT GEOMETRY: Anchor the ghost to the physical hole
        Box(
            modifier = Modifier
                .offset(x = centerX - outerInkRadius, y = centerY - outerInkRadius)
                .size(outerInkRadius * 2)
        ) {
            // THERMAL WARNING OVERLAY — pulsing orange halo around the disc with
            // red spikes at N/S/E/W
            if (showThermalWarning) {
                // This layer has no graphicsLayer, so it neither scales with the pulse nor
                // rotates.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val center = this.center
                    // Example, idle: r = 27dp. The halo is drawn at 31dp and the spikes run from
                    // 29dp to 33dp, all inside the 37dp half-size box.
                    val r = if (isPlaying) sideExtension.toPx() else defaultRadius.toPx()
                    val alphaValue = thermalPulseAlpha.value.coerceIn(0f, 1f)

                    val glowColor = Color(0xFFFF9800).copy(alpha = alphaValue * 0.85f)
                    val spikeColor = Color(0xFFFF3D00).copy(alpha = alphaValue * 0.95f)
                    val spikeLength = 4.dp.toPx()
                    val spikeWidth = 1.6.dp.toPx()
                    val spikeStart = r + 2.dp.toPx()
                    val spikeEnd = spikeStart + spikeLength

                    // Soft outer halo — single subtle ring just outside the disc
                    drawCircle(
                        color = glowColor,
                        radius = r + 4.dp.toPx(),
                        center = center,
                        style = Stroke(width = 2.dp.toPx())
                    )

                    // N / S / E / W anchor spikes
                    drawLine(spikeColor, start = Offset(center.x, center.y - spikeStart), end = Offset(center.x, center.y - spikeEnd), strokeWidth = spikeWidth)
                    drawLine(spikeColor, start = Offset(center.x, center.y + spikeStart), end = Offset(center.x, center.y + spikeEnd), strokeWidth = spikeWidth)
                    drawLine(spikeColor, start = Offset(center.x - spikeStart, center.y), end = Offset(center.x - spikeEnd, center.y), strokeWidth = spikeWidth)
                    drawLine(spikeColor, start = Offset(center.x + spikeStart, center.y), end = Offset(center.x + spikeEnd, center.y), strokeWidth = spikeWidth)
                }
            }

            // Pulse ring expanding outwards from the disc edge
            if (pulseAlpha.value > 0.01f) {
                // The ring grows as pulseAlpha fades, so both come from the single alpha
                // Animatable. At alpha 0.8 it sits 2.8dp beyond the disc edge, and near 0 it sits
                // almost 14dp out.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val center = this.center
                    val outerR = (if (isPlaying) sideExtension else defaultRadius).toPx()
                    // Make the ring expand from the edge, not the whole circle (wave effect)
                    val expansionFactor = (1f - pulseAlpha.value) // 0 -> 1
                    val currentRadius = outerR + (expansionFactor * 14.dp.toPx())

                    drawCircle(
                        color = theme.colors.primary.copy(alpha = pulseAlpha.value * 0.85f),
                        radius = currentRadius,
                        center = center,
                        style = Stroke(width = 1.8.dp.toPx())
                    )
                }
            }

            // Idle node: pulses with the notification animation
            if (!isPlaying) {
                // Reading the Animatables inside the graphicsLayer block makes scale and rotation
                // update at the layer stage. The pivot is the box centre, which is the camera
                // point.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            transformOrigin = TransformOrigin.Center
                            scaleX = pulseScale.value
                            scaleY = pulseScale.value
                            rotationZ = pulseRotation.value
                        }
                ) {
                    // Core drawing (rings, hair lines, unread beacon)
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val center = this.center
                        // The core fill and the outer stroke share discR, and the inner ring uses
                        // innerRingRadius. Both radii move with notchRadiusOffset, so the gap
                        // between them stays 4dp.
                        val discR = defaultRadius.toPx()
                        val innerRingR = innerRingRadius.toPx()

                        // Dark core
                        drawCircle(Color(0xEE090D14), radius = discR, center = center)
                        // Inner ring
                        drawCircle(
                            color = theme.colors.secondary.copy(alpha = 0.75f),
                            radius = innerRingR,
                            center = center,
                            style = Stroke(width = 1.dp.toPx())
                        )
                        // Outer ring, amber while the thermal warning is shown
                        drawCircle(
                            color = if (showThermalWarning) Color(0xFFFFB300) else theme.colors.primary,
                            radius = discR,
                            center = center,
                            style = Stroke(width = 1.3.dp.toPx())
                        )

                        // Hair lines from the inner ring out past the outer ring
                        val strokeInnerR = innerRingR
                        // Each hair line starts on the inner ring and ends 3dp past the outer
                        // ring, crossing the band between them at 12, 3, 6 and 9 o'clock.
                        val strokeOuterR = discR + 3.dp.toPx()
                        val lineColor = if (showThermalWarning) Color(0xFFFF9800) else theme.colors.primary
                        val lineThickness = 1.2.dp.toPx()

                        drawLine(lineColor, start = Offset(center.x, center.y - strokeInnerR), end = Offset(center.x, center.y - strokeOuterR), strokeWidth = lineThickness)
                        drawLine(lineColor, start = Offset(center.x, center.y + strokeInnerR), end = Offset(center.x, center.y + strokeOuterR), strokeWidth = lineThickness)
                        drawLine(lineColor, start = Offset(center.x - strokeInnerR, center.y), end = Offset(center.x - strokeOuterR, center.y), strokeWidth = lineThickness)
                        drawLine(lineColor, start = Offset(center.x + strokeInnerR, center.y), end = Offset(center.x + strokeOuterR, center.y), strokeWidth = lineThickness)

                        // The dots orbit midway between the two rings, at 25dp with no radius
                        // offset.
                        val dotOrbitRadius = (discR + innerRingR) / 2.0f
                        // Unread beacon: breathing dots when there are unread notifications
                        // and the notification animation is enabled
                        val hasBeacon = hasActiveNotifications && notchNotificationAnimation
                        // While the beacon is active, the dot radius follows alpha: 1.4dp at alpha
                        // 1 and about 1.08dp at alpha 0.35. Otherwise it is a fixed 0.9dp.
                        val beaconDotRadius = (if (hasBeacon) (unreadBeaconAlpha.value * 0.5f + 0.9f).dp else 0.9.dp).toPx()
                        // Diagonal coordinates (dot positions)
                        val offset = dotOrbitRadius * 0.7071f

                        // The thermal warning takes priority over the beacon colour. Without
                        // either, the dots use the tertiary theme colour.
                        val beaconDotColor = when {
                            showThermalWarning -> Color(0xFFFF5722)
                            hasBeacon -> theme.colors.primary.copy(alpha = unreadBeaconAlpha.value)
                            else -> theme.colors.tertiary
                        }

                        // 0.7071 is cos 45°, so the four dots sit on the diagonals. Example: a
                        // 25dp orbit gives offsets of about 17.7dp on each axis.
                        drawCircle(beaconDotColor, radius = beaconDotRadius, center = Offset(center.x + offset, center.y - offset))
                        drawCircle(beaconDotColor, radius = beaconDotRadius, center = Offset(center.x - offset, center.y - offset))
                        drawCircle(beaconDotColor, radius = beaconDotRadius, center = Offset(center.x + offset, center.y + offset))
                        drawCircle(beaconDotColor, radius = beaconDotRadius, center = Offset(center.x - offset, center.y + offset))
                    }
                }
            }

            // Charging Animation Layer (Separate Box for independent/stable rotation)
            if (isCharging) {
                 // This layer rotates with the charging angle and scales with the shared pulse.
                 // Because it is separate from the idle node, it does not take the pulse's
                 // rotation wobble.
                 Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            transformOrigin = TransformOrigin.Center
                            rotationZ = chargingRotation.value
                            scaleX = pulseScale.value
                            scaleY = pulseScale.value
                        }
                 ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val center = this.center
                        // Idle, the ring follows the dot orbit, (27 + 23) / 2 = 25dp. Playing, it
                        // sits 2dp outside the disc edge.
                        val ringRadius = if(isPlaying) sideExtension.toPx() + 2.dp.toPx() else (defaultRadius + innerRingRadius).toPx() / 2f
                        val size = Size(ringRadius * 2, ringRadius * 2)

                        // Rapid charging draws four 50° arcs starting at 0°, 90°, 180° and 270°,
                        // leaving 40° gaps. Normal charging draws two 85° arcs at 0° and 180°.
                        if (isRapidCharging) {
                            // QUICK CHARGE: 4 segmented arcs
                            val rapidColor = Color(0xFF00E5FF)
                            val dotColor = Color.White
                            for (i in 0..3) {
                                val startAngle = i * 90f
                                val sweep = 50f
                                drawArc(
                                    color = rapidColor,
                                    startAngle = startAngle,
                                    sweepAngle = sweep,
                                    useCenter = false,
                                    topLeft = Offset(center.x - ringRadius, center.y - ringRadius),
                                    size = size,
                                    style = Stroke(width = 2.2f.dp.toPx(), cap = StrokeCap.Round)
                                )
                                // Tiny energy endpoint
                                val endAngleRad = (Math.toRadians((startAngle + sweep).toDouble()))
                                // drawArc endAngleRad run clockwise from 3 o'clock, which matches
                                // cos/sin with y pointing down. The dot therefore lands on the
                                // arc's end point.
                                val dotX = center.x + (ringRadius * cos(endAngleRad)).toFloat()
                                // Example: the arc starting at 90° ends at 140°. The dot is placed
                                // at cos and sin of 140° times ringRadius from the centre.
                                val dotY = center.y + (ringRadius * sin(endAngleRad)).toFloat()
                                drawCircle(dotColor, radius = 1.4f.dp.toPx(), center = Offset(dotX, dotY))
                            }
                        } else {
                            // NORMAL CHARGE: two arcs at 0 and 180 degrees
                            val ringColor = Color(0xFF00E5FF).copy(alpha = 0.85f)
                            val dotColor = Color(0xFFE0F7FA)
                            for (i in 0..1) {
                                val startAngle = i * 180f
                                val sweep = 85f
                                drawArc(
                                    color = ringColor,
                                    startAngle = startAngle,
                                    sweepAngle = sweep,
                                    useCenter = false,
                                    topLeft = Offset(center.x - ringRadius, center.y - ringRadius),
                                    size = size,
                                    style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round)
                                )
                                // Tiny energy endpoint
                                val endAngleRad = (Math.toRadians((startAngle + sweep).toDouble()))
                                // Same endpoint rule as the rapid branch, giving dots at 85° and
                                // 265°.
                                val dotX = center.x + (ringRadius * cos(endAngleRad)).toFloat()
                                val dotY = center.y + (ringRadius * sin(endAngleRad)).toFloat()
                                drawCircle(dotColor, radius = 1.2f.dp.toPx(), center = Offset(dotX, dotY))
                            }
                        }
                    }
                }
            }

            // Vinyl disc: static groove layer plus a rotating label layer
            if (isPlaying) {
                // The disc scales with the shared pulse but does not rotate. Only the nested label
                // box turns, so the grooves stay still while the label and gloss spin.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            transformOrigin = TransformOrigin.Center
                            scaleX = pulseScale.value
                            scaleY = pulseScale.value
                        }
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val bodyR = sideExtension.toPx()
                        // This dark hole uses a fixed 5.5dp, the same radius as the hole ring
                        // drawn in the rotating layer.
                        val labelR = 5.5f.dp.toPx()

                        // 1. Base disc
                        drawCircle(
                            color = Color(0xFF0B0D12),
                            radius = bodyR,
                            center = this.center
                        )
                        // Outer edge highlight
                        drawCircle(
                            color = Color(0xFF333844),
                            radius = bodyR,
                            center = this.center,
                            style = Stroke(width = 1.6f.dp.toPx())
                        )

                        // 2. Fine groove rings (9 rings, alternating brightness)
                        grooveRadii.forEachIndexed { i, fraction ->
                            val grooveR = bodyR * fraction
                            // Even-indexed grooves use the brighter stroke, so grooves 0, 2, 4, 6
                            // and 8 alternate with 1, 3, 5 and 7.
                            val grooveColor = if (i % 2 == 0)
                                Color(0x55FFFFFF) // Very subtle white
                            else
                                Color(0x30FFFFFF)
                            drawCircle(
                                color = grooveColor,
                                radius = grooveR,
                                center = this.center,
                                style = Stroke(width = 0.9f.dp.toPx())
                            )
                        }

                        // 3. Inner dark center hole
                        drawCircle(
                            color = Color(0xFF050608),
                            radius = labelR,
                            center = this.center
                        )

                        // 4. Accent ring around the disc
                        if (isPlaying) {
                            // Drawn 1.2dp outside the disc edge, in the primary theme colour.
                            drawCircle(
                                color = theme.colors.primary.copy(alpha = 0.45f),
                                radius = bodyR + 1.2f.dp.toPx(),
                                center = this.center,
                                style = Stroke(width = 1.4f.dp.toPx())
                            )
                        }
                    }

                    // The rotation angle is wrapped to 0–360 here because the Animatable value
                    // keeps growing with every turn.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                transformOrigin = TransformOrigin.Center
                                // Rotate continuously when playing
                                rotationZ = if (isPlaying) vinylRotation.value % 360f else 0f
                            }
                    ) {
                        // Center label + gloss arcs
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val cx = this.center.x
                            val cy = this.center.y
                            val bodyR = sideExtension.toPx()
                            // Here labelR is the coloured label at 40% of the disc radius. The
                            // fixed 5.5dp hole is holeR.
                            val labelR = bodyR * 0.4f
                            val holeR = 5.5f.dp.toPx()
                            val sw1 = 1.2f.dp.toPx()
                            val sw2 = 1.3f.dp.toPx()

                            // Gloss arcs — two arc highlights at different angles for vinyl sheen
                            val glossDiam = bodyR * 2f
                            // The two wedges straddle 3 o'clock (332°–28°) and 9 o'clock
                            // (152°–208°), opposite each other. useCenter fills them as pie
                            // slices, and the label drawn next covers their inner part. Rotating
                            // with the layer, they give the visible spin cue.
                            drawArc(
                                color = Color.White.copy(alpha = 0.22f),
                                startAngle = 332f, sweepAngle = 56f, useCenter = true,
                                topLeft = Offset(cx - bodyR, cy - bodyR),
                                size = Size(glossDiam, glossDiam)
                            )
                            drawArc(
                                color = Color.White.copy(alpha = 0.22f),
                                startAngle = 152f, sweepAngle = 56f, useCenter = true,
                                topLeft = Offset(cx - bodyR, cy - bodyR),
                                size = Size(glossDiam, glossDiam)
                            )

                            // Center label
                            drawCircle(
                                color = theme.colors.primary.copy(alpha = 0.95f),
                                radius = labelR,
                                center = this.center
                            )
                            // An outline at the same radius frames the filled label.
                            drawCircle(
                                color = Color(0xFF0F1116),
                                radius = labelR,
                                center = this.center,
                                style = Stroke(width = sw1)
                            )

                            // Label: inner accent arc
                            val arcR = labelR * 0.7f
                            // An arc at 70% of the label radius from 20° to 160°, which runs
                            // clockwise from 3 o'clock and so traces the lower part of the label.
                            val arcD = arcR * 2f
                            drawArc(theme.colors.surface, 20f, 140f, false,
                                topLeft = Offset(cx - arcR, cy - arcR),
                                size = Size(arcD, arcD),
                                style = Stroke(width = sw2))

                            // Label: diamond sparkle
                            val sparkleR = labelR * 0.62f
                            // 0.7071 puts both dots on the 45° diagonal, at upper-right and
                            // lower-left, at 62% of the label radius.
                            val d = sparkleR * 0.7071f
                            val dotRad = sw2
                            drawCircle(Color.White.copy(alpha = 0.95f), dotRad,
                                Offset(cx + d, cy - d))
                            drawCircle(Color.White.copy(alpha = 0.95f), dotRad,
                                Offset(cx - d, cy + d))

                            // Center hole ring
                            drawCircle(
                                color = Color(0xFFE2E6EF),
                                radius = holeR,
                                center = this.center,
                                style = Stroke(width = sw1)
                            )
                        }
                    }
                }
            }
        }

        // Central Interaction Zone (The Hole Itself)
        // Declared last so it sits on top of the disc and stays clickable
        val interactionSize = if (isPlaying) {
            // Example, playing: a 42dp extension gives an 84dp circle. Idle: 27 × 2 + 6 = 60dp. In
            // both cases the circle is centred on (centerX, centerY) through halfSize.
            sideExtension * 2f
        } else {
            (defaultRadius * 2) + 6.dp
        }

        // Center the interaction zone
        val halfSize = interactionSize / 2f

        // remember keeps one interaction source across recompositions. With indication set to
        // null, no press ripple is drawn.
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .offset(x = centerX - halfSize, y = centerY - halfSize)
                .size(interactionSize)
                .clip(CircleShape)
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onLongClick = {
                        try {
                            // A long press always calls onCameraClick, whether or not media is
                            // playing.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        } catch (e: Exception) {}
                        try {
                            onCameraClick()
                        } catch (e: Exception) {}
                    },
                    onClick = {
                        try {
                            // Each callback sits in its own try, so an exception from the haptic
                            // call does not stop the action from running.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        } catch (e: Exception) {}
                        try {
                            // While playing, a tap toggles playback. Otherwise it stores the
                            // current time as the local trigger, which changes
                            // combinedPulseTrigger and restarts the pulse effect.
                            if (isPlaying) {
                                onPlayPauseClick()
                            } else {
                                localPulseTrigger.value = System.currentTimeMillis()
                            }
                        } catch (e: Exception) {}
                    }
                )
        )
    }
}
