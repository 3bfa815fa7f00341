package de.norvivio.bauleiter

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application { Window(onCloseRequest = ::exitApplication, title = "Bauleiter") { App() } }
