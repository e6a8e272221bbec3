package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// One row a track. The uri is the audio file's content uri, unique so a file is stored once. The
// year is text, because the screen lists and opens a year like any other name.
@Entity(tableName = "tracks", indices = [Index(value = ["uri"], unique = true)])
data class TrackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uri: String,
    val title: String,
    val artist: String?,
    val album: String?,
    val genre: String?,
    val year: String?,
)
