package com.quatavex.sgmusiclibrary.data.db.dao

// What track lists show and play.
data class TrackWithNames(
    val id: Long,
    val uri: String,
    val title: String,
    val artist: String?,
    val album: String?,
)
