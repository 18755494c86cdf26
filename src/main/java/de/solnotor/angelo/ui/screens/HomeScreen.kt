/*
 * Gates the home UI behind the draw-over-other-apps permission, fills an empty song database from
 * a bundled CSV, and then lets the user scan a QR code to play the matching song.
 * PermissionedHomeScreen shows a blocking dialog while the permission is missing and checks again
 * when the activity resumes. HomeScreen keeps two state flags, songsLoaded and scanning, which
 * pick one of three contents: a button to the version-selection route, a round scan button, or the
 * scanner. A scanned string goes through QrCodeParser, then a song lookup in the DAO, then a
 * music-service choice, and each step ends in haptic feedback plus a toast if it fails.
 */
package de.solnotor.angelo.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import de.solnotor.angelo.R
import de.solnotor.angelo.core.CSVImporter
import de.solnotor.angelo.core.PreferencesManager
import de.solnotor.angelo.core.QrCodeParser
import de.solnotor.angelo.core.SongDatabase
import de.solnotor.angelo.player.MusicServiceRegistry
import de.solnotor.angelo.qrscanner.PermissionedQRScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

/**
 * Fills the available space with a vertical gradient and draws the content on top; HomeScreen uses
 * it both around the Scaffold and inside its content slot.
 */
@Composable
fun AppBackground(
    modifier: Modifier = Modifier, content: @Composable () -> Unit
) {
    // The three colours are spread evenly from top to bottom, going from the theme's
    // primaryContainer through onPrimary to black at the bottom edge.
    val brush = Brush.verticalGradient(
        listOf(
            MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.onPrimary,
            Color.Black
        )
    )
    Box(modifier.fillMaxSize().background(brush)) { content() }
}

/**
 * Settings.canDrawOverlays reports whether the app may draw over other apps.
 */
fun hasOverlayPermission(context: Context) =
    Settings.canDrawOverlays(context)

/**
 * Returns early when the permission is already held, so a second tap does not open the settings
 * page again.
 */
fun requestOverlayPermission(activity: Activity) {
    if (Settings.canDrawOverlays(activity)) return
    // Opens the system settings page for this package through a package: URI. The permission is
    // granted outside the app, so the result is only picked up by the ON_RESUME check in
    // PermissionedHomeScreen.
    activity.startActivity(
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")
        )
    )
}

@Composable
fun OverlayPermissionDialog(onRequest: () -> Unit) {
    // onDismissRequest is empty, so tapping outside the dialog or pressing back does not close it.
    // The dialog stays until a later check sees that the permission has been granted.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { Button(onClick = onRequest) { Text(stringResource(R.string.grant)) } },
        title = { Text(stringResource(R.string.overlay_permission_title)) },
        text = { Text(stringResource(R.string.overlay_permission_text)) })
}

