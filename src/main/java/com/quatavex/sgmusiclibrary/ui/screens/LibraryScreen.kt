/*
 * Shows the music library as five tabs (all tracks, artists, albums, genres, years), each a
 * searchable list, plus two nested views: one category's tracks (the drill-down) and, from the
 * Artists tab, a list of one artist's albums (the chooser). Navigation state lives in variables
 * remembered by LibraryScreen. Both the top bar and the body pick the view in the same priority:
 * drill-down first, then chooser, then the selected tab. Lists come from LibraryViewModel flows,
 * either collected with lifecycle awareness or collected per view in LaunchedEffects, and user
 * choices leave through the callback parameters. A long press stores a pair that opens a bottom
 * sheet of play and queue actions, and small private composables build the rows, menus and letter
 * index.
 */
package com.quatavex.sgmusiclibrary.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.quatavex.sgmusiclibrary.data.db.dao.TrackWithNames
import com.quatavex.sgmusiclibrary.data.db.entity.WatchedFolderEntity
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel

/**
 * The position in this list is the tab code used across the file: 0 all tracks, 1 artist, 2 album,
 * 3 genre, 4 year. The same codes pick the ViewModel query in the drill-down and the category
 * sheet, and they index tabListStates, so reordering entries changes all of these mappings
 * together.
 */
private val TABS = listOf("All", "Artists", "Albums", "Genre", "Year")

