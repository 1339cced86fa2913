package org.velvador.launcher.ui

/**
 * Drag axis the rolodex locks to in AXIS_LOCK mode.
 */
internal enum class AxisLock { HORIZONTAL, VERTICAL }
