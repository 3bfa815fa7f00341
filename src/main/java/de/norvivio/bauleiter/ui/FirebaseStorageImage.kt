/*
 * Loads images behind Firebase Storage or media-proxy URLs and shows them in Compose. The URL
 * checks sort a link into one of three cases: media proxy, Firebase Storage or other.
 * downloadStorageBytes uses that case to choose the request and the auth header.
 * loadStorageImageBitmap decodes the bytes with Skia on Dispatchers.Default and turns any failure
 * into null. The composable holds the bitmap in state keyed by url and token, reloads it when
 * either changes, and shows a tinted box until a bitmap exists.
 */
package de.norvivio.bauleiter.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import de.norvivio.bauleiter.auth.createHttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** Strips the query of a Firebase Storage URL and requests the raw media instead. */
fun firebaseStorageMediaUrl(url: String): String {
    // Other URLs are returned unchanged. For example, ".../o/a.jpg?token=x" becomes
    // ".../o/a.jpg?alt=media", so the whole original query is dropped.
    if (!url.contains("firebasestorage.googleapis.com")) return url
    val base = url.substringBefore('?')
    return if (base.contains("alt=media")) base else "$base?alt=media"
}

fun isFirebaseStorageUrl(url: String): Boolean =
    url.contains("firebasestorage.googleapis.com")

/** Media proxy endpoint (getStorageMedia). */
fun isStorageMediaProxyUrl(url: String): Boolean =
    url.contains("/getStorageMedia?")

/**
 * True only when the host and an "X-Goog-" marker both appear.
 */
fun isSignedStorageUrl(url: String): Boolean =
    url.contains("storage.googleapis.com") && url.contains("X-Goog-")

/**
 * Signed URLs are not included here, so they are fetched with a plain GET and no header.
 */
fun storageUrlNeedsAuth(url: String): Boolean =
    isStorageMediaProxyUrl(url) || isFirebaseStorageUrl(url)

/**
 * Builds a shortened label for log lines. The proxy case is checked first, so a proxy URL never
 * gets the Firebase label.
 */
private fun urlLabel(url: String): String = when {
    isStorageMediaProxyUrl(url) -> "proxy:" + url.substringAfter("path=").take(60)
    isFirebaseStorageUrl(url) -> "firebase:" + url.substringAfterLast('/').take(40)
    else -> url.take(80)
}

/**
 * Opens a new client for each call and closes it through use. The order of the branches matters: a
 * proxy URL with a blank token fails in require, and a Firebase URL with no token falls to the
 * plain GET of the URL as given.
 */
internal suspend fun downloadStorageBytes(url: String, firebaseIdToken: String?): ByteArray =
    createHttpClient().use { client ->
        val response = when {
            isStorageMediaProxyUrl(url) -> {
                val token = firebaseIdToken?.trim().orEmpty()
                require(token.isNotEmpty()) { "Missing Firebase ID token for media proxy" }
                client.get(url) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            isFirebaseStorageUrl(url) && !firebaseIdToken.isNullOrBlank() ->
                client.get(firebaseStorageMediaUrl(url)) {
                    header(HttpHeaders.Authorization, "Bearer $firebaseIdToken")
                }
            else -> client.get(url)
        }
        if (response.status.isSuccess()) {
            val bytes = response.bodyAsBytes()
            photoLog("OK ${bytes.size} bytes ${urlLabel(url)}")
            bytes
        } else {
            // Reading the error body is best-effort and capped at 200 characters. If the read
            // fails, an empty string is logged instead.
            val errBody = runCatching { response.bodyAsText().take(200) }.getOrDefault("")
            photoLog("HTTP ${response.status.value} ${urlLabel(url)} body=$errBody")
            throw IllegalStateException("HTTP ${response.status.value}")
        }
    }

internal suspend fun loadStorageImageBitmap(url: String, firebaseIdToken: String?): ImageBitmap? =
    withContext(Dispatchers.Default) {
        // Download errors, HTTP errors and decode errors all end here: they are logged and null is
        // returned.
        runCatching {
            val bytes = downloadStorageBytes(url, firebaseIdToken)
            SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
        }.onFailure { e ->
            photoLog("decode/load failed ${urlLabel(url)}: ${e.message}")
        }.getOrNull()
    }

@Composable
fun FirebaseStorageAsyncImage(
    url: String,
    firebaseIdToken: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // Keyed so that a new url or token starts from a fresh null state.
    val bitmap = remember(url, firebaseIdToken) { mutableStateOf<ImageBitmap?>(null) }

    LaunchedEffect(url, firebaseIdToken) {
        // Clears any earlier image so that a stale picture is not shown while the new one loads.
        bitmap.value = null
        // Stops early without a token. The token is an effect key, so the load runs again once it
        // arrives.
        if (storageUrlNeedsAuth(url) && firebaseIdToken.isNullOrBlank()) {
            photoLog("skip (no token yet) ${urlLabel(url)}")
            return@LaunchedEffect
        }
        bitmap.value = loadStorageImageBitmap(url, firebaseIdToken)
    }

    val image = bitmap.value
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        // Uses the same modifier as the image, so the placeholder takes the same size.
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}