/**
 * All navigation is held in local remembered state rather than in the ViewModel, and it is read in
 * a fixed priority. For example, with drillDown = 2 to "X" and artistChooser = "Y" both set, the
 * album X's tracks show, and the chooser for Y reappears once drillDown is cleared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onPlayNext: (List<TrackWithNames>) -> Unit,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    onRemoteDevices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collected list triggers recomposition when the ViewModel emits, and collection pauses
    // while the lifecycle is below STARTED.
    val tracks by viewModel.tracks.collectAsStateWithLifecycle()
    val artists by viewModel.artists.collectAsStateWithLifecycle()
    val albums by viewModel.albums.collectAsStateWithLifecycle()
    val genres by viewModel.genres.collectAsStateWithLifecycle()
    val years by viewModel.years.collectAsStateWithLifecycle()

    var selectedTab by remember { mutableStateOf(0) }
    // Holds a tab code and a category name. A non-null value replaces both the tab lists and the
    // chooser with that category's tracks.
    var drillDown by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Filled only by the LaunchedEffect keyed on drillDown; it is empty while no drill-down is
    // open.
    var drillDownTracks by remember { mutableStateOf<List<TrackWithNames>>(emptyList()) }
    // Name of the artist whose albums are listed. It is set only from a row on the Artists tab.
    var artistChooser by remember { mutableStateOf<String?>(null) }
    var artistAlbums by remember { mutableStateOf<List<String>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }

    // One scroll state per tab, created once, so each category tab keeps its scroll position when
    // the user switches tabs. The drill-down and chooser lists use fresh default states instead.
    val tabListStates = remember { List(TABS.size) { LazyListState() } }

    // Holds the pressed track together with the exact list it was shown in, so the sheet's Play
    // action uses the same filtered list as its play context.
    var longPressedTrack by remember { mutableStateOf<Pair<TrackWithNames, List<TrackWithNames>>?>(null) }
    // Holds the tab code and name of a pressed category or album row; a non-null value opens
    // CategoryActionsSheet.
    var longPressedCategory by remember { mutableStateOf<Pair<Int, String>?>(null) }

    var menuExpanded by remember { mutableStateOf(false) }
    var sortMenuExpanded by remember { mutableStateOf(false) }
    var showWatchedFolders by remember { mutableStateOf(false) }

    // Back closes the category drill-down first, then the artist's album chooser.
    BackHandler(enabled = drillDown != null) { drillDown = null }
    // The condition drillDown == null keeps both handlers from being active at once. For example,
    // after an album is opened from the chooser, the first Back returns to the chooser and the
    // second Back returns to the tabs.
    BackHandler(enabled = drillDown == null && artistChooser != null) { artistChooser = null }

    // The search is cleared whenever the visible list changes.
    LaunchedEffect(selectedTab, drillDown, artistChooser) { searchText = "" }

    // A new drillDown key cancels the previous collection and starts another. Because collect
    // suspends for as long as the flow stays live, drillDownTracks keeps following database
    // changes. Until the new flow emits for the first time, the previous list stays in place.
    LaunchedEffect(drillDown) {
        val dd = drillDown
        if (dd == null) {
            drillDownTracks = emptyList()
        } else {
            // Only tab codes 1 to 4 have a query; any other code gives null, and nothing is
            // collected.
            val flow = when (dd.first) {
                1 -> viewModel.tracksForArtist(dd.second)
                2 -> viewModel.tracksForAlbum(dd.second)
                3 -> viewModel.tracksForGenre(dd.second)
                4 -> viewModel.tracksForYear(dd.second)
                else -> null
            }
            flow?.collect { drillDownTracks = it }
        }
    }

    // Follows the same pattern as the drill-down effect: the collection restarts whenever the
    // artist changes and is cancelled when the artist becomes null.
    LaunchedEffect(artistChooser) {
        val artist = artistChooser
        if (artist == null) {
            artistAlbums = emptyList()
        } else {
            viewModel.albumsForArtist(artist).collect { artistAlbums = it }
        }
    }

    // The dialog stays composed while the flag is true. It clears the flag itself through
    // onDismiss.
    if (showWatchedFolders) {
        WatchedFoldersDialog(
            model = viewModel,
            onAddFolder = onAddFolder,
            onDismiss = { showWatchedFolders = false },
        )
    }

    // Composing the sheet depends only on the pair being non-null, so clearing it through
    // onDismiss removes the sheet.
    longPressedTrack?.let { (track, shownTracks) ->
        TrackActionsSheet(
            track = track,
            shownTracks = shownTracks,
            onPlayTrack = onPlayTrack,
            onAddToQueue = onAddToQueue,
            onPlayNext = onPlayNext,
            onDismiss = { longPressedTrack = null },
        )
    }

    // Play all starts playback at the category's first track, with the whole category as context.
    // An empty category makes the call do nothing.
    longPressedCategory?.let { (tabIdx, name) ->
        CategoryActionsSheet(
            tabIndex = tabIdx,
            name = name,
            model = viewModel,
            onPlayAll = { categoryTracks -> if (categoryTracks.isNotEmpty()) onPlayTrack(categoryTracks.first(), categoryTracks) },
            onAddAll = onAddToQueue,
            onPlayAllNext = onPlayNext,
            onDismiss = { longPressedCategory = null },
        )
    }

    // The top bar is chosen by the same priority as the body, so the title and back arrow always
    // match the list shown below them.
    Scaffold(
        modifier = modifier,
        topBar = {
            when {
                drillDown != null ->
                    TopAppBar(
                        title = { DrillDownTitle(drillDown) },
                        navigationIcon = { DrillDownNavigationIcon(onBack = { drillDown = null }) },
                    )
                artistChooser != null ->
                    TopAppBar(
                        title = { ArtistChooserTitle(artistChooser) },
                        navigationIcon = { ArtistChooserNavigationIcon(onBack = { artistChooser = null }) },
                    )
                else ->
                    Column {
                        // The main bar has an empty title and carries only the sort and overflow
                        // menus.
                        TopAppBar(
                            title = {},
                            actions = {
                                LibraryActions(
                                    model = viewModel,
                                    selectedTab = selectedTab,
                                    sortMenuExpanded = sortMenuExpanded,
                                    onSortMenuExpandedChange = { sortMenuExpanded = it },
                                    menuExpanded = menuExpanded,
                                    onMenuExpandedChange = { menuExpanded = it },
                                    onAddFiles = onAddFiles,
                                    onAddFolder = onAddFolder,
                                    onRemoteDevices = onRemoteDevices,
                                    onShowWatchedFolders = { showWatchedFolders = true },
                                )
                            },
                        )
                        // The tab row is shown only when both nested views are closed. Selecting a
                        // tab also resets both, so a new tab always opens at its own list.
                        ScrollableTabRow(
                            selectedTabIndex = selectedTab,
                            edgePadding = 0.dp,
                            tabs = {
                                LibraryTabs(
                                    selectedTab = selectedTab,
                                    onSelectTab = {
                                        selectedTab = it
                                        drillDown = null
                                        artistChooser = null
                                    },
                                )
                            },
                        )
                    }
            }
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // A single search field serves every view. Its text is cleared by the LaunchedEffect
            // whenever the tab, the drill-down or the chooser changes.
            OutlinedTextField(
                value = searchText,
                onValueChange = { searchText = it },
                placeholder = { SearchLabel(drillDown, artistChooser, selectedTab) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = {
                    if (searchText.isNotEmpty()) {
                        IconButton(onClick = { searchText = "" }) { Icon(Icons.Filled.Clear, null) }
                    }
                },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )

            when {
                drillDown != null -> {
                    // The match is case-insensitive on the title, the artist or the album, and a
                    // null artist or album never matches. For example, "love" matches a track
                    // titled "Lovesong" and also one whose album is "Lovers".
                    val filtered =
                        if (searchText.isBlank()) {
                            drillDownTracks
                        } else {
                            drillDownTracks.filter {
                                it.title.contains(searchText, true) ||
                                    (it.artist?.contains(searchText, true) == true) ||
                                    (it.album?.contains(searchText, true) == true)
                            }
                        }
                    // The two messages tell an empty category apart from a search that matched
                    // nothing.
                    if (filtered.isEmpty()) {
                        Text(
                            if (drillDownTracks.isEmpty()) "No tracks." else "No results.",
                            Modifier.padding(16.dp),
                        )
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Keying by track id keeps rows stable when the list changes.
                            // LazyColumn requires the keys to be unique, so the list must not
                            // contain the same id twice.
                            items(filtered, key = { it.id }) { track ->
                                DrillDownTrackItem(track, filtered, onPlayTrack, viewModel) { longPressedTrack = it }
                            }
                        }
                    }
                }

                artistChooser != null -> {
                    // The branch condition guarantees a non-null value here. A smart cast is not
                    // possible because artistChooser is a delegated var.
                    val artist = artistChooser!!
                    val filtered =
                        if (searchText.isBlank()) {
                            artistAlbums
                        } else {
                            // Album names are matched case-insensitively; the artist's name itself
                            // is not searched.
                            artistAlbums.filter { it.contains(searchText, true) }
                        }
                    // There is no empty-state text here: the "All tracks" header row is always
                    // shown, even when no album matches.
                    LazyColumn(Modifier.fillMaxSize()) {
                        item {
                            // The header opens the drill-down with tab code 1 (the artist's
                            // tracks), while album rows use code 2, so both go through the same
                            // query mapping as the tabs.
                            ArtistAlbumsHeader(artist, { drillDown = it }, { longPressedCategory = it })
                        }
                        items(filtered, key = { it }) { album ->
                            ArtistAlbumRow(album, { drillDown = it }, { longPressedCategory = it })
                        }
                    }
                }

                selectedTab == 0 -> {
                    val filtered =
                        if (searchText.isBlank()) {
                            tracks
                        } else {
                            tracks.filter {
                                it.title.contains(searchText, true) ||
                                    (it.artist?.contains(searchText, true) == true) ||
                                    (it.album?.contains(searchText, true) == true)
                            }
                        }
                    if (filtered.isEmpty()) {
                        Text(
                            if (tracks.isEmpty()) "No tracks yet — use the ⋮ menu to add files or a folder to scan." else "No results.",
                            Modifier.padding(16.dp),
                        )
                    } else {
                        // Passing the remembered state for tab 0 keeps the All list's scroll
                        // position across tab switches.
                        LazyColumn(Modifier.fillMaxSize(), state = tabListStates[0]) {
                            items(filtered, key = { it.id }) { track ->
                                DrillDownTrackItem(track, filtered, onPlayTrack, viewModel) { longPressedTrack = it }
                            }
                        }
                    }
                }

                else -> {
                    // Only tabs 1 to 4 reach this branch, so the else case stands for tab 4, the
                    // years.
                    val names =
                        when (selectedTab) {
                            1 -> artists
                            2 -> albums
                            3 -> genres
                            else -> years
                        }

                    val filtered =
                        if (searchText.isBlank()) {
                            names
                        } else {
                            names.filter { it.contains(searchText, true) }
                        }
                    if (filtered.isEmpty()) {
                        Text(
                            if (names.isEmpty()) "No tracks yet — use the ⋮ menu to add files or a folder to scan." else "No results.",
                            Modifier.padding(16.dp),
                        )
                    } else {
                        // The Box overlays the letter index on the right edge, on top of the list.
                        Box(Modifier.fillMaxSize()) {
                            LazyColumn(
                                Modifier.fillMaxSize(),
                                state = tabListStates[selectedTab],
                            ) {
                                items(filtered, key = { it }) { name ->
                                    CategoryItem(
                                        name,
                                        selectedTab,
                                        { artistChooser = it },
                                        { drillDown = it },
                                        { longPressedCategory = it },
                                    )
                                }
                            }
                            // The index bar receives the same filtered list that the LazyColumn
                            // shows, so a name's position in that list equals its row index, which
                            // the bar scrolls to.
                            AlphaIndexBar(
                                names = filtered,
                                state = tabListStates[selectedTab],
                                scope = rememberCoroutineScope(),
                                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads the tracks of one category by tab code and offers play, play-next and queue actions for
 * all of them. The tracks value is null until the first emission, which shows a spinner; an empty
 * list afterwards shows "0 tracks" and disables every action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryActionsSheet(
    tabIndex: Int,
    name: String,
    model: LibraryViewModel,
    onPlayAll: (List<TrackWithNames>) -> Unit,
    onAddAll: (List<TrackWithNames>) -> Unit,
    onPlayAllNext: (List<TrackWithNames>) -> Unit,
    onDismiss: () -> Unit,
) {
    var tracks by remember { mutableStateOf<List<TrackWithNames>?>(null) }
    // Keyed on both the tab and the name, so a different long-pressed category restarts the query.
    // A tab code outside 1 to 4 leaves tracks null, and the spinner stays.
    LaunchedEffect(tabIndex, name) {
        val flow = when (tabIndex) {
            1 -> model.tracksForArtist(name)
            2 -> model.tracksForAlbum(name)
            3 -> model.tracksForGenre(name)
            4 -> model.tracksForYear(name)
            else -> null
        }
        flow?.collect { tracks = it }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        ListItem(headlineContent = { CategoryHeadline(name) })
        HorizontalDivider()
        // Copying the delegated state into a local val allows the null check to smart-cast.
        val list = tracks
        if (list == null) {
            Box(
                modifier = Modifier.fillMaxWidth().height(80.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Singular only for exactly one: 1 gives "1 track", while 0 or 12 give "0 tracks" or
            // "12 tracks".
            val sub = "${list.size} track${if (list.size == 1) "" else "s"}"
            // Each action runs first and then dismisses the sheet. The clickable is disabled on an
            // empty list, so nothing is sent for an empty category.
            ListItem(
                headlineContent = { Text("Play all") },
                supportingContent = { CategoryHeadline(sub) },
                leadingContent = { Icon(Icons.Filled.PlayArrow, null) },
                modifier = Modifier.clickable(enabled = list.isNotEmpty()) { onPlayAll(list); onDismiss() },
            )
            ListItem(
                headlineContent = { Text("Play next") },
                supportingContent = { CategoryHeadline(sub) },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.PlaylistPlay, null) },
                modifier = Modifier.clickable(enabled = list.isNotEmpty()) { onPlayAllNext(list); onDismiss() },
            )
            ListItem(
                headlineContent = { Text("Add to queue") },
                supportingContent = { CategoryHeadline(sub) },
                leadingContent = { Icon(Icons.Filled.QueueMusic, null) },
                modifier = Modifier.clickable(enabled = list.isNotEmpty()) { onAddAll(list); onDismiss() },
            )
        }
    }
}

/**
 * Lists the watched folders from the ViewModel's flow, with a remove button on each row. "Add
 * folder" closes the dialog before calling onAddFolder.
 */
