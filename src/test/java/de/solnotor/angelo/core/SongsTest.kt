package de.solnotor.angelo.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SongsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = SongDatabase.get(app).songDao()

    private fun import(csv: String) = runBlocking { CSVImporter.import(app, csv.toByteArray(), "t.csv") }

    @Test
    fun importReadsBomQuotesAndCommas() {
        assertEquals(2, import("\uFEFFcode,artist,title,year,spotify\r\n007,\"Earth, Wind & Fire\",\"Say \"\"Hi\"\"\",1978,s:1\r\n8,A,B,,\r\n"))
        assertEquals(Song("007", "Earth, Wind & Fire", "Say \"Hi\"", 1978, "s:1", null), runBlocking { dao.findByCode("007") })
    }

    @Test
    fun fileThatIsNoSongListLeavesTheSongs() {
        import("code,artist,title,year\n1,A,B,2000\n")
        for (broken in listOf("code,artist,year\n2,A,2000\n", "code,artist,title,year\n", "")) {
            assertThrows(IllegalArgumentException::class.java) { import(broken) }
        }
        assertEquals(1, runBlocking { dao.count() })
    }

    @Test
    fun extractCodeTakesTheDigitsOfTheLastSegment() {
        assertEquals("00042", QrCodeParser.extractCode("https://cards.example/de/00042?x=1#top"))
        for (refused in listOf("", "https://cards.example/de/abc", "https://cards.example/de/00042/")) {
            assertNull(QrCodeParser.extractCode(refused))
        }
    }
}
