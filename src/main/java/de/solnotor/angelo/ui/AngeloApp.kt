/*
 * Builds the root UI: one remembered navigation controller, inside the app theme, drives a host
 * mapping three route strings to screens, and each screen gets that controller to move between
 * routes.
 */
package de.solnotor.angelo.ui

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.solnotor.angelo.ui.screens.PermissionedHomeScreen
import de.solnotor.angelo.ui.screens.SelectVersionScreen
import de.solnotor.angelo.ui.screens.SettingsScreen
import de.solnotor.angelo.ui.theme.AngeloTheme

@Composable
fun AngeloApp() {
    val navController = rememberNavController()

    AngeloTheme {
        // Opens on "home"; other screens are reached only by navigating with one of the route
        // strings registered below.
        NavHost(navController = navController, "home") {
            composable("home") { PermissionedHomeScreen(navController) }
            composable("selectVersion") { SelectVersionScreen(navController) }
            composable("settings") { SettingsScreen(navController) }
        }
    }
}
