package com.quatavex.sgmusiclibrary

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quatavex.sgmusiclibrary.playback.PlayQueue
import com.quatavex.sgmusiclibrary.ui.LibraryViewModel
import com.quatavex.sgmusiclibrary.ui.screens.LibraryScreen

class MainActivity : ComponentActivity() {
    private val viewModel: LibraryViewModel by viewModels { viewModelFactory { initializer { LibraryViewModel(application) } } }
    private val queue = PlayQueue(this)
    private val pickFiles =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { viewModel.addFiles(it) }
    private val pickFolder =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { it?.let(viewModel::addFolder) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                LibraryScreen(
                    viewModel = viewModel,
                    onPlayTrack = queue::play,
                    onAddToQueue = queue::add,
                    onPlayNext = queue::playNext,
                    onAddFiles = { pickFiles.launch(arrayOf("audio/*")) },
                    onAddFolder = { pickFolder.launch(null) },
                    onRemoteDevices = { startActivity(Intent(Settings.ACTION_CAST_SETTINGS)) },
                )
            }
        }
    }

    override fun onDestroy() {
        queue.release()
        super.onDestroy()
    }
}
