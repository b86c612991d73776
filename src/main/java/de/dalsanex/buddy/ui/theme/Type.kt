package de.dalsanex.buddy.ui.theme

import androidx.compose.material3.Typography

/** The app uses Material 3's default type scale. */
val AppTypography = Typography()
