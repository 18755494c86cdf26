package de.solnotor.angelo.core

import android.content.Context

/** Reads a song list (CSV, UTF-8, header row) and makes it the app's songs. */
object CSVImporter {
    /**
     * Replaces all songs with those in [bytes] and returns how many there are. Throws, leaving the
     * songs as they were, when the file is no song list: a needed column missing, or no rows.
     */
    suspend fun import(context: Context, bytes: ByteArray, fileName: String): Int {
        val rows = parse(bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF"))
            .filter { row -> row.any { it.isNotBlank() } }
        val header = rows.firstOrNull().orEmpty().map { it.trim().lowercase() }
        fun column(name: String) = header.indexOf(name)
            .also { require(it >= 0) { "$fileName has no column $name" } }
        val (code, artist, title, year) = listOf("code", "artist", "title", "year").map(::column)
        val links = listOf("spotify", "youtube_music").map { header.indexOf(it) }
        val songs = rows.drop(1).map { r ->
            val (spotify, youtubeMusic) = links.map { r.getOrNull(it)?.ifBlank { null } }
            Song(r[code].trim(), r[artist], r[title], r[year].trim().toIntOrNull(), spotify, youtubeMusic)
        }
        require(songs.isNotEmpty()) { "$fileName has no songs" }
        SongDatabase.get(context).songDao().replaceAll(songs)
        return songs.size
    }

    /** Splits CSV text into rows of fields; quoted fields may hold commas, line breaks and "". */
    internal fun parse(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i++]
            when {
                quoted && c == '"' && text.getOrNull(i) == '"' -> field.append(c).also { i++ }
                c == '"' -> quoted = !quoted
                quoted -> field.append(c)
                c == ',' -> row += field.toString().also { field.clear() }
                c == '\n' -> {
                    row += field.toString().also { field.clear() }
                    rows += row
                    row = mutableListOf()
                }
                c != '\r' -> field.append(c)
            }
        }
        if (field.isNotEmpty() || row.isNotEmpty()) rows += row + field.toString()
        return rows
    }
}