@Composable
private fun WatchedFoldersDialog(
    model: LibraryViewModel,
    onAddFolder: () -> Unit,
    onDismiss: () -> Unit,
) {
    val folders by model.watchedFolders.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onAddFolder()
            }) { Text("Add folder") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Watched folders") },
        text = {
            Column {
                // The empty message is shown in place of rows; the forEach below then draws
                // nothing.
                if (folders.isEmpty()) Text("No folders yet.")
                // Removing a folder calls the ViewModel directly, and the row disappears when the
                // watchedFolders flow emits the shorter list.
                folders.forEach { folder ->
                    WatchedFolderRow(folder) { model.removeWatchedFolder(folder) }
                }
            }
        },
    )
}

@Composable
private fun WatchedFolderRow(folder: WatchedFolderEntity, onRemove: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the name take the remaining width, which pushes the delete button to
        // the end of the row.
        Text(folder.displayName, Modifier.weight(1f))
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Delete, "Remove") }
    }
}

@Composable
private fun DrillDownTitle(drillDown: Pair<Int, String>?) {
    // A null pair gives an empty title rather than failing.
    Text(drillDown?.second.orEmpty(), maxLines = 1)
}

@Composable
private fun ArtistChooserTitle(artist: String?) {
    Text(artist.orEmpty(), maxLines = 1)
}

