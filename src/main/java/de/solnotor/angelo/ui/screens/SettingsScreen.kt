/*
 * Builds the settings screen. It shows the stored game version with a button to the version
 * picker, lets the user check for, download and install an app update, and edits a service delay
 * with a slider. Stored values come from PreferencesManager flows, collected as Compose state.
 * Update progress lives in remembered local state, which the two nested functions change from
 * coroutines launched in the composition's scope. An update must be checked before it can be
 * downloaded, since the install button appears only after a check sets updateInfo, and updateBusy
 * disables both buttons while either job runs.
 */
package de.solnotor.angelo.ui.screens

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import de.solnotor.angelo.core.PreferencesManager
import de.solnotor.angelo.update.Updater
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(nav: NavHostController) {
    val view = LocalView.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one PreferencesManager for the composition instead of building a new one on
    // every recomposition.
    val prefs = remember { PreferencesManager(context) }

    // Until the flow emits, delayMs holds the default, so the slider may first show the default
    // and then move to the stored value.
    val delayMs by prefs.serviceDelayFlow.collectAsState(initial = prefs.serviceDelayDefault)
    val version by prefs.gameVersionFlow.collectAsState(initial = "Not selected")

    var updateInfo by remember { mutableStateOf<Updater.Info?>(null) }
    var updateBusy by remember { mutableStateOf(false) }
    var updateMessage by remember { mutableStateOf<String?>(null) }

    // Starts from the first delayMs, usually the default, and is updated by the LaunchedEffect
    // below. Keeping a local value lets the thumb move on every drag event while the stored value
    // is written only once, when the drag ends.
    var sliderValue by remember { mutableFloatStateOf(delayMs.toFloat()) }

    // Clearing updateInfo first hides the install button of an earlier result while the new check
    // runs.
    fun checkForUpdate() {
        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        updateBusy = true
        updateInfo = null
        updateMessage = "Suche nach Update..."
        scope.launch {
            try {
                // A null result means no update is available. Any exception here becomes the
                // offline failure message instead of crashing the screen.
                val info = Updater.check()
                updateInfo = info
                updateMessage = if (info == null) {
                    "Keine Aktualisierung verfügbar."
                } else {
                    "Version ${info.versionName} ist verfügbar."
                }
            } catch (_: Exception) {
                updateMessage = "Updateprüfung fehlgeschlagen. Die App kann offline weiter genutzt werden."
            } finally {
                // finally re-enables the buttons whether the check found an update, found nothing
                // or threw.
                updateBusy = false
            }
        }
    }

    fun downloadUpdate(info: Updater.Info) {
        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)

        // Without permission to install packages, the user is sent to the system settings and no
        // download starts. After granting it, they must tap the install button again.
        if (!Updater.canRequestPackageInstalls(context)) {
            updateMessage = "Bitte Installation aus unbekannten Quellen erlauben und danach erneut starten."
            Updater.openInstallPermissionSettings(context)
            return
        }

        updateBusy = true
        updateMessage = "Lade Update herunter..."
        scope.launch {
            try {
                val apk = Updater.download(context, info)
                updateMessage = "Öffne Installation..."
                Updater.install(context, apk)
            } catch (_: Updater.IntegrityException) {
                updateMessage = "Download beschädigt oder falsche APK. Installation wurde abgebrochen."
            } catch (_: Exception) {
                updateMessage = "Download fehlgeschlagen. Die App kann offline weiter genutzt werden."
            } finally {
                updateBusy = false
            }
        }
    }

    Scaffold(
        topBar = { BackTopBar("Settings", nav) }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Version", style = MaterialTheme.typography.titleMedium)
            Text(text = version)
            Button(onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                nav.navigate("selectVersion")
            }) { Text("Edit") }

            HorizontalDivider()
            Text("Update", style = MaterialTheme.typography.titleMedium)
            Button(onClick = ::checkForUpdate, enabled = !updateBusy) {
                Text(if (updateBusy) "Bitte warten..." else "Nach Update suchen")
            }

            // The changelog and install button show only while the last check returned an update.
            // A blank changelog is skipped, but the button still appears.
            updateInfo?.let { info ->
                if (info.changelog.isNotBlank()) {
                    Text(info.changelog)
                }
                Button(onClick = { downloadUpdate(info) }, enabled = !updateBusy) {
                    Text("Installieren")
                }
            }

            updateMessage?.let { message ->
                Text(message)
            }

            Text("Service delay", style = MaterialTheme.typography.titleMedium)
            // Keep the slider in sync with the stored delay.
            LaunchedEffect(delayMs) { sliderValue = delayMs.toFloat() }
            // Reset only changes the stored value. The slider follows through the delayMs flow and
            // the LaunchedEffect above.
            Button(onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                scope.launch { prefs.resetServiceDelay() }
            }) { Text("Reset") }
            // steps = 0 makes the 0 to 3000 ms range continuous. When a drag ends, the value is
            // truncated to whole milliseconds before it is stored, so 1234.7 is saved as 1234.
            Slider(
                value = sliderValue,
                onValueChange = {
                    sliderValue = it
                    view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                },
                valueRange = 0f..3000f,
                steps = 0,
                modifier = Modifier.fillMaxWidth(),
                onValueChangeFinished = {
                    view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    scope.launch { prefs.setServiceDelay(sliderValue.toLong()) }
                },
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.secondary,
                    activeTrackColor = MaterialTheme.colorScheme.secondary,
                    inactiveTrackColor = MaterialTheme.colorScheme.secondaryContainer
                )
            )
            // Shows the slider's live value rather than the stored one, so the label follows the
            // drag before anything is saved.
            Text("${sliderValue.toLong()} ms")
        }
    }
}

/** The top bar of a screen that its back arrow leaves. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(title: String, nav: NavHostController) {
    val view = LocalView.current
    // The back arrow is placed in actions, so it sits at the end of the bar rather than in the
    // navigation slot. That also means navigationIconContentColor below has nothing to colour.
    TopAppBar(
        title = { Text(title) },
        actions = {
            IconButton(onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                nav.popBackStack()
            }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
    )
}
