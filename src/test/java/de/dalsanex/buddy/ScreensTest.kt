/*
 * Robolectric UI tests that replace MainActivity's content with a single composable and drive it
 * through the Compose test rule. They cover the product crop screen with a real PNG on disk, its
 * error state for a missing file, and the cookbook and foodblog grid tiles that write into shared
 * mutable states. Every test first calls show(), which must run on the UI thread, and then queries
 * nodes. Callbacks store their results in local variables that the asserts read afterwards.
 */
package de.dalsanex.buddy

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import de.dalsanex.buddy.data.Foodblog
import de.dalsanex.buddy.data.Kochbuch
import de.dalsanex.buddy.ui.CookbookGridItem
import de.dalsanex.buddy.ui.FoodblogGridItem
import de.dalsanex.buddy.ui.ProductCropScreen
import de.dalsanex.buddy.ui.RecipeLibraryFilter
import de.dalsanex.buddy.ui.RecipeLibrarySection
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics gives Bitmap real pixel encoding and decoding, which the saved crop and its
 * decoded size depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The screen alone, in place of the activity's own content. */
    private fun show(content: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent(content = content) }

    /** The crop screen shows the photo, zooms, resets and saves a JPEG crop. */
    @Test
    fun cropPhoto() {
        // A 400×300 red PNG in the app's files directory. The crop asserted below is 300×300, the
        // photo's full height.
        val photo = File(compose.activity.filesDir, "photo.png")
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        var cropped: String? = null
        show { ProductCropScreen(photo.absolutePath, onCancel = {}, onCropped = { cropped = it }) }

        compose.onNodeWithContentDescription("Zuzuschneidendes Foto").assertIsDisplayed()
        compose.onNodeWithText("Position zurücksetzen").assertIsNotEnabled()
        // Zooming out stops at 1x, so there is still nothing to reset.
        compose.onNodeWithContentDescription("Zuzuschneidendes Foto").performTouchInput {
            // Each finger starts 150 px from the centre and ends 10 px from it, so the gesture
            // shrinks the span between them.
            pinch(center - Offset(150f, 0f), center - Offset(10f, 0f), center + Offset(150f, 0f), center + Offset(10f, 0f))
        }
        compose.onNodeWithText("Position zurücksetzen").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Zuzuschneidendes Foto").performTouchInput {
            // The reverse gesture spreads the fingers from 10 px to 150 px. This zooms in and
            // enables the reset button, and one click on it disables the button again.
            pinch(center - Offset(10f, 0f), center - Offset(150f, 0f), center + Offset(10f, 0f), center + Offset(150f, 0f))
        }
        compose.onNodeWithText("Position zurücksetzen").assertIsEnabled().performClick()
        compose.onNodeWithText("Position zurücksetzen").assertIsNotEnabled()

        compose.onNodeWithText("Ausschnitt verwenden").performClick()
        // The crop is delivered through onCropped asynchronously, so the test waits up to ten
        // seconds for a path.
        compose.waitUntil(10_000) { cropped != null }
        // inJustDecodeBounds reads only the header, which gives the MIME type and size without
        // decoding the pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(cropped, options)
        assertEquals("image/jpeg" to (300 to 300), options.outMimeType to (options.outWidth to options.outHeight))
        // Next to the crop, a file with the crop's path plus ".source" holds the path of the photo
        // it was cut from.
        assertEquals(photo.absolutePath, File("$cropped.source").readText())
    }

    /** An unreadable file shows the error text; closing cancels. */
    @Test
    fun unreadablePhotoShowsItsTextAndCancels() {
        var cancelled = false
        // A path that does not exist drives the screen into its load-error state.
        show { ProductCropScreen("/nicht/da.jpg", onCancel = { cancelled = true }, onCropped = {}) }
        compose.onNodeWithText("Das Foto konnte nicht geöffnet werden.").assertIsDisplayed()
        compose.onNodeWithContentDescription("Schließen").performClick()
        assertTrue(cancelled)
    }

    /** A tap on a cookbook or foodblog tile sets the recipe filter, section and search. */
    @Test
    fun cookbookAndFoodblogTiles() {
        // Every shared state starts away from the value a tap should set: a foodblog is selected,
        // the filter is OWN, the section is COOKBOOKS and a search text is present.
        val cookbookId = mutableStateOf<Long?>(null)
        val foodblogId = mutableStateOf<Long?>(9L)
        val filter = mutableStateOf(RecipeLibraryFilter.OWN)
        val section = mutableStateOf(RecipeLibrarySection.COOKBOOKS)
        val search = mutableStateOf("alt")
        val books = listOf(Kochbuch(3, "Backen", "Oma"))
        val blogs = listOf(Foodblog(7, "Suppenblog", "https://suppen.example/"))
        // The count map gives cookbook 3 two recipes, hence the "2 Rezepte" label. The item
        // objects are called inside the grid's items blocks with the item scope and the index.
        val cookbookItem = CookbookGridItem(books, mapOf(3L to 2), cookbookId, foodblogId, filter, section, search)
        val foodblogItem = FoodblogGridItem(blogs, foodblogId, cookbookId, filter, section, search)
        show {
            LazyVerticalGrid(GridCells.Fixed(2)) {
                items(books.size) { cookbookItem(this, it) }
                items(blogs.size) { foodblogItem(this, it) }
            }
        }
        compose.onNodeWithText("2 Rezepte").assertIsDisplayed()
        compose.onNodeWithText("Backen").performClick()
        // Choosing the cookbook also clears the foodblog id, switches to RECIPES and empties the
        // search.
        assertEquals(listOf<Any?>(3L, null, RecipeLibraryFilter.COOKBOOK, RecipeLibrarySection.RECIPES, ""),
            listOf(cookbookId.value, foodblogId.value, filter.value, section.value, search.value))

        // A fresh search text shows that the foodblog tap empties it too, and that it clears the
        // cookbook id set by the first tap.
        search.value = "neu"
        compose.onNodeWithText("Suppenblog").performClick()
        assertEquals(listOf<Any?>(7L, RecipeLibraryFilter.FOODBLOG, ""), listOf(foodblogId.value, filter.value, search.value))
        assertNull(cookbookId.value)
    }
}
