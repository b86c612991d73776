/*
 * Renders a four-page onboarding flow as one Compose screen whose only state is the saveable
 * current page index. The bottom button moves forward: it advances the index or, on the last page,
 * calls onComplete. The system back gesture moves backward: it steps the index down or, on the
 * first page in preview mode, calls onExitPreview. Each page's text and image come from
 * onboardingPages, while pages 2 and 3 (zero-based) get extra placeholder cards chosen by index.
 * Sizes and gaps adapt to the available width and height.
 */
package de.dalsanex.buddy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.dalsanex.buddy.R

/**
 * Page content in display order; only the first entry sets brandTitle, and the screen ties special
 * layout to positions 0, 2 and 3, so reordering or inserting entries moves those treatments onto
 * other pages.
 */
private val onboardingPages = listOf(
    OnboardingPage(
        title = "Willkommen bei",
        brandTitle = "Suma Buddy",
        description = "Dein smarter Supermarktbegleiter",
        imageRes = R.drawable.onboarding_welcome_robot,
        imageDescription = "Suma Buddy begrüßt dich",
    ),
    OnboardingPage(
        title = "Einfach einkaufen",
        description = "Erstelle deine Einkaufsliste und hake beim Einkauf alles Schritt für Schritt ab.",
        imageRes = R.drawable.onboarding_shopping_robot,
        imageDescription = "Suma Buddy mit Einkaufsliste",
    ),
    OnboardingPage(
        title = "Rezeptzutaten direkt auf die Einkaufsliste setzen",
        description = "Speichere deine Rezepte und übernimm alle Zutaten mit einem Klick auf deine Einkaufsliste.",
        imageRes = R.drawable.onboarding_recipes_robot,
        imageDescription = "Suma Buddy mit einem fertigen Gericht",
    ),
    OnboardingPage(
        title = "Was war lecker, was nicht?",
        description = "Speichere Produkte mit Foto, Bewertung und Preisen – so weißt du beim nächsten Einkauf, was sich lohnt.",
        imageRes = R.drawable.onboarding_products_robot,
        imageDescription = "Suma Buddy mit einem Einkaufskorb",
    ),
)

@Composable
fun OnboardingScreen(
    isPreview: Boolean,
    onComplete: () -> Unit,
    onExitPreview: () -> Unit,
) {
    // rememberSaveable keeps the page across configuration changes and recreation; the value stays
    // within 0..lastIndex because next stops at the last page and back stops at 0, which keeps the
    // list lookup on the next line in bounds.
    var pageIndex by rememberSaveable { mutableIntStateOf(0) }
    val page = onboardingPages[pageIndex]
    // Back steps one page down; it only reaches onExitPreview on the first page, and there the
    // handler below is enabled only in preview mode.
    val exitPreview: () -> Unit = {
        if (pageIndex > 0) {
            pageIndex -= 1
        } else {
            onExitPreview()
        }
    }
    // On page 0 outside preview the handler is disabled, so the back event falls through to
    // whatever outer handler or activity default would otherwise receive it.
    BackHandler(enabled = pageIndex > 0 || isPreview, onBack = exitPreview)

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 28.dp, vertical = 16.dp),
        ) {
            // Caps the square illustration by both axes: with 360dp by 700dp left after padding,
            // 360×0.72=259.2dp and 700×0.40=280dp, so it is 259.2dp; on a 360 by 500 area the
            // height bound of 200dp wins.
            val illustrationSize = minOf(maxWidth * 0.72f, maxHeight * 0.40f)

            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Together with the weight(1f) spacer below, the leftover height is split 0.65 to
                // 1, so about 39% goes above the title and 61% above the indicator, which places
                // the content a little above centre.
                Spacer(Modifier.weight(0.65f))

                Text(
                    text = page.title,
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Center,
                    style = if (pageIndex == 0) {
                        // The welcome page gets an enlarged title to match the 36sp brand line
                        // shown under it.
                        MaterialTheme.typography.headlineMedium.copy(fontSize = 40.sp, lineHeight = 46.sp)
                    } else {
                        MaterialTheme.typography.headlineMedium
                    },
                )
                // Rendered only when the page has a brandTitle; when it is null neither the 4dp
                // gap nor the text is added.
                page.brandTitle?.let { brandTitle ->
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = brandTitle,
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineMedium.copy(fontSize = 36.sp, lineHeight = 42.sp),
                    )
                }

                Spacer(Modifier.height(14.dp))
                Text(
                    text = page.description,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )

                // The gap above the visual depends on the page: 40dp for the first two, 56dp
                // before the recipe card and 24dp on the last page, which also stacks a note card
                // under its image.
                Spacer(
                    when (pageIndex) {
                        0, 1 -> Modifier.height(40.dp)
                        2 -> Modifier.height(56.dp)
                        else -> Modifier.height(24.dp)
                    },
                )
                // Page 2 shows the card in place of its image, so that page's imageRes and
                // imageDescription are not drawn.
                if (pageIndex == 2) {
                    RecipeActionsPreview(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp),
                    )
                } else {
                    Image(
                        painter = painterResource(page.imageRes),
                        contentDescription = page.imageDescription,
                        modifier = Modifier
                            .size(illustrationSize)
                            .aspectRatio(1f),
                        contentScale = ContentScale.Fit,
                    )
                }
                // The note placeholder is added under the image on page 3 only; it takes height
                // that the weighted spacers would otherwise share.
                if (pageIndex == 3) {
                    Spacer(Modifier.height(14.dp))
                    ProductNotePreview(modifier = Modifier.fillMaxWidth())
                }

                Spacer(Modifier.weight(1f))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One indicator per page; the current one widens to a 22dp pill, which
                    // CircleShape clipping gives rounded ends, while the others stay 8dp circles.
                    onboardingPages.indices.forEach { index ->
                        val selected = index == pageIndex
                        Box(
                            modifier = Modifier
                                .width(if (selected) 22.dp else 8.dp)
                                .height(8.dp)
                                .clip(CircleShape)
                                .background(
                                    if (selected) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.outlineVariant
                                    },
                                ),
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))
                val primaryShape = RoundedCornerShape(18.dp)
                // Forward step: on the last page it hands off to onComplete without changing the
                // index, otherwise it advances by one.
                val next: () -> Unit = {
                    if (pageIndex == onboardingPages.lastIndex) {
                        onComplete()
                    } else {
                        pageIndex += 1
                    }
                }
                Button(
                    onClick = next,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp),
                    shape = primaryShape,
                ) {
                    // Label chosen by position: with four pages, index 0 shows the start text, 3
                    // the launch text, and 1 and 2 the continue text; with a single page, index 0
                    // would take the start label even though the button completes.
                    Text(
                        text = if (pageIndex == 0) "Los geht's" else if (pageIndex == onboardingPages.lastIndex) "App starten" else "Weiter",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Spacer(Modifier.width(10.dp))
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        }
    }
}

/**
 * Shows a small caption above an empty 110dp-high box outlined in the primary color, standing in
 * for a product note field; it holds no input or state.
 */
@Composable
private fun ProductNotePreview(modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Text(
            text = "NOTIZ",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            letterSpacing = 1.sp,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(6.dp))
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
        ) {}
    }
}

/**
 * Draws a rounded, shadowed, outlined surface with no children; all it shows comes from the shape,
 * colors and elevation set here and the bounds given by the caller's modifier.
 */
@Composable
private fun RecipeActionsPreview(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {}
}
