package de.solnotor.angelo.ui.screens

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import de.solnotor.angelo.core.CSVImporter
import de.solnotor.angelo.core.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the song lists bundled in the assets; picking one makes it the game's songs. */
@Composable
fun SelectVersionScreen(nav: NavHostController) {
    val view = LocalView.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val names = remember { context.assets.list("").orEmpty().filter { it.endsWith(".csv") }.sorted() }
    var message by remember { mutableStateOf<String?>(null) }

    fun select(name: String) {
        view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    context.assets.open(name).use { it.readBytes() }
                }
                CSVImporter.import(context, bytes, name)
                PreferencesManager(context).setGameVersion(name)
                nav.popBackStack()
            } catch (_: Exception) {
                message = "$name could not be loaded."
            }
        }
    }

    Scaffold(
        topBar = { BackTopBar("Version", nav) }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            for (name in names) Button(onClick = { select(name) }) { Text(name) }
            message?.let { Text(it) }
        }
    }
}
