package de.solnotor.angelo.core

/** One card's song: [code] is the card's number as printed, with a link for each music service. */
data class Song(
    val code: String,
    val artist: String,
    val title: String,
    val year: Int?,
    val spotify: String?,
    val youtubeMusic: String?
)
