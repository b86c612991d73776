/*
 * Defines the app palette as opaque ARGB color constants in light and dark pairs, which the theme
 * file maps onto Material color roles.
 */
package de.dalsanex.buddy.ui.theme

import androidx.compose.ui.graphics.Color

val BrandLight = Color(0xFF1D9E75)
val BrandDark = Color(0xFF34BE90)
val BackgroundLight = Color(0xFFFAFAF7)
val BackgroundDark = Color(0xFF0F1412)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceDark = Color(0xFF181E1B)
val SurfaceVariantLight = Color(0xFFEDF0EB)
val SurfaceVariantDark = Color(0xFF232A27)
val InkLight = Color(0xFF161D1A)
val InkDark = Color(0xFFE6ECE8)
val InkSecondaryLight = Color(0xFF5D6863)
val InkSecondaryDark = Color(0xFF9FAAA4)
val OutlineLight = Color(0xFFDEE3DE)
val OutlineDark = Color(0xFF2C3431)
/**
 * The good, okay and bad colors have the same value in light and dark, so they look the same in
 * both themes.
 */
val GoodLight = Color(0xFF65BCA0)
val GoodDark = Color(0xFF65BCA0)
val OkayLight = Color(0xFFF1C25D)
val OkayDark = Color(0xFFF1C25D)
val BadLight = Color(0xFFE68875)
val BadDark = Color(0xFFE68875)
