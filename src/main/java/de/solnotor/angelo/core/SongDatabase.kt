package de.solnotor.angelo.core

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.content.contentValuesOf
import androidx.core.database.sqlite.transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's one song database. */
class SongDatabase private constructor(private val app: Context) :
    SQLiteOpenHelper(app, "songs.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE songs (code TEXT PRIMARY KEY, artist TEXT NOT NULL, title TEXT NOT NULL, " +
            "year INTEGER, spotify TEXT, youtube_music TEXT)"
    )

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun songDao() = SongDao(this)

    companion object {
        private var instance: SongDatabase? = null

        // A new application context (a new process, or a new test) gets its own database.
        @Synchronized
        fun get(context: Context): SongDatabase =
            instance?.takeIf { it.app === context.applicationContext }
                ?: SongDatabase(context.applicationContext).also { instance?.close(); instance = it }
    }
}

class SongDao(private val helper: SQLiteOpenHelper) {
    suspend fun count(): Int = withContext(Dispatchers.IO) {
        DatabaseUtils.queryNumEntries(helper.readableDatabase, "songs").toInt()
    }

    suspend fun findByCode(code: String): Song? = withContext(Dispatchers.IO) {
        helper.readableDatabase.query(
            "songs", arrayOf("code", "artist", "title", "year", "spotify", "youtube_music"),
            "code = ?", arrayOf(code), null, null, null
        ).use { c ->
            if (!c.moveToFirst()) null
            else Song(
                c.getString(0), c.getString(1), c.getString(2),
                if (c.isNull(3)) null else c.getInt(3), c.getString(4), c.getString(5)
            )
        }
    }

    /** Replaces all songs with [songs] in one transaction: on failure the old songs stay. */
    suspend fun replaceAll(songs: List<Song>) = withContext(Dispatchers.IO) {
        helper.writableDatabase.transaction {
            delete("songs", null, null)
            for (s in songs) insertOrThrow("songs", null, contentValuesOf(
                "code" to s.code, "artist" to s.artist, "title" to s.title, "year" to s.year,
                "spotify" to s.spotify, "youtube_music" to s.youtubeMusic
            ))
        }
    }
}
