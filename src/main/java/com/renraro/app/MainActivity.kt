/*
 * Hosts the app's Compose UI: the activity sets a themed root that builds a bottom navigation bar
 * from a fixed destination list, plus a NavHost that maps each route to a screen. Every screen
 * receives the same MainViewModel. The route of the current back-stack entry decides which bar
 * item is highlighted. A one-time update check fills nullable state; while that state is set, a
 * dialog appears whose confirm button opens settings. A helper composable reports whether
 * notifications are allowed and returns a callback that asks for the permission.
 */
package com.renraro.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.renraro.app.ui.RenraRoTheme
import com.renraro.app.ui.screens.CalendarScreen
import com.renraro.app.ui.screens.EpisodesScreen
import com.renraro.app.ui.screens.MenstrualScreen
import com.renraro.app.ui.screens.SettingsScreen
import com.renraro.app.ui.screens.TodayScreen
import com.renraro.app.ui.screens.TrendsScreen
import com.renraro.app.update.AppUpdateInfo
import com.renraro.app.update.AppUpdateManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RenraRoApp is wrapped in the app theme so every screen inherits its colors and typography.
        setContent { RenraRoTheme { RenraRoApp() } }
    }
}

/**
 * List order sets the bar order, and each route must also be registered in the NavHost below,
 * because navigating to an unregistered route throws.
 */
private val destinations = listOf(
    Destination("today", "⌂", "今日"),
    Destination("episodes", "●", "发作"),
    Destination("calendar", "▦", "日历"),
    Destination("trends", "↗", "趋势"),
    Destination("settings", "⚙", "我的")
)

@Composable
fun RenraRoApp(vm: MainViewModel = viewModel()) {
    val navController = rememberNavController()
    // This is null before the graph is set and recomposes on every navigation, so on the first
    // frame no bar item is selected.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    var availableUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }

    // Check once for a newer app version; show a dialog only if one is found.
    LaunchedEffect(Unit) {
        // A failed check is ignored, so the dialog appears only on success; the Unit key runs this
        // once per composition of RenraRoApp.
        AppUpdateManager.check().onSuccess { availableUpdate = it }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                destinations.forEach { destination ->
                    NavigationBarItem(
                        selected = currentRoute == destination.route,
                        onClick = {
                            navController.navigate(destination.route) {
                                // A tap on the current tab does not push a second copy, but
                                // nothing is popped, so Back retraces the tabs visited, for
                                // example calendar to episodes to today.
                                launchSingleTop = true
                            }
                        },
                        icon = { Text(destination.emoji) },
                        label = { Text(destination.label) }
                    )
                }
            }
        }
    ) { innerPadding ->
        Box(Modifier.padding(innerPadding)) {
            NavHost(navController, startDestination = "today") {
                composable("today") { TodayScreen(vm, navController) }
                composable("episodes") { EpisodesScreen(vm) }
                composable("calendar") { CalendarScreen(vm) }
                composable("trends") { TrendsScreen(vm) }
                composable("settings") { SettingsScreen(vm) }
                // The menstrual route has no bar item, so none is highlighted while it shows, and
                // its callback pops back to whatever screen opened it.
                composable("menstrual") { MenstrualScreen(vm) { navController.popBackStack() } }
            }
        }
    }

    // Every exit path resets the state to null, and because the check does not rerun, the dialog
    // shows at most once per composition of RenraRoApp.
    availableUpdate?.let { update ->
        AlertDialog(
            onDismissRequest = { availableUpdate = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        availableUpdate = null
                        navController.navigate("settings") { launchSingleTop = true }
                    }
                ) { Text("去下载") }
            },
            dismissButton = {
                TextButton(onClick = { availableUpdate = null }) { Text("稍后") }
            },
            title = { Text("发现新版本 ${update.versionName}") },
            text = { Text(update.notes) }
        )
    }
}

@Composable
fun rememberNotificationPermissionRequester(): Pair<Boolean, () -> Unit> {
    val context = LocalContext.current
    // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the value is true and
    // checkSelfPermission is skipped.
    val granted = Build.VERSION.SDK_INT < 33 ||
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    return granted to {
        // On older versions the callback does nothing, matching the granted value above.
        if (Build.VERSION.SDK_INT >= 33) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
