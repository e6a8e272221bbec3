package com.quatavex.sgmusiclibrary.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// A folder the user added: its tree uri, scanned again when the library opens.
@Entity(tableName = "watched_folders")
data class WatchedFolderEntity(
    @PrimaryKey val uri: String,
    val displayName: String,
)
