package com.quatavex.sgmusiclibrary.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import kotlinx.coroutines.flow.Flow

// Picks the column by :field as the screen's tab index does: 1 artist, 2 album, 3 genre, 4 year.
private const val FIELD = "CASE :field WHEN 1 THEN artist WHEN 2 THEN album WHEN 3 THEN genre ELSE year END"

@Dao
interface LibraryDao {
    @Query("SELECT id, uri, title, artist, album FROM tracks ORDER BY title COLLATE NOCASE")
    fun tracks(): Flow<List<TrackWithNames>>

    // Distinct, because the screen uses each name as a list key.
    @Query("SELECT DISTINCT $FIELD AS name FROM tracks WHERE name IS NOT NULL ORDER BY name COLLATE NOCASE")
    fun names(field: Int): Flow<List<String>>

    @Query("SELECT id, uri, title, artist, album FROM tracks WHERE :name = $FIELD ORDER BY title COLLATE NOCASE")
    fun tracksFor(field: Int, name: String): Flow<List<TrackWithNames>>

    @Query("SELECT DISTINCT album FROM tracks WHERE artist = :artist AND album IS NOT NULL ORDER BY album COLLATE NOCASE")
    fun albumsForArtist(artist: String): Flow<List<String>>

    @Query("SELECT uri FROM tracks")
    suspend fun uris(): List<String>

    // A uri that is already stored is left alone.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTracks(tracks: List<TrackEntity>)

    @Query("SELECT * FROM watched_folders ORDER BY displayName COLLATE NOCASE")
    fun watchedFolders(): Flow<List<WatchedFolderEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addWatchedFolder(folder: WatchedFolderEntity)

    @Delete
    suspend fun removeWatchedFolder(folder: WatchedFolderEntity)
}
