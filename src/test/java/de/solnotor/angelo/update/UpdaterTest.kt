package de.solnotor.angelo.update

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun tamperedDownloadIsDeletedAndRefused() = runBlocking {
        val apk = File(folder.root, "angelo.apk").apply { writeText("apk 2.0") }
        serve(folder.root, 2)
        val info = Updater.check()!!
        apk.writeText("tampered")
        val app = RuntimeEnvironment.getApplication()
        assertThrows(Updater.IntegrityException::class.java) { runBlocking { Updater.download(app, info) } }
        assertFalse(File(app.cacheDir, "updates/angelo-2.apk").exists())
    }

    @Test
    fun sameVersionIsNoUpdateAndNoServerThrows() = runBlocking {
        File(folder.root, "angelo.apk").writeText("apk 1.0")
        serve(folder.root, 1)
        assertNull(Updater.check())
        System.setProperty("angelo.updateFeed", "http://127.0.0.1:9/update.json")
        assertThrows(Exception::class.java) { runBlocking { Updater.check() } }
        Unit
    }

    companion object {
        /** Serves [dir] with stubs/UpdateServer.java as version [code], for the app. */
        fun serve(dir: File, code: Int) {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val server = ProcessBuilder(java, "stubs/UpdateServer.java", "$dir", "angelo.apk", "$code", "2.0", "Neue Karten")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
            System.setProperty("angelo.updateFeed", server.inputStream.bufferedReader().readLine())
        }
    }
}