@Composable
private fun DrillDownNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}

/**
 * The chooser's back arrow looks and behaves the same as the drill-down's; only the onBack passed
 * in differs.
 */
@Composable
private fun ArtistChooserNavigationIcon(onBack: () -> Unit) = DrillDownNavigationIcon(onBack)

@Composable
private fun LibraryTabs(selectedTab: Int, onSelectTab: (Int) -> Unit) {
    // Each tab reports its own position in TABS, which becomes the selectedTab code.
    TABS.forEachIndexed { index, title ->
        Tab(selected = index == selectedTab, onClick = { onSelectTab(index) }, text = { Text(title) })
    }
}

/**
 * Builds the main bar's two menus. Their expanded flags live in LibraryScreen, so each menu's open
 * state is passed in and changed through callbacks.
 */
@Composable
private fun LibraryActions(
    model: LibraryViewModel,
    selectedTab: Int,
    sortMenuExpanded: Boolean,
    onSortMenuExpandedChange: (Boolean) -> Unit,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    onRemoteDevices: () -> Unit,
    onShowWatchedFolders: () -> Unit,
) {
    // The sort applies to the open tab only.
    MenuButton(
        Icons.AutoMirrored.Filled.Sort,
        "Sort",
        sortMenuExpanded,
        onSortMenuExpandedChange,
        listOf("A–Z" to { model.sort(selectedTab, false) }, "Z–A" to { model.sort(selectedTab, true) }),
    )
    // The overflow entries pass the screen's callbacks straight through, except Watched folders,
    // which only sets a flag in LibraryScreen.
    MenuButton(
        Icons.Filled.MoreVert,
        "More",
        menuExpanded,
        onMenuExpandedChange,
        listOf(
            "Add files" to onAddFiles,
            "Add folder" to onAddFolder,
            "Watched folders" to onShowWatchedFolders,
            "Remote devices" to onRemoteDevices,
        ),
    )
}

