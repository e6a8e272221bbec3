package com.quatavex.sgmusiclibrary

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM
import android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST
import android.media.MediaMetadataRetriever.METADATA_KEY_GENRE
import android.media.MediaMetadataRetriever.METADATA_KEY_TITLE
import android.media.MediaMetadataRetriever.METADATA_KEY_YEAR
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Each test drives the real MainActivity. Robolectric's shadows stand in for the tags and the
// player; Docs serves the documents that the pickers return.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val players = mutableListOf<ShadowMediaPlayer>()

    // Title, artist, album, genre, year.
    private val alpha = listOf("Alpha", "Zed", "Zeta", "Rock", "1999")
    private val beta = listOf("beta", "Abe", "Apex", "Jazz", "2001")
    private val gamma = listOf("Gamma", "Abe", "Blue", "Jazz", "2001")

    @Before fun setUp() {
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    @Test fun startShowsTheEmptyLibrary() {
        rule.onNodeWithText("No tracks yet — use the ⋮ menu to add files or a folder to scan.").assertExists()
    }

    @Test fun addFilesListsTitlesWithArtistsOnceEach() {
        addFiles(alpha, beta)
        rule.onNodeWithText("Alpha").assertExists()
        rule.onNodeWithText("Abe · Apex").assertExists()
        addFiles(gamma, alpha)
        rule.onAllNodesWithText("Alpha").assertCountEquals(1)
    }

    @Test fun addFolderScansSubFoldersAndSkipsOtherFiles() {
        addFolder()
        rule.onNodeWithText("b.mp3").assertExists()
        rule.onNodeWithText("c.txt").assertDoesNotExist()
        menu("Watched folders")
        rule.onNodeWithText("root").assertExists()
    }

    @Test fun removeTakesAFolderOutOfTheOpenDialog() {
        addFolder()
        menu("Watched folders")
        rule.onNodeWithContentDescription("Remove").performClick()
        waitFor("No folders yet.")
        rule.onNodeWithText("Watched folders").assertExists()
    }

    @Test fun tabsListTheNames() {
        addFiles(alpha, beta, gamma, listOf("Delta", null, null, null, null))
        for ((tab, names) in listOf("Artists" to "Abe", "Albums" to "Blue", "Genre" to "Jazz", "Year" to "1999")) {
            this.tab(tab)
            rule.onNodeWithText(names).assertExists()
        }
    }

    @Test fun searchFiltersIgnoringCase() {
        addFiles(alpha, beta)
        search("BETA")
        rule.onNodeWithText("beta").assertExists()
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        search("xyz")
        rule.onNodeWithText("No results.").assertExists()
    }

    @Test fun searchRules() {
        addFiles(listOf("Delta", null, null, null, null), alpha, beta, gamma)
        search("   ")
        rule.onNodeWithText("Alpha").assertExists()
        search("abe")
        rule.onNodeWithText("Gamma").assertExists()
        rule.onNodeWithText("Delta").assertDoesNotExist()
        search("zeta")
        rule.onNodeWithText("Alpha").assertExists()
        rule.onNodeWithText("beta").assertDoesNotExist()
    }

    @Test fun drillDownShowsTheTracksAndBackReturns() {
        addFiles(alpha, beta, gamma)
        tab("Genre")
        open("Jazz", shows = "Gamma", hides = "Alpha")
        back()
        rule.onNodeWithText("Rock").assertExists()
    }

    @Test fun artistChooserListsHisAlbumsAndBackReturnsStepByStep() {
        addFiles(alpha, beta, gamma)
        tab("Artists")
        open("Abe", shows = "Apex", hides = "Zeta")
        open("Blue", shows = "Gamma", hides = "beta")
        back()
        rule.onNodeWithText("Apex").assertExists()
        back()
        rule.onNodeWithText("Zed").assertExists()
    }

    @Test fun alphabetBarScrollsToTheLetter() {
        addFiles(*Array(12) { listOf("t$it", "A$it", null, null, null) }, listOf("z", "Zed", null, null, null))
        tab("Artists")
        rule.onNodeWithText("Zed").assertDoesNotExist()
        rule.onNodeWithText("Z").performClick()
        rule.onNodeWithText("Zed").assertExists()
    }

    @Test fun sortZToAReversesTheOpenTab() {
        addFiles(alpha, beta)
        tab("Albums")
        rule.onNodeWithContentDescription("Sort").performClick()
        rule.onNodeWithText("Z–A").performClick()
        assertTrue(top("Zeta") < top("Apex"))
    }

    @Test fun playStartsAtTheTrackAndGoesOnWithTheShownList() {
        addFiles(alpha, beta, gamma)
        rule.onNodeWithText("beta").performClick()
        assertPlaying("beta")
        players.last().invokeCompletionListener()
        assertPlaying("Gamma")
    }

    @Test fun trackSheetPutsTracksNextOrLast() {
        addFiles(alpha, beta, gamma)
        rule.onNodeWithText("Alpha").performClick()
        sheet("Gamma", "Play next")
        sheet("Alpha", "Add to queue")
        for (title in listOf("Gamma", "beta", "Gamma", "Alpha")) {
            players.last().invokeCompletionListener()
            assertPlaying(title)
        }
    }

    @Test fun categorySheetPlaysAll() {
        addFiles(alpha, beta, gamma)
        tab("Genre")
        rule.onNodeWithText("Jazz").performTouchInput { longClick() }
        waitFor("Play all")
        rule.onAllNodesWithText("2 tracks").assertCountEquals(3)
        rule.onNodeWithText("Play all").performClick()
        assertPlaying("beta")
    }

    @Test fun remoteDevicesOpensTheCastSettings() {
        menu("Remote devices")
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    // Adds the tracks through ⋮ → Add files and waits for the first, which must be in view.
    private fun addFiles(vararg tracks: List<String?>) {
        val uris = tracks.map { tags ->
            Uri.parse("content://docs/document/${tags[0]}").also { uri ->
                listOf(METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_GENRE, METADATA_KEY_YEAR)
                    .forEachIndexed { i, key -> ShadowMediaMetadataRetriever.addMetadata(uri.toString(), key, tags[i]) }
            }
        }
        menu("Add files")
        answer(Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } })
        waitFor(tracks[0][0]!!)
    }

    private fun addFolder() {
        menu("Add folder")
        answer(Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "root")))
        waitFor("a.mp3")
    }

    // Opens a name's list and checks that it holds one row and not another.
    private fun open(name: String, shows: String, hides: String) {
        rule.onNodeWithText(name).performClick()
        waitFor(shows)
        rule.onNodeWithText(hides).assertDoesNotExist()
    }

    private fun answer(data: Intent) {
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun menu(entry: String) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText(entry).performClick()
    }

    private fun tab(name: String) = rule.onNodeWithText(name).performScrollTo().performClick()

    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    private fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun sheet(item: String, action: String) {
        rule.onNodeWithText(item).performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
    }

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    private fun assertPlaying(title: String) =
        assertEquals(DataSource.toDataSource(rule.activity, Uri.parse("content://docs/document/$title")), players.last().dataSource)
}

// A document provider with a folder "root" that holds an audio file, a text file and a sub-folder.
class Docs : ContentProvider() {
    private val docs = mapOf(
        "root" to Document.MIME_TYPE_DIR,
        "root/a.mp3" to "audio/mpeg",
        "root/c.txt" to "text/plain",
        "root/sub" to Document.MIME_TYPE_DIR,
        "root/sub/b.mp3" to "audio/mpeg",
    )

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            val id = DocumentsContract.getDocumentId(uri)
            val ids = if (uri.lastPathSegment == "children") docs.keys.filter { it != id && it.substringBeforeLast('/') == id } else listOf(id)
            for (doc in ids) {
                addRow(projection!!.map { if (it == Document.COLUMN_DISPLAY_NAME) doc.substringAfterLast('/') else if (it == Document.COLUMN_MIME_TYPE) docs[doc] else doc })
            }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
