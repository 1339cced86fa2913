package org.velvador.launcher.ui

/**
 * Private, so visible only within this file.
 */
private enum class AxisLock { HORIZONTAL, VERTICAL }
