package com.quatavex.sgmusiclibrary.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.quatavex.sgmusiclibrary.data.db.dao.LibraryDao
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity

@Database(entities = [TrackEntity::class, WatchedFolderEntity::class], version = 1, exportSchema = false)
abstract class LibraryDatabase : RoomDatabase() {
    abstract fun libraryDao(): LibraryDao
}
