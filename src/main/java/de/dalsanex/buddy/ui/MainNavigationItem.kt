package de.dalsanex.buddy.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Einzelner Hauptmenü-Eintrag.
 */
data class MainNavigationItem(
    val screen: String,
    val label: String,
    val icon: ImageVector,
)
