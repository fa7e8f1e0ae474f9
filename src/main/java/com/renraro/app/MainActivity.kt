package com.renraro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppRoot is wrapped in the app theme so every screen inherits its colors and typography.
        setContent { RenraRoMaterialTheme { AppRoot() } }
    }
}
