package de.dalsanex.buddy

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.dalsanex.buddy.ui.SELECTION_MIME_TYPE
import de.dalsanex.buddy.ui.SHOPPING_LIST_MIME_TYPE
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The host's start of the app here (Robolectric stands in for the device): starts MainActivity,
 * with -Dsuma.open=<invitation link or shared .suma file> handed to it like a tapped link or an
 * opened file, lets it settle and writes a PNG of the screen to target/screenshot.png. Not part of
 * the test suite (its name is outside surefire's test patterns); the README shows how to run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("suma.open")?.takeIf { it.isNotBlank() }?.let { target ->
            val file = File(target)
            if (file.exists()) {
                val zip = file.inputStream().use { it.readNBytes(2) }.contentEquals(byteArrayOf('P'.code.toByte(), 'K'.code.toByte()))
                intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file.absoluteFile), if (zip) SELECTION_MIME_TYPE else SHOPPING_LIST_MIME_TYPE)
            } else {
                intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(target)
            }
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForIdle()
            Thread.sleep(1_000)
            compose.waitForIdle()
            ShadowToast.getTextOfLatestToast()?.let { println("Meldung: $it") }
            val bitmap = compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
            val out = File("target/screenshot.png")
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Bildschirm: ${out.absolutePath}")
        }
    }
}
