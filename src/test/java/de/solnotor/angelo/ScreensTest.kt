package de.solnotor.angelo

import android.Manifest.permission.CAMERA
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.provider.Settings
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.camera.CameraManager
import de.solnotor.angelo.core.CSVImporter
import de.solnotor.angelo.core.PreferencesManager
import de.solnotor.angelo.core.SongDatabase
import de.solnotor.angelo.update.UpdaterTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    private fun start(overlayAllowed: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(overlayAllowed)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun until(check: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String?) {
        if (text != null) until { shows(text) }
        // null: the top bar's icon button, the screen's one clickable node without text.
        compose.onNode(if (text != null) hasText(text) else hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        compose.waitForIdle()
    }

    private fun toasted(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    private var answered: Any? = null

    private fun answerCameraRequest(granted: Boolean) {
        until { shadowOf(activity).lastRequestedPermission.let { it != null && it !== answered } }
        val request = shadowOf(activity).lastRequestedPermission.also { answered = it }
        assertEquals(CAMERA, request.requestedPermissions.single())
        if (granted) shadowOf(app).grantPermissions(CAMERA)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED)
        )
        // What the system's permission screen resets when it answers.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
    }

    private fun findScanner(view: View): BarcodeView? = view as? BarcodeView
        ?: (view as? ViewGroup)?.let { (0 until it.childCount).firstNotNullOfOrNull { i -> findScanner(it.getChildAt(i)) } }

    /** Taps Scan and shows the camera a frame with a QR code of [text] until the scanner closes. */
    private fun scan(text: String) {
        click("Scan")
        if (activity.checkSelfPermission(CAMERA) != PERMISSION_GRANTED) answerCameraRequest(true)
        until { shows("Cancel") }
        val scanner = findScanner(activity.window.decorView)!!
        val texture = scanner.getChildAt(0) as TextureView
        val surface = SurfaceTexture(0)
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
        until { scanner.isPreviewActive }
        val camera = ReflectionHelpers.callInstanceMethod<CameraManager>(scanner.cameraInstance, "getCameraManager")
        val (width, height) = camera.previewSize.run { width to height }
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160)
        // An NV21 frame: white, with the code in its middle.
        val frame = ByteArray(width * height * 3 / 2) { -1 }
        for (y in 0 until 160) for (x in 0 until 160) {
            if (qr[x, y]) frame[(y + (height - 160) / 2) * width + x + (width - 160) / 2] = 0
        }
        until { shadowOf(camera.camera).invokePreviewCallback(frame); !shows("Cancel") }
    }

    private fun installMusicApp() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.spotify.music" })

    private fun importSongs() = runBlocking {
        CSVImporter.import(
            app, ("code,artist,title,year,spotify,youtube_music\n" +
                "90001,A,Linked,2001,https://open.spotify.com/track/1,\n90002,B,Unlinked,2002,,\n").toByteArray(),
            "test.csv"
        )
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startAsksForOverlayPermissionThenShowsHome() {
        start(overlayAllowed = false)
        until { shows("Show over other apps") }
        click("Grant")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:de.solnotor.angelo", intent.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until { shows("Scan") }

        // The README's start command runs this test: it saves a picture of the screen.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/angelo-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $png")
    }

    @Test
    fun failedSeedingOffersTheVersionScreen() {
        val db = SongDatabase.get(app).writableDatabase
        db.execSQL("CREATE TRIGGER refuse BEFORE INSERT ON songs BEGIN SELECT RAISE(ABORT, 'no'); END")
        start()
        click("Load song list")
        db.execSQL("DROP TRIGGER refuse")
        click("default_songs.csv")
        until { shows("Scan") }
    }

    @Test
    fun settingsStoreDelayAndVersion() {
        start()
        until { shows("Scan") }
        click(null)
        until { shows("default_songs.csv") }
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1234f) }
        until { runBlocking { PreferencesManager(app).serviceDelayFlow.first() } == 1234L }
        scenario.recreate()
        until { shows("1234 ms") }
        click("Reset")
        until { shows("1500 ms") }
        click("Edit")
        until { !shows("Edit") }
        click(null)
        until { shows("Edit") }
    }

    @Test
    fun scannedCardPlaysInMusicAppThenAngeloReturns() {
        importSongs()
        installMusicApp()
        start()
        scan("https://cards.example/de/90001?src=qr#play")
        until { shadowOf(app).peekNextStartedActivity() != null }
        val play = shadowOf(app).nextStartedActivity
        assertEquals("com.spotify.music", play.`package`)
        assertEquals("https://open.spotify.com/track/1", play.dataString)
        until { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun scanErrorsAreToasted() {
        importSongs()
        start()
        scan("https://cards.example/de/90001")
        toasted("No supported music service installed")
        installMusicApp()
        scan("https://cards.example/de/90002")
        toasted("Could not play song")
        scan("https://cards.example/de/12345")
        toasted("Song not found")
        scan("https://cards.example/de/card")
        toasted("Invalid QR code")
    }

    @Test
    fun cancelOrRefusedCameraReturnsToScan() {
        start()
        click("Scan")
        answerCameraRequest(false)
        toasted("QR scan cancelled")
        ShadowToast.reset()
        click("Scan")
        answerCameraRequest(true)
        click("Cancel")
        toasted("QR scan cancelled")
        until { shows("Scan") }
    }

    @Test
    fun settingsFindDownloadAndInstallAnUpdate() {
        File(folder.root, "angelo.apk").writeText("apk 2.0")
        UpdaterTest.serve(folder.root, 2)
        start()
        until { shows("Scan") }
        click(null)
        click("Nach Update suchen")
        until { shows("Version 2.0 ist verfügbar.") && shows("Neue Karten") }
        click("Installieren")
        until { shows("Bitte Installation aus unbekannten Quellen erlauben und danach erneut starten.") }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Installieren")
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
    }
}