// A button that opens a menu. Each entry closes the menu, then runs its action.
@Composable
private fun MenuButton(
    icon: ImageVector,
    description: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    entries: List<Pair<String, () -> Unit>>,
) {
    // The Box gives the dropdown an anchor, so the menu opens at the icon button.
    Box {
        IconButton(onClick = { onExpandedChange(true) }) { Icon(icon, description) }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            entries.forEach { (label, action) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { onExpandedChange(false); action() })
            }
        }
    }
}

@Composable
private fun SearchLabel(drillDown: Pair<Int, String>?, artistChooser: String?, selectedTab: Int) {
    // Follows the same priority as the body. For example, tab 3 with nothing open gives "Search
    // genre".
    Text(
        when {
            drillDown != null -> "Search tracks in ${drillDown.second}"
            artistChooser != null -> "Search albums of $artistChooser"
            selectedTab == 0 -> "Search tracks"
            else -> "Search ${TABS[selectedTab].lowercase()}"
        },
    )
}

/**
 * Used for both the drill-down rows and the All tab rows. Each row carries the whole list it sits
 * in, which a tap passes as the play context.
 */
@Composable
private fun DrillDownTrackItem(
    track: TrackWithNames,
    list: List<TrackWithNames>,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    model: LibraryViewModel,
    onLongPress: (Pair<TrackWithNames, List<TrackWithNames>>) -> Unit,
) {
    // The supporting line joins whichever of artist and album are present, for example "A · B" or
    // just "A". When both are null, the empty string becomes null, and the row has no second line.
    PressableItem(
        track.title,
        listOfNotNull(track.artist, track.album).joinToString(" · ").ifEmpty { null },
        { onPlayTrack(track, list) },
        { onLongPress(track to list) },
    )
}

