package com.renraro.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.renraro.app.MainViewModel

@Composable
fun SettingsScreen(vm: MainViewModel) {
    Text("Settings")
}
