package de.norvivio.bauleiter.util

import java.awt.Desktop
import java.net.URI

fun currentTimeMillis(): Long = System.currentTimeMillis()

/**
 * Opens an http(s), mailto: or file: URI with the desktop's handler, falling back to xdg-open.
 * Never throws.
 */
fun openUrl(url: String) {
    runCatching {
        val uri = URI(url)
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        when {
            uri.scheme == "mailto" && desktop?.isSupported(Desktop.Action.MAIL) == true -> desktop.mail(uri)
            uri.scheme != "mailto" && desktop?.isSupported(Desktop.Action.BROWSE) == true -> desktop.browse(uri)
            else -> ProcessBuilder("xdg-open", url).start()
        }
    }.onFailure {
        runCatching { ProcessBuilder("xdg-open", url).start() }
    }
}

@JvmName("openUrlOf")
fun String.openUrl() = openUrl(this)
