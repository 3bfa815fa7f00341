package de.norvivio.bauleiter.auth

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * With FIREBASE_EMULATOR_HOST (host:port) set, https://<host>/<path> goes to
 * http://<FIREBASE_EMULATOR_HOST>/<host>/<path> instead, the local stand-in's convention.
 */
private val EmulatorRewrite = createClientPlugin("EmulatorRewrite") {
    val emulatorHost = System.getenv("FIREBASE_EMULATOR_HOST")?.trim().orEmpty()
    onRequest { request, _ ->
        val url = request.url
        if (emulatorHost.isEmpty() || url.protocol != URLProtocol.HTTPS) return@onRequest
        val originalHost = url.host
        url.protocol = URLProtocol.HTTP
        url.host = emulatorHost.substringBefore(':')
        url.port = emulatorHost.substringAfter(':', "80").toInt()
        url.encodedPath = "/$originalHost/" + url.encodedPath.removePrefix("/")
    }
}

/**
 * A new client per call; the caller closes it. Non-2xx replies do not throw (callers read the
 * status, e.g. 403 = no company), and unknown JSON keys are ignored.
 */
fun createHttpClient(): HttpClient = HttpClient(CIO) {
    expectSuccess = false
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true; encodeDefaults = true })
    }
    install(EmulatorRewrite)
}
