package de.solnotor.angelo.player

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import de.solnotor.angelo.MainActivity
import de.solnotor.angelo.core.PreferencesManager
import de.solnotor.angelo.core.Song
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** A music app, [packageName], that plays a song from its [link] for that app. */
class MusicService(val name: String, val packageName: String, private val link: (Song) -> String?) {
    /**
     * Opens the song in this app, waits the stored service delay and brings Angelo back to the
     * front. False when the song has no link here or the app can't be started.
     */
    suspend fun play(context: Context, song: Song): Boolean {
        val url = link(song) ?: return false
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: ActivityNotFoundException) {
            return false
        }
        delay(PreferencesManager(context).serviceDelayFlow.first())
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
        return true
    }
}

object MusicServiceRegistry {
    private val services = listOf(
        MusicService("Spotify", "com.spotify.music", Song::spotify),
        MusicService("YouTube Music", "com.google.android.apps.youtube.music", Song::youtubeMusic)
    )

    /** The services whose app is installed, in a fixed order. */
    fun availableServices(context: Context) = services.filter {
        runCatching { context.packageManager.getPackageInfo(it.packageName, 0) }.isSuccess
    }
}
