/*
 * Activity-level checks under Robolectric. One test runs the onboarding and checks that its
 * completion survives a recreate. The other checks that the R ids written in the source match the
 * resources linked into the app.
 */
package de.dalsanex.buddy

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Four onboarding pages lead to the family screen, which the next start opens directly. */
    @Test
    fun onboardingLeadsToTheMainScreenAndIsRemembered() {
        // One button per onboarding page, four in all. The last button opens the main screen,
        // which shows "Familie".
        compose.onNodeWithText("Los geht's").performClick()
        compose.onNodeWithText("Weiter").performClick()
        compose.onNodeWithText("Weiter").performClick()
        compose.onNodeWithText("App starten").performClick()
        compose.onNodeWithText("Familie").assertIsDisplayed()

        // The recreated activity reads the stored state again and must skip the onboarding.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Familie").assertIsDisplayed()
        compose.onNodeWithText("Los geht's").assertDoesNotExist()
    }

    /** The hand-written R ids resolve to the resources aapt linked, and the default terms read. */
    @Test
    fun handWrittenIdsResolveAndDefaultTermsRead() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("Suma Buddy", res.getString(R.string.app_name))
        // Each id is resolved back to its type and entry name. A wrong number shows up as a
        // different resource name or as a not-found exception.
        assertEquals("drawable/home_products_robot", res.getResourceTypeName(R.drawable.home_products_robot) + "/" + res.getResourceEntryName(R.drawable.home_products_robot))
        assertEquals("mipmap/ic_launcher_round", res.getResourceTypeName(R.mipmap.ic_launcher_round) + "/" + res.getResourceEntryName(R.mipmap.ic_launcher_round))
        assertEquals("style/Theme.SuMaBuddy", res.getResourceTypeName(R.style.Theme_SuMaBuddy) + "/" + res.getResourceEntryName(R.style.Theme_SuMaBuddy))
        assertEquals("xml/file_paths", res.getResourceTypeName(R.xml.file_paths) + "/" + res.getResourceEntryName(R.xml.file_paths))
        // The raw terms file is read line by line, and "Milch" must be one of its lines.
        val terms = res.openRawResource(R.raw.shopping_terms_de).bufferedReader().readLines()
        assertTrue("Milch" in terms)
    }
}
