/*
 * Holds the texts, optional brand title and image of one onboarding page.
 */
package de.dalsanex.buddy.ui

internal data class OnboardingPage(
    val title: String,
    val brandTitle: String? = null,
    val description: String,
    val imageRes: Int,
    val imageDescription: String,
)
