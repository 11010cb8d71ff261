/*
 * Launches the Compose UI: on creation, the activity replaces its content with the TVBoxApp
 * composable.
 */
package com.draradex.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TVBoxApp() }
    }
}
