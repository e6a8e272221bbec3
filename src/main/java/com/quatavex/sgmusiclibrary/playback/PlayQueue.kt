package com.quatavex.sgmusiclibrary.playback

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames

// The play queue: plays the tracks' files one after the other through MediaPlayer.
class PlayQueue(private val context: Context) {
    private val queue = mutableListOf<TrackWithNames>()
    private var index = -1
    private var player: MediaPlayer? = null

    // The queue becomes the list the user saw, and playback starts at the track.
    fun play(track: TrackWithNames, list: List<TrackWithNames>) {
        queue.clear()
        queue.addAll(list)
        start(list.indexOf(track))
    }

    // Right after the track that plays; at the front before anything played, at the end after all did.
    fun playNext(tracks: List<TrackWithNames>) {
        queue.addAll((index + 1).coerceAtMost(queue.size), tracks)
    }

    fun add(tracks: List<TrackWithNames>) {
        queue.addAll(tracks)
    }

    private fun start(at: Int) {
        release()
        index = at
        val track = queue.getOrNull(at) ?: return
        player = MediaPlayer().apply {
            setDataSource(context, Uri.parse(track.uri))
            setOnCompletionListener { start(index + 1) }
            prepare()
            start()
        }
    }

    fun release() {
        player?.release()
        player = null
    }
}