// On the Artists tab a name opens the artist's albums; on the others, the name's tracks.
@Composable
private fun CategoryItem(
    name: String,
    tab: Int,
    onOpenArtist: (String) -> Unit,
    onOpen: (Pair<Int, String>) -> Unit,
    onLongPress: (Pair<Int, String>) -> Unit,
) {
    PressableItem(name, null, { if (tab == 1) onOpenArtist(name) else onOpen(tab to name) }, { onLongPress(tab to name) })
}

// The chooser's first row: all the artist's tracks.
@Composable
private fun ArtistAlbumsHeader(artist: String, onOpen: (Pair<Int, String>) -> Unit, onLongPress: (Pair<Int, String>) -> Unit) {
    // Tab code 1 makes the drill-down and the sheet query the artist's tracks.
    PressableItem("All tracks", artist, { onOpen(1 to artist) }, { onLongPress(1 to artist) })
}

@Composable
private fun ArtistAlbumRow(album: String, onOpen: (Pair<Int, String>) -> Unit, onLongPress: (Pair<Int, String>) -> Unit) {
    // Tab code 2 makes the drill-down and the sheet query the album's tracks.
    PressableItem(album, null, { onOpen(2 to album) }, { onLongPress(2 to album) })
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PressableItem(headline: String, supporting: String?, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Passing null for supportingContent omits the second line entirely, rather than drawing an
    // empty one.
    ListItem(
        headlineContent = { Text(headline) },
        supportingContent = supporting?.let { { Text(it) } },
        modifier = Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick),
    )
}

// The first letters of names, in their order. A tap scrolls to the first name with that letter,
// whose index in names is its row in the list.
@Composable
private fun AlphaIndexBar(names: List<String>, state: LazyListState, scope: CoroutineScope, modifier: Modifier) {
    Column(
        modifier.width(24.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // For example, the names ["apple", "Arc", "bell"] give A and B, and tapping B scrolls to
        // index 2. Letters keep the order of their first appearance, so they are alphabetical only
        // if the names are sorted. An empty name adds a blank entry that scrolls to the top.
        names.map { it.take(1).uppercase() }.distinct().forEach { letter ->
            Text(
                letter,
                Modifier.clickable {
                    // The match ignores case, so a lowercase first name still matches its
                    // uppercased letter. scrollToItem is a suspend call and needs the passed
                    // coroutine scope.
                    scope.launch { state.scrollToItem(names.indexOfFirst { it.startsWith(letter, true) }) }
                },
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TrackActionsSheet(
    track: TrackWithNames,
    shownTracks: List<TrackWithNames>,
    onPlayTrack: (TrackWithNames, List<TrackWithNames>) -> Unit,
    onAddToQueue: (List<TrackWithNames>) -> Unit,
    onPlayNext: (List<TrackWithNames>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Play sends the track together with the list it was shown in. Play next and Add to queue send
    // only this one track. Each action then dismisses the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        ListItem(headlineContent = { CategoryHeadline(track.title) })
        HorizontalDivider()
        // The labels, icons and actions are kept in one list, so every entry gets the same row
        // layout and the same dismissal after its action runs.
        listOf(
            Triple("Play", Icons.Filled.PlayArrow) { onPlayTrack(track, shownTracks) },
            Triple("Play next", Icons.AutoMirrored.Filled.PlaylistPlay) { onPlayNext(listOf(track)) },
            Triple("Add to queue", Icons.Filled.QueueMusic) { onAddToQueue(listOf(track)) },
        ).forEach { (label, icon, action) ->
            ListItem(
                headlineContent = { Text(label) },
                leadingContent = { Icon(icon, null) },
                modifier = Modifier.clickable { action(); onDismiss() },
            )
        }
    }
}

@Composable
private fun CategoryHeadline(text: String) {
    Text(text)
}
