/*
 * Wraps content in a Material 3 theme that picks the light or dark color scheme, plus the app
 * typography, from the darkTheme flag, which defaults to the system setting. Outside edit mode, a
 * side effect makes the hosting window's status and navigation bars transparent and turns off
 * system contrast scrims where the platform supports that. It also sets the bar icon brightness to
 * match the theme. Both schemes map the shared palette constants onto Material roles, with a few
 * inline colors defined here.
 */
package de.dalsanex.buddy.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Soft tints used for the primary and secondary container roles, and the light one also serves as
 * primaryFixed in both schemes.
 */
private val ColorSoftLight = Color(0xFFDCF0E7)
private val ColorSoftDark = Color(0xFF173027)

@Composable
fun SuMaBuddyTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Edit mode is true in tool previews, so the window changes below are skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs again after each successful recomposition, so a change of darkTheme also
        // updates the bar icons.
        SideEffect {
            // The view's context must be the Activity itself, because a wrapped context would make
            // this cast throw.
            val window = (view.context as Activity).window
            // Transparent system bars.
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            // Contrast enforcement exists from API 29 on; if it stays on, the system may draw a
            // scrim behind the transparent bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isStatusBarContrastEnforced = false
                window.isNavigationBarContrastEnforced = false
            }
            val insetsController = WindowCompat.getInsetsController(window, view)
            // Dark system bar icons in light mode, light icons in dark mode.
            insetsController.isAppearanceLightStatusBars = !darkTheme
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }
    // For example, darkTheme = true selects DarkColors, so primary becomes BrandDark; top-level
    // schemes are initialized when the file's class loads, so declaring them below this function
    // is fine.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, typography = AppTypography, content = content)
}

/**
 * Every surface container role, along with surfaceDim and surfaceBright, maps to SurfaceLight, so
 * tonal elevation steps look the same; error and errorContainer share BadLight.
 */
private val LightColors = lightColorScheme(
    primary = BrandLight, onPrimary = SurfaceLight, primaryContainer = ColorSoftLight, onPrimaryContainer = InkLight, inversePrimary = BrandDark, secondary = InkSecondaryLight, onSecondary = SurfaceLight, secondaryContainer = ColorSoftLight, onSecondaryContainer = InkLight, tertiary = OkayLight,
    onTertiary = InkLight, tertiaryContainer = SurfaceVariantLight, onTertiaryContainer = InkLight, background = BackgroundLight, onBackground = InkLight, surface = SurfaceLight, onSurface = InkLight, surfaceVariant = SurfaceVariantLight, onSurfaceVariant = InkSecondaryLight, surfaceTint = BrandLight, inverseSurface = InkLight, inverseOnSurface = InkDark, error = BadLight,
    onError = InkLight, errorContainer = BadLight, onErrorContainer = InkLight, outline = OutlineLight, outlineVariant = OutlineLight, scrim = InkLight, surfaceBright = SurfaceLight, surfaceContainer = SurfaceLight, surfaceContainerHigh = SurfaceLight, surfaceContainerHighest = SurfaceLight, surfaceContainerLow = SurfaceLight, surfaceContainerLowest = SurfaceLight, surfaceDim = SurfaceLight, primaryFixed = ColorSoftLight, primaryFixedDim = BrandLight, onPrimaryFixed = InkLight, onPrimaryFixedVariant = InkSecondaryLight, secondaryFixed = SurfaceVariantLight, secondaryFixedDim = OutlineLight, onSecondaryFixed = InkLight, onSecondaryFixedVariant = InkSecondaryLight, tertiaryFixed = OkayLight, tertiaryFixedDim = OkayLight, onTertiaryFixed = InkLight,
    onTertiaryFixedVariant = InkSecondaryLight
)

/**
 * The fixed roles reuse the light palette exactly as LightColors does, so they stay the same in
 * both themes; onPrimary uses an inline color, and onTertiary and onError stay InkLight here.
 */
private val DarkColors = darkColorScheme(
    primary = BrandDark, onPrimary = Color(0xFF04231A), primaryContainer = ColorSoftDark, onPrimaryContainer = InkDark, inversePrimary = BrandLight, secondary = InkSecondaryDark, onSecondary = BackgroundDark, secondaryContainer = ColorSoftDark, onSecondaryContainer = InkDark, tertiary = OkayDark,
    onTertiary = InkLight, tertiaryContainer = SurfaceVariantDark, onTertiaryContainer = InkDark, background = BackgroundDark, onBackground = InkDark, surface = SurfaceDark, onSurface = InkDark, surfaceVariant = SurfaceVariantDark, onSurfaceVariant = InkSecondaryDark, surfaceTint = BrandDark, inverseSurface = InkDark, inverseOnSurface = InkLight, error = BadDark,
    onError = InkLight, errorContainer = BadDark, onErrorContainer = InkLight, outline = OutlineDark, outlineVariant = OutlineDark, scrim = InkLight, surfaceBright = SurfaceDark, surfaceContainer = SurfaceDark, surfaceContainerHigh = SurfaceDark, surfaceContainerHighest = SurfaceDark, surfaceContainerLow = SurfaceDark, surfaceContainerLowest = SurfaceDark, surfaceDim = SurfaceDark, primaryFixed = ColorSoftLight, primaryFixedDim = BrandLight, onPrimaryFixed = InkLight, onPrimaryFixedVariant = InkSecondaryLight, secondaryFixed = SurfaceVariantLight, secondaryFixedDim = OutlineLight, onSecondaryFixed = InkLight, onSecondaryFixedVariant = InkSecondaryLight, tertiaryFixed = OkayLight, tertiaryFixedDim = OkayLight, onTertiaryFixed = InkLight,
    onTertiaryFixedVariant = InkSecondaryLight
)