@Composable
fun PermissionedHomeScreen(nav: NavHostController) {
    val context = LocalContext.current
    // This is null when the context is not an Activity, and then the grant button does nothing.
    val activity = context as? Activity
    // The flag starts as false, so HomeScreen is composed for the first frame before the
    // LaunchedEffect check below can switch to the dialog.
    var showPermissionDialog by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { showPermissionDialog = !hasOverlayPermission(context) }
    // Returning from the system settings page resumes the activity. The ON_RESUME check is what
    // hides the dialog once the user has granted the permission.
    DisposableEffect(Unit) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) showPermissionDialog = !hasOverlayPermission(context)
        }
        // If the context is not a LifecycleOwner, no observer is added, and the dialog reflects
        // only the first check.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        lifecycle?.addObserver(obs)
        // Removes the observer when this composable leaves the composition, so it does not keep
        // writing state that is no longer shown.
        onDispose { lifecycle?.removeObserver(obs) }
    }
    // The grant button only opens settings; the dialog closes through the resume check, not
    // through this callback.
    if (showPermissionDialog) OverlayPermissionDialog { activity?.let { requestOverlayPermission(it) } }
    else HomeScreen(nav)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(nav: NavHostController) {
    AppBackground {
        val view = LocalView.current
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        var scanning by remember { mutableStateOf(false) }
        var songsLoaded by remember { mutableStateOf(false) }
        // Runs once when HomeScreen enters the composition. Seeding happens only when the song
        // table is empty.
        LaunchedEffect(Unit) {
            val dao = SongDatabase.get(context).songDao()
            if (dao.count() == 0) {
                // Seed the database with the bundled song list; failures leave it empty
                try {
                    // The asset is read on the IO dispatcher. An exception from the read or the
                    // import goes to the empty catch.
                    val bytes = withContext(Dispatchers.IO) {
                        context.assets.open("default_songs.csv").use { it.readBytes() }
                    }
                    CSVImporter.import(context, bytes, "default_songs.csv")
                    // The bundled file name is stored as the game version. This step is skipped if
                    // the import throws.
                    PreferencesManager(context).setGameVersion("default_songs.csv")
                } catch (_: Exception) {
                }
            }
            // The count is taken again even after a failed seed. If the import threw and the table
            // is still empty, songsLoaded stays false and the load button is shown.
            songsLoaded = dao.count() > 0
        }
        val barColor = MaterialTheme.colorScheme.primaryContainer
        // When the theme colour changes, the status bar animates towards the new colour instead of
        // jumping to it.
        val statusBar by animateColorAsState(barColor)
        // SideEffect runs after each successful composition and copies the animated colour into
        // the window. The safe calls skip this when there is no Activity or window.
        SideEffect { (view.context as? Activity)?.window?.statusBarColor = statusBar.toArgb() }
        Scaffold(topBar = {
            TopAppBar(
                title = { Text("", style = MaterialTheme.typography.titleLarge) },
                actions = {
                    IconButton(onClick = {
                        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                        nav.navigate("settings")
                    }) { Icon(Icons.Default.Settings, null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = barColor,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            )
        }) { pad ->
            AppBackground {
                // imePadding keeps the centred content clear of the on-screen keyboard.
                Column(
                    Modifier.fillMaxSize().padding(pad).imePadding(),
                    Arrangement.Center,
                    Alignment.CenterHorizontally
                ) {
                    // The branches follow a fixed order: with no songs only the load button
                    // appears, and scanning is possible only when songs are present.
                    if (!songsLoaded) {
                        FilledTonalButton(
                            onClick = {
                                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                                nav.navigate("selectVersion")
                            }, contentPadding = PaddingValues(horizontal = 32.dp, vertical = 12.dp)
                        ) {
                            Text(stringResource(R.string.loadinitial))
                        }
                    } else if (!scanning) {
                        // Setting scanning to true swaps this button for the scanner on the next
                        // recomposition.
                        FilledTonalButton(
                            onClick = {
                                scanning = true
                                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                            },
                            modifier = Modifier.size(220.dp).clip(CircleShape).background(
                                Brush.radialGradient(
                                    listOf(
                                        MaterialTheme.colorScheme.primary,
                                        MaterialTheme.colorScheme.primaryContainer
                                    )
                                )
                            ).border(
                                4.dp, MaterialTheme.colorScheme.secondary, CircleShape
                            ),
                            shape = CircleShape,
                            elevation = ButtonDefaults.buttonElevation(
                                0.dp
                            )
                        ) {
                            Text(
                                stringResource(R.string.scan),
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                    } else {
                        // scanning is reset before the lookup starts, so the scan button returns
                        // at once while the coroutine keeps working.
                        PermissionedQRScanner(onCodeScanned = { qr ->
                            scanning = false
                            scope.launch {
                                // A null result from extractCode means the code is not recognised.
                                // return@launch ends only this coroutine, after the rejection
                                // feedback.
                                val code = QrCodeParser.extractCode(qr) ?: run {
                                    view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                                    Toast.makeText(
                                        context,
                                        "Invalid QR code",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    return@launch
                                }
                                // The extracted code is looked up in the song table; a missing row
                                // gives the "Song not found" path.
                                val song = SongDatabase.get(context).songDao()
                                    .findByCode(code)
                                    ?: run {
                                        view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                                        Toast.makeText(
                                            context,
                                            "Song not found",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        return@launch
                                    }
                                // firstOrNull reads one value from the preference flow and then
                                // stops collecting. It is null if the flow finishes without
                                // emitting a value.
                                val serviceName = PreferencesManager(context).serviceFlow.firstOrNull()
                                val services = MusicServiceRegistry.availableServices(context)
                                // The preferred service is matched by name, with the first
                                // available one as the fallback. For example, if the stored name
                                // belongs to a service that is not in the list, the first service
                                // in the list is used.
                                val service = services.firstOrNull { it.name == serviceName }
                                    ?: services.firstOrNull()
                                // service is null only when availableServices returned an empty
                                // list.
                                if (service == null) {
                                    view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                                    Toast.makeText(
                                        context,
                                        "No supported music service installed",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else if (service.play(context, song)) {
                                    // play returns a Boolean; true gives confirm feedback with no
                                    // toast.
                                    view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                                } else {
                                    // When play returns false, the user gets rejection feedback
                                    // and a toast.
                                    view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                                    Toast.makeText(
                                        context,
                                        "Could not play song", Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }, onCancel = {
                            scanning = false
                            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                            Toast.makeText(context, "QR scan cancelled", Toast.LENGTH_SHORT).show()
                        })
                    }
                }
            }
        }
    }
}
