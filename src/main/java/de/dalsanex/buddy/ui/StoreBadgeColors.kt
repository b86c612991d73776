/*
 * Pairs a background and a foreground color for one badge, visible only within this file.
 */
package de.dalsanex.buddy.ui

import androidx.compose.ui.graphics.Color

private data class StoreBadgeColors(val background: Color, val foreground: Color)
